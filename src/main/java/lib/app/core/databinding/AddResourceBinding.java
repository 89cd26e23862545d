/*
 * Holds the views of the add_resource layout, each looked up once by id in the private
 * constructor, so callers use fields instead of findViewById. inflate is the only way to build
 * one. It inflates with no parent, so the caller attaches getRoot itself. A field is null if the
 * layout has no view with that id.
 */
package lib.app.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.valmera.mark.R;

/** View binding of add_resource. */
public final class AddResourceBinding {
    private final View root;
    public final Toolbar toolbar;
    public final EditText etEnterLink;
    public final View llPreview;
    public final ImageView ivThumbnail;
    public final TextView tvDuration;
    public final TextView tvLive;
    public final EditText etEnterTitle;
    public final View llTags;
    public final TextView tvTags;
    public final Button btnDone;

    private AddResourceBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        etEnterLink = root.findViewById(R.id.etEnterLink);
        llPreview = root.findViewById(R.id.llPreview);
        ivThumbnail = root.findViewById(R.id.ivThumbnail);
        tvDuration = root.findViewById(R.id.tvDuration);
        tvLive = root.findViewById(R.id.tvLive);
        etEnterTitle = root.findViewById(R.id.etEnterTitle);
        llTags = root.findViewById(R.id.llTags);
        tvTags = root.findViewById(R.id.tvTags);
        btnDone = root.findViewById(R.id.btnDone);
    }

    public View getRoot() {
        return root;
    }

    public static AddResourceBinding inflate(LayoutInflater inflater) {
        // With a null parent, the layout root's own layout attributes are not applied, so the
        // container it is later added to decides its size.
        return new AddResourceBinding(inflater.inflate(R.layout.add_resource, null, false));
    }
}
