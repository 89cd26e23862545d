/*
 * Unbinder for the resource item holder above, built from that holder and a source view. The
 * constructor looks up the view with id iv_video_thumbnail in the source. unbind first checks that
 * a target is set.
 */
package co.valmera.app.ui.tutor.batchdetails.resources;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import co.valmera.mark.R;

import d.c.c_2;

public class ResourcesAdapter$ResourceItemViewHolder_ViewBinding implements Unbinder {
  public ResourcesAdapter$ResourceItemViewHolder target;

  public ResourcesAdapter$ResourceItemViewHolder_ViewBinding(
      ResourcesAdapter$ResourceItemViewHolder target, View source) {
    // The description passed along with the id names both the iv_video_thumbnail field and the
    // onPlayResourceVideoClicked method.
    ImageView thumbnail = c_2.a(c_2.c(source, R.id.iv_video_thumbnail, "field 'iv_video_thumbnail' and method 'onPlayResourceVideoClicked'"), R.id.iv_video_thumbnail, "field 'iv_video_thumbnail'", ImageView.class);
    throw null;
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    throw null;
  }
}
