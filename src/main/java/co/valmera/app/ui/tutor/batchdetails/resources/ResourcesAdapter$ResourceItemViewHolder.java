/*
 * Declares a resources list view holder whose constructor passes null for both of the base
 * holder's arguments.
 */
package co.valmera.app.ui.tutor.batchdetails.resources;

import co.valmera.app.ui.base.BaseViewHolder;

public class ResourcesAdapter$ResourceItemViewHolder extends BaseViewHolder {
  protected ResourcesAdapter$ResourceItemViewHolder() {
    super(null, null);
  }
}
