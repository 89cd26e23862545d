/*
 * ButterKnife view binding for the resource row holder. The constructor finds fourteen required
 * views in the item layout and assigns each one to the holder field of the same name. unbind nulls
 * exactly those fields. The two lists must stay in step: a view that is bound but never cleared
 * keeps the holder holding that view after unbind.
 */
package co.valmera.app.ui.tutor.batchdetails.resources;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;

import co.valmera.mark.R;

import butterknife.internal.Utils;

public class ResourceAdapter$VideoViewHolder_ViewBinding implements Unbinder {
  public ResourceAdapter.VideoViewHolder target;

  public ResourceAdapter$VideoViewHolder_ViewBinding(ResourceAdapter.VideoViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from the source layout or the view is not
    // of the requested class, so any layout used with this holder must contain every id listed
    // here.
    target.iv_video_thumbnail = Utils.findRequiredViewAsType(source, R.id.iv_video_thumbnail, "field 'iv_video_thumbnail'", ImageView.class);
    target.tv_video_duration = Utils.findRequiredViewAsType(source, R.id.tv_video_duration, "field 'tv_video_duration'", TextView.class);
    target.iv_play = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'iv_play'", ImageView.class);
    target.tv_inactive = Utils.findRequiredViewAsType(source, R.id.tv_inactive, "field 'tv_inactive'", TextView.class);
    target.tv_video_live = Utils.findRequiredViewAsType(source, R.id.tv_video_live, "field 'tv_video_live'", TextView.class);
    target.tv_video_title = Utils.findRequiredViewAsType(source, R.id.tv_video_title, "field 'tv_video_title'", TextView.class);
    target.tv_video_by = Utils.findRequiredViewAsType(source, R.id.tv_video_by, "field 'tv_video_by'", TextView.class);
    target.iv_tag = Utils.findRequiredViewAsType(source, R.id.iv_tag, "field 'iv_tag'", ImageView.class);
    target.tv_tags = Utils.findRequiredViewAsType(source, R.id.tv_tags, "field 'tv_tags'", TextView.class);
    target.iv_video_options = Utils.findRequiredViewAsType(source, R.id.iv_video_options, "field 'iv_video_options'", ImageView.class);
    target.ll_video_options = Utils.findRequiredViewAsType(source, R.id.ll_video_options, "field 'll_video_options'", LinearLayout.class);
    // The footer field is declared as a plain View, so it is looked up with findRequiredView and
    // no type check or cast is done.
    target.common_layout_footer = Utils.findRequiredView(source, R.id.common_layout_footer, "field 'common_layout_footer'");
    target.card_view = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'card_view'", CardView.class);
    target.ivShare = Utils.findRequiredViewAsType(source, R.id.ivShare, "field 'ivShare'", ImageView.class);
  }

  @Override
  public void unbind() {
    ResourceAdapter.VideoViewHolder target = this.target;
    // Clearing this.target first makes any later unbind call fail with IllegalStateException
    // instead of running the cleanup twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_video_thumbnail = null;
    target.tv_video_duration = null;
    target.iv_play = null;
    target.tv_inactive = null;
    target.tv_video_live = null;
    target.tv_video_title = null;
    target.tv_video_by = null;
    target.iv_tag = null;
    target.tv_tags = null;
    target.iv_video_options = null;
    target.ll_video_options = null;
    target.common_layout_footer = null;
    target.card_view = null;
    target.ivShare = null;
  }
}
