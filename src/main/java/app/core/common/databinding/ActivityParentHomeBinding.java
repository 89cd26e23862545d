/*
 * Inflates the parent home layout and looks up its bottom navigation, pager, floating button and
 * tab strip once, in the constructor, which only inflate reaches. A field is null if the layout
 * lacks its id.
 */
package app.core.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import co.valmera.mark.R;

/** View binding of activity_parent_home (both home screens). */
public final class ActivityParentHomeBinding {
    private final View root;
    public final BottomNavigationView bottomView;
    public final ViewPager viewPagerHome;
    public final FloatingActionButton fab;
    public final TabLayout tabLayout;

    private ActivityParentHomeBinding(View root) {
        this.root = root;
        bottomView = root.findViewById(R.id.bottomView);
        viewPagerHome = root.findViewById(R.id.viewPagerHome);
        fab = root.findViewById(R.id.fab);
        tabLayout = root.findViewById(R.id.tabLayout);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityParentHomeBinding inflate(LayoutInflater inflater) {
        // No parent is passed, so the caller must attach getRoot() itself, for example with
        // setContentView.
        return new ActivityParentHomeBinding(inflater.inflate(R.layout.activity_parent_home, null, false));
    }
}
