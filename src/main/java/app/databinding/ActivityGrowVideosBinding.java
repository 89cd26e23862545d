/*
 * Holds the toolbar, pager and tab views of activity_grow_videos, each found once by id when
 * inflate builds the binding and then read directly from the final fields.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import co.valmera.mark.R;

/** View binding of activity_grow_videos. */
public final class ActivityGrowVideosBinding {
    private final View root;
    public final Toolbar toolbar;
    public final ViewPager2 viewPager;
    public final TabLayout tabLayout;

    private ActivityGrowVideosBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        viewPager = root.findViewById(R.id.viewPager);
        tabLayout = root.findViewById(R.id.tabLayout);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityGrowVideosBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent; the caller attaches getRoot, for example through
        // setContentView.
        return new ActivityGrowVideosBinding(inflater.inflate(R.layout.activity_grow_videos, null, false));
    }
}
