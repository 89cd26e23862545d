/*
 * Holds the views of activity_batch_details, each looked up once by id when the binding is
 * created. Callers create it with inflate and pass getRoot to setContentView. A field is null when
 * the layout has no view with that id.
 */
package core.app.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import co.valmera.mark.R;

/** View binding of activity_batch_details (a student's or parent's batch: header and tabs). */
public final class ActivityBatchDetailsBinding {
    private final View root;
    public final ViewPager viewPager;
    public final TabLayout tabLayout;
    public final TextView tvBatchName;
    public final TextView tvSubjectName;
    public final TextView tvCourseName;
    public final Toolbar toolbar;
    public final View backButton;
    public final FloatingActionButton floatingButton;
    public final View optionsLayout;

    /**
     * This constructor is private; inflate is the only way in.
     */
    private ActivityBatchDetailsBinding(View root) {
        this.root = root;
        viewPager = root.findViewById(R.id.view_pager);
        tabLayout = root.findViewById(R.id.tab_layout);
        tvBatchName = root.findViewById(R.id.tv_batch_name);
        tvSubjectName = root.findViewById(R.id.tv_subject_name);
        tvCourseName = root.findViewById(R.id.tv_course_name);
        toolbar = root.findViewById(R.id.toolbar);
        backButton = root.findViewById(R.id.back_button);
        floatingButton = root.findViewById(R.id.floating_button);
        optionsLayout = root.findViewById(R.id.options_layout);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityBatchDetailsBinding inflate(LayoutInflater inflater) {
        // The layout is inflated with no parent, so the root's layout_ attributes take effect only
        // once the activity attaches it.
        return new ActivityBatchDetailsBinding(inflater.inflate(R.layout.activity_batch_details, null, false));
    }
}
