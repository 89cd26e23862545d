/*
 * Finds the views of activity_grow_template_category once, right after inflation, and exposes them
 * as final fields. The included empty-state layout gets its own nested binding. inflate is the
 * only way to build one; it inflates without a parent, so the caller attaches getRoot itself.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;

import co.valmera.mark.R;

/** View binding of activity_grow_template_category (with its included empty state). */
public final class ActivityGrowTemplateCategoryBinding {
    private final View root;
    public final Toolbar toolbar;
    public final RecyclerView recyclerView;
    public final SwipeRefreshLayout swipeRefresh;
    public final ShimmerFrameLayout loadingView;
    public final EmptyState emptyState;

    /** The included layout_empty_state. */
    public static final class EmptyState {
        private final View root;
        public final TextView title;
        public final TextView message;

        /**
         * Searches only inside the included layout's root, so its title and message ids resolve
         * within the include.
         */
        EmptyState(View root) {
            this.root = root;
            title = root.findViewById(R.id.title);
            message = root.findViewById(R.id.message);
        }

        public View getRoot() {
            return root;
        }
    }

    private ActivityGrowTemplateCategoryBinding(View root) {
        this.root = root;
        // findViewById returns null for an id the layout lacks; these fields are not checked.
        toolbar = root.findViewById(R.id.toolbar);
        recyclerView = root.findViewById(R.id.recyclerView);
        swipeRefresh = root.findViewById(R.id.swipeRefresh);
        loadingView = root.findViewById(R.id.loadingView);
        // The include's id finds the included layout's root, which EmptyState then searches.
        emptyState = new EmptyState(root.findViewById(R.id.emptyState));
    }

    public View getRoot() {
        return root;
    }

    public static ActivityGrowTemplateCategoryBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout attributes are not applied at inflation;
        // setContentView or the parent it is added to lays it out.
        return new ActivityGrowTemplateCategoryBinding(inflater.inflate(R.layout.activity_grow_template_category, null, false));
    }
}
