/*
 * Builds the bindings between a ResourcesFragment and its inflated layout: the constructor looks
 * up each view by id, stores it in the matching fragment field and sets click listeners that call
 * the fragment's handlers. unbind nulls those fields and the held target. The order of use is
 * fixed: one constructor call per layout, then at most one unbind. A second unbind fails. Views
 * found only for a click listener are not stored anywhere.
 */
package co.valmera.app.ui.tutor.batchdetails.resources;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import butterknife.Unbinder;
import butterknife.internal.Utils;
import co.valmera.mark.R;

/**
 * Fills the ResourcesFragment's view fields from its layout and wires its click handlers; unbind clears them.
 * Written by hand in the form ButterKnife's processor gives.
 */
public class ResourcesFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses it to tell live bindings from cleared
   * ones.
   */
  private ResourcesFragment target;

  /**
   * source must be the root of the fragment's inflated layout. Each lookup throws if the id is
   * absent or the view has another type. The quoted description names the field or method that
   * needed the view, for that error.
   */
  public ResourcesFragment_ViewBinding(final ResourcesFragment target, View source) {
    this.target = target;

    target.recycler_view = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recycler_view'", RecyclerView.class);
    target.swipe_refresh_layout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipe_refresh_layout'", SwipeRefreshLayout.class);
    target.tv_empty_sub_msg = Utils.findRequiredViewAsType(source, R.id.tv_empty_sub_msg, "field 'tv_empty_sub_msg'", TextView.class);
    target.button_add_resource = Utils.findRequiredViewAsType(source, R.id.button_add_resource, "field 'button_add_resource'", Button.class);
    // These fields are typed as plain View, so any widget class in the layout satisfies the
    // lookup.
    target.layout_header = Utils.findRequiredViewAsType(source, R.id.layout_header, "field 'layout_header'", View.class);
    target.ll_resource_parent = Utils.findRequiredViewAsType(source, R.id.ll_resource_parent, "field 'll_resource_parent'", View.class);
    target.ll_no_resources = Utils.findRequiredViewAsType(source, R.id.ll_no_resources, "field 'll_no_resources'", View.class);
    target.search_view = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'search_view'", SearchView.class);
    target.iv_filter = Utils.findRequiredViewAsType(source, R.id.iv_filter, "field 'iv_filter'", ImageView.class);
    target.layout_section = Utils.findRequiredViewAsType(source, R.id.layout_section, "field 'layout_section'", View.class);
    target.tv_heading = Utils.findRequiredViewAsType(source, R.id.tv_heading, "field 'tv_heading'", TextView.class);
    target.tv_sort_type = Utils.findRequiredViewAsType(source, R.id.tv_sort_type, "field 'tv_sort_type'", TextView.class);
    target.ll_sort_type = Utils.findRequiredViewAsType(source, R.id.ll_sort_type, "field 'll_sort_type'", LinearLayout.class);
    target.ll_filter = Utils.findRequiredViewAsType(source, R.id.ll_filter, "field 'll_filter'", LinearLayout.class);
    target.layout_search = Utils.findRequiredViewAsType(source, R.id.layout_search, "field 'layout_search'", LinearLayout.class);
    target.tv_search = Utils.findRequiredViewAsType(source, R.id.tv_search, "field 'tv_search'", TextView.class);
    target.tv_filter = Utils.findRequiredViewAsType(source, R.id.tv_filter, "field 'tv_filter'", TextView.class);
    target.nestedScrollView = Utils.findRequiredViewAsType(source, R.id.nested_scroll_view, "field 'nestedScrollView'", NestedScrollView.class);
    target.common_search_view = Utils.findRequiredViewAsType(source, R.id.common_search_view, "field 'common_search_view'", LinearLayout.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    target.tv_header_text = Utils.findRequiredViewAsType(source, R.id.tv_header_text, "field 'tv_header_text'", TextView.class);
    target.ll_help_videos = Utils.findRequiredViewAsType(source, R.id.ll_help_videos, "field 'll_help_videos'", LinearLayout.class);
    // The add button is looked up only to attach its listener; the fragment holds no field for it.
    Utils.findRequiredView(source, R.id.btn_add, "method 'onAddFolderClicked'").setOnClickListener(v -> target.onAddFolderClicked());
    // layout_search, iv_filter and ll_sort_type are also stored in fields above; these calls only
    // add click handlers, so the same views serve both.
    Utils.findRequiredView(source, R.id.layout_search, "method 'onSearchClicked'").setOnClickListener(v -> target.onSearchClicked());
    Utils.findRequiredView(source, R.id.iv_filter, "method 'onFilterClick'").setOnClickListener(v -> target.onFilterClick());
    Utils.findRequiredView(source, R.id.ll_sort_type, "method 'onSortClicked'").setOnClickListener(v -> target.onSortClicked());
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be nulled before the fragment's fields are cleared.
    ResourcesFragment target = this.target;
    // A second call throws rather than silently doing nothing, so each binding is cleared exactly
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the fields set in the constructor are nulled here; the click listeners stay on the
    // views.
    target.recycler_view = null;
    target.swipe_refresh_layout = null;
    target.tv_empty_sub_msg = null;
    target.button_add_resource = null;
    target.layout_header = null;
    target.ll_resource_parent = null;
    target.ll_no_resources = null;
    target.search_view = null;
    target.iv_filter = null;
    target.layout_section = null;
    target.tv_heading = null;
    target.tv_sort_type = null;
    target.ll_sort_type = null;
    target.ll_filter = null;
    target.layout_search = null;
    target.tv_search = null;
    target.tv_filter = null;
    target.nestedScrollView = null;
    target.common_search_view = null;
    target.tv_title = null;
    target.tv_header_text = null;
    target.ll_help_videos = null;
  }
}
