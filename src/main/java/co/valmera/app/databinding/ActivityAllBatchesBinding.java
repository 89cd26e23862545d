/*
 * Holds the batches screen's toolbar and swipe-to-refresh layout, and wraps the included
 * layout_batch view in a LayoutBatchBinding so that its list, search and counts are reached
 * through layoutBatch.
 */
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.valmera.mark.R;

/** View binding of activity_all_batches. */
public final class ActivityAllBatchesBinding {
    private final View root;
    public final Toolbar toolbar;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final LayoutBatchBinding layoutBatch;

    private ActivityAllBatchesBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        // The layout must contain a view with id layout_batch, because bind looks up every nested
        // view through it.
        layoutBatch = LayoutBatchBinding.bind(root.findViewById(R.id.layout_batch));
    }

    public View getRoot() {
        return root;
    }

    public static ActivityAllBatchesBinding inflate(LayoutInflater inflater) {
        return new ActivityAllBatchesBinding(inflater.inflate(R.layout.activity_all_batches, null, false));
    }
}
