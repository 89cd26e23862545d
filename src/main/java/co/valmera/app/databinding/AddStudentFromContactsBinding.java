/*
 * Holds only the toolbar of the add-from-contacts layout, found by id once when inflate builds the
 * binding. The inflated root has no parent until the caller places getRoot().
 */
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import co.valmera.mark.R;

/** View binding of add_student_from_contacts. */
public final class AddStudentFromContactsBinding {
    private final View root;
    public final Toolbar toolbar;

    private AddStudentFromContactsBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
    }

    public View getRoot() {
        return root;
    }

    public static AddStudentFromContactsBinding inflate(LayoutInflater inflater) {
        return new AddStudentFromContactsBinding(inflater.inflate(R.layout.add_student_from_contacts, null, false));
    }
}
