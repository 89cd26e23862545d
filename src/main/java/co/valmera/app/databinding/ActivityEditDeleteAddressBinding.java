/*
 * Holds the views of the edit-delete-address screen: a toolbar, the addresses RecyclerView, the
 * add-address and default-label texts, and a save button, each looked up once by id in the private
 * constructor. inflate is the only factory, and it inflates without a parent, so the caller must
 * set getRoot() as the content view itself.
 */
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.mark.R;

/** View binding of activity_edit_delete_address. */
public final class ActivityEditDeleteAddressBinding {
    private final View root;
    public final Toolbar toolbar;
    public final RecyclerView rvAddresses;
    public final TextView tvAddAddress;
    public final TextView tvDefaultLabel;
    public final Button btnSave;

    private ActivityEditDeleteAddressBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        rvAddresses = root.findViewById(R.id.rvAddresses);
        tvAddAddress = root.findViewById(R.id.tvAddAddress);
        tvDefaultLabel = root.findViewById(R.id.tvDefaultLabel);
        btnSave = root.findViewById(R.id.btnSave);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityEditDeleteAddressBinding inflate(LayoutInflater inflater) {
        return new ActivityEditDeleteAddressBinding(inflater.inflate(R.layout.activity_edit_delete_address, null, false));
    }
}
