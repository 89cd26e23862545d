/*
 * ButterKnife view binding for the folder row holder. The constructor finds four required views in
 * the row layout and stores them in the holder's public fields. unbind sets those same fields to
 * null so the holder no longer references the views.
 */
package co.valmera.app.ui.tutor.batchdetails.resources;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import co.valmera.mark.R;

import butterknife.internal.Utils;

public class ResourceAdapter$FolderViewHolder_ViewBinding implements Unbinder {
  public ResourceAdapter.FolderViewHolder target;

  public ResourceAdapter$FolderViewHolder_ViewBinding(ResourceAdapter.FolderViewHolder target,
      View source) {
    this.target = target;

    target.tv_folder_name = Utils.findRequiredViewAsType(source, R.id.tv_folder_name, "field 'tv_folder_name'", TextView.class);
    target.tv_tags = Utils.findRequiredViewAsType(source, R.id.tv_tags, "field 'tv_tags'", TextView.class);
    target.tv_folder_owner = Utils.findRequiredViewAsType(source, R.id.tv_folder_owner, "field 'tv_folder_owner'", TextView.class);
    target.iv_options = Utils.findRequiredViewAsType(source, R.id.iv_options, "field 'iv_options'", ImageView.class);
  }

  @Override
  public void unbind() {
    ResourceAdapter.FolderViewHolder target = this.target;
    // Setting this.target to null before clearing the fields means a second unbind call throws
    // IllegalStateException rather than repeating the cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_folder_name = null;
    target.tv_tags = null;
    target.tv_folder_owner = null;
    target.iv_options = null;
  }
}
