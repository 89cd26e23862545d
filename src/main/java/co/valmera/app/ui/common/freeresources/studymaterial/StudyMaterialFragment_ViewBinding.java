/*
 * Copies the fragment's views out of its inflated layout into its fields, and sends the clicks on
 * four of those views to the fragment's handler methods; unbind later drops those references. The
 * constructor must run on a view that holds every listed id. Unbind may be called once per
 * binding. Between the two, the fragment can use its fields freely; after unbind they read null.
 */
package co.valmera.app.ui.common.freeresources.studymaterial;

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
 * Fills the StudyMaterialFragment's view fields from its layout and wires its click handlers; unbind clears them.
 * Written by hand in the form ButterKnife's processor gives.
 */
public class StudyMaterialFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment: set by the constructor and nulled by unbind, which uses it to tell a
   * second unbind from the first.
   */
  private StudyMaterialFragment target;

  /**
   * source is the root of the inflated layout, and each lookup searches it by id; the views are
   * written straight into target's fields, so those fields must be visible to this class rather
   * than private.
   */
  public StudyMaterialFragment_ViewBinding(final StudyMaterialFragment target, View source) {
    this.target = target;

    // Each required lookup throws if the id is absent from source or the view is not of the given
    // class; the quoted text names the field in that error.
    target.swipe_refresh_layout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipe_refresh_layout'", SwipeRefreshLayout.class);
    target.nestedScrollView = Utils.findRequiredViewAsType(source, R.id.nested_scroll_view, "field 'nestedScrollView'", NestedScrollView.class);
    target.rv_study_material = Utils.findRequiredViewAsType(source, R.id.rv_study_material, "field 'rv_study_material'", RecyclerView.class);
    // Fields typed as plain View, such as this one, accept whatever widget the layout puts under
    // that id.
    target.ll_study_material = Utils.findRequiredViewAsType(source, R.id.ll_study_material, "field 'll_study_material'", View.class);
    target.search_view = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'search_view'", SearchView.class);
    target.tv_search = Utils.findRequiredViewAsType(source, R.id.tv_search, "field 'tv_search'", TextView.class);
    target.iv_options = Utils.findRequiredViewAsType(source, R.id.iv_options, "field 'iv_options'", ImageView.class);
    target.ll_sort_type = Utils.findRequiredViewAsType(source, R.id.ll_sort_type, "field 'll_sort_type'", View.class);
    target.tv_sort_type = Utils.findRequiredViewAsType(source, R.id.tv_sort_type, "field 'tv_sort_type'", TextView.class);
    target.ll_no_study_material = Utils.findRequiredViewAsType(source, R.id.ll_no_study_material, "field 'll_no_study_material'", View.class);
    target.ll_filter = Utils.findRequiredViewAsType(source, R.id.ll_filter, "field 'll_filter'", View.class);
    target.iv_filter = Utils.findRequiredViewAsType(source, R.id.iv_filter, "field 'iv_filter'", ImageView.class);
    target.tv_filter = Utils.findRequiredViewAsType(source, R.id.tv_filter, "field 'tv_filter'", TextView.class);
    target.layout_search = Utils.findRequiredViewAsType(source, R.id.layout_search, "field 'layout_search'", LinearLayout.class);
    target.common_search_view = Utils.findRequiredViewAsType(source, R.id.common_search_view, "field 'common_search_view'", LinearLayout.class);
    target.btn_add_folder = Utils.findRequiredViewAsType(source, R.id.btn_add_folder, "field 'btn_add_folder'", Button.class);
    target.tv_empty_sub_msg = Utils.findRequiredViewAsType(source, R.id.tv_empty_sub_msg, "field 'tv_empty_sub_msg'", TextView.class);
    target.layout_header = Utils.findRequiredViewAsType(source, R.id.layout_header, "field 'layout_header'", View.class);
    target.layout_section = Utils.findRequiredViewAsType(source, R.id.layout_section, "field 'layout_section'", View.class);
    target.tv_heading = Utils.findRequiredViewAsType(source, R.id.tv_heading, "field 'tv_heading'", TextView.class);
    target.rv_external_link = Utils.findRequiredViewAsType(source, R.id.rv_external_link, "field 'rv_external_link'", View.class);
    target.tv_external_link = Utils.findRequiredViewAsType(source, R.id.tv_external_link, "field 'tv_external_link'", TextView.class);
    target.tv_external_link_name = Utils.findRequiredViewAsType(source, R.id.tv_external_link_name, "field 'tv_external_link_name'", TextView.class);
    target.tv_external_link_owner = Utils.findRequiredViewAsType(source, R.id.tv_external_link_owner, "field 'tv_external_link_owner'", TextView.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    // The four click targets are looked up again by the same ids as their fields. Each listener
    // calls the handler on the constructor's target parameter, not through this.target, so it does
    // not read the binding's field.
    Utils.findRequiredView(source, R.id.iv_filter, "method 'onFilterClick'").setOnClickListener(v -> target.onFilterClick());
    Utils.findRequiredView(source, R.id.tv_search, "method 'onSearchClicked'").setOnClickListener(v -> target.onSearchClicked());
    Utils.findRequiredView(source, R.id.ll_sort_type, "method 'onSortClicked'").setOnClickListener(v -> target.onSortClicked());
    Utils.findRequiredView(source, R.id.btn_add_folder, "method 'onAddFolderClicked'").setOnClickListener(v -> target.onAddFolderClicked());
  }

  @Override
  public void unbind() {
    // Reads and clears the target first, so a second call finds null and throws instead of
    // clearing the fragment again.
    StudyMaterialFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets the fragment drop its references to the old view tree; the fields
    // read null until a new binding fills them. The click listeners set in the constructor stay on
    // their views.
    target.swipe_refresh_layout = null;
    target.nestedScrollView = null;
    target.rv_study_material = null;
    target.ll_study_material = null;
    target.search_view = null;
    target.tv_search = null;
    target.iv_options = null;
    target.ll_sort_type = null;
    target.tv_sort_type = null;
    target.ll_no_study_material = null;
    target.ll_filter = null;
    target.iv_filter = null;
    target.tv_filter = null;
    target.layout_search = null;
    target.common_search_view = null;
    target.btn_add_folder = null;
    target.tv_empty_sub_msg = null;
    target.layout_header = null;
    target.layout_section = null;
    target.tv_heading = null;
    target.rv_external_link = null;
    target.tv_external_link = null;
    target.tv_external_link_name = null;
    target.tv_external_link_owner = null;
    target.tv_title = null;
  }
}
