/*
 * Inflates grow_video_play and finds its views once, keeping them in public final fields. The four
 * included option rows are each wrapped in an Option, which exposes only the row's root view.
 */
package shared.app.core.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.ui.PlayerView;

import co.valmera.mark.R;

/** View binding of grow_video_play (with its four included item_video_option rows). */
public final class GrowVideoPlayBinding {
    private final View root;
    public final Toolbar toolbar;
    public final PlayerView playerView;
    public final View myVideoOptions;
    public final View editButton;
    public final Option whatsappOption;
    public final Option shareOption;
    public final Option downloadOption;
    public final Option deleteOption;

    /** An included item_video_option. */
    public static final class Option {
        private final View root;

        Option(View root) {
            this.root = root;
        }

        public View getRoot() {
            return root;
        }
    }

    /**
     * Private: instances come only from inflate.
     */
    private GrowVideoPlayBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        playerView = root.findViewById(R.id.playerView);
        myVideoOptions = root.findViewById(R.id.myVideoOptions);
        editButton = root.findViewById(R.id.editButton);
        // findViewById returns null for an id the layout lacks, and Option would then wrap null.
        whatsappOption = new Option(root.findViewById(R.id.whatsappOption));
        // The share row is found by the id share, not by a name matching the field.
        shareOption = new Option(root.findViewById(R.id.share));
        downloadOption = new Option(root.findViewById(R.id.downloadOption));
        deleteOption = new Option(root.findViewById(R.id.deleteOption));
    }

    public View getRoot() {
        return root;
    }

    public static GrowVideoPlayBinding inflate(LayoutInflater inflater) {
        // With no parent given, the root is not attached anywhere and its layout parameters are
        // not resolved against a container.
        return new GrowVideoPlayBinding(inflater.inflate(R.layout.grow_video_play, null, false));
    }
}
