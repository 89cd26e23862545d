/*
 * Holds the views of the batches list layout: a search view, the RecyclerView, the title, search,
 * sort, items, list and no-batches-subtitle views, and texts for the sort order, archived count
 * and no-batches message. Unlike the screen bindings, it never inflates anything. bind wraps a
 * view that already sits in another layout, as ActivityAllBatchesBinding does with its
 * layout_batch view.
 */
package co.valmera.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.mark.R;

/** View binding of layout_batch (the batches list with its search, sort and counts). */
public final class LayoutBatchBinding {
    private final View root;
    public final SearchView searchView;
    public final RecyclerView recyclerView;
    public final View titleView;
    public final View searchContainer;
    public final View sortLayout;
    public final View itemsLayout;
    public final View listContainer;
    public final View noBatchesSubtitle;
    public final TextView tvSortBy;
    public final TextView tvArchivedCount;
    public final TextView tvNoBatches;

    private LayoutBatchBinding(View root) {
        this.root = root;
        searchView = root.findViewById(R.id.search_view);
        recyclerView = root.findViewById(R.id.recycler_view);
        titleView = root.findViewById(R.id.title_view);
        searchContainer = root.findViewById(R.id.search_container);
        sortLayout = root.findViewById(R.id.sort_layout);
        itemsLayout = root.findViewById(R.id.items_layout);
        listContainer = root.findViewById(R.id.list_container);
        noBatchesSubtitle = root.findViewById(R.id.no_batches_subtitle);
        tvSortBy = root.findViewById(R.id.tv_sort_by);
        tvArchivedCount = root.findViewById(R.id.tv_archived_count);
        tvNoBatches = root.findViewById(R.id.tv_no_batches);
    }

    public View getRoot() {
        return root;
    }

    /**
     * Looks up each child below root once. root must not be null, and any child missing from it
     * leaves its field null.
     */
    public static LayoutBatchBinding bind(View root) {
        return new LayoutBatchBinding(root);
    }
}
