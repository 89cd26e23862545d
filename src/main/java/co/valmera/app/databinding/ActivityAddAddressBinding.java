/*
 * Holds the views of the add-address layout: a toolbar, a state row with its text, seven EditTexts
 * from etName to etMobile, a default checkbox and a save button. The private constructor looks
 * each view up by id once, so the inflate factory is the only way to get an instance and every
 * field is fixed from then on. A field is null when the layout has no view with its id.
 */
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.valmera.mark.R;

/** View binding of activity_add_address. */
public final class ActivityAddAddressBinding {
    private final View root;
    public final Toolbar toolbar;
    public final View layoutState;
    public final TextView tvState;
    public final EditText etName;
    public final EditText etAddress1;
    public final EditText etAddress2;
    public final EditText etLandmark;
    public final EditText etCity;
    public final EditText etPincode;
    public final EditText etMobile;
    public final CheckBox cbDefault;
    public final Button btnSave;

    private ActivityAddAddressBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        layoutState = root.findViewById(R.id.layoutState);
        tvState = root.findViewById(R.id.tvState);
        etName = root.findViewById(R.id.etName);
        etAddress1 = root.findViewById(R.id.etAddress1);
        etAddress2 = root.findViewById(R.id.etAddress2);
        etLandmark = root.findViewById(R.id.etLandmark);
        etCity = root.findViewById(R.id.etCity);
        etPincode = root.findViewById(R.id.etPincode);
        etMobile = root.findViewById(R.id.etMobile);
        cbDefault = root.findViewById(R.id.cbDefault);
        btnSave = root.findViewById(R.id.btnSave);
    }

    public View getRoot() {
        return root;
    }

    /**
     * Inflates without a parent and without attaching, so the caller must place getRoot() itself,
     * for example with setContentView.
     */
    public static ActivityAddAddressBinding inflate(LayoutInflater inflater) {
        return new ActivityAddAddressBinding(inflater.inflate(R.layout.activity_add_address, null, false));
    }
}
