/*
 * Holds the manual-contact layout's two EditTexts and its next button, each found by id once when
 * inflate builds the binding. inflate attaches nothing, so the caller must put getRoot() on screen
 * itself.
 */
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import co.valmera.mark.R;

/** View binding of add_contact_manually. */
public final class AddContactManuallyBinding {
    private final View root;
    public final Button nextBT;
    public final EditText nameET;
    public final EditText mobileET;

    private AddContactManuallyBinding(View root) {
        this.root = root;
        nextBT = root.findViewById(R.id.nextBT);
        nameET = root.findViewById(R.id.nameET);
        mobileET = root.findViewById(R.id.mobileET);
    }

    public View getRoot() {
        return root;
    }

    public static AddContactManuallyBinding inflate(LayoutInflater inflater) {
        return new AddContactManuallyBinding(inflater.inflate(R.layout.add_contact_manually, null, false));
    }
}
