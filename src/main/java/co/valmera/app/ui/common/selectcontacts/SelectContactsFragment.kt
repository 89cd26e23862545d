/*
 * Shows the phone's contacts as a column of checkboxes, once READ_CONTACTS is held or granted.
 * loadData queries the contacts, fills contacts, and rebuilds the list. checked holds positions
 * into contacts, so loadData clears both together. Both modes hand their selection to the host
 * activity, but only if that activity implements Listener.
 */
package co.valmera.app.ui.common.selectcontacts

import android.Manifest
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.mark.R
import shared.app.core.ui.base.BaseFragment

/**
 * The phone's contacts (names and numbers, read through ContactsContract once the user allows it) to
 * pick from. "Done" hands the ticked ones to the host's [Listener]; in single-selection mode a tap does.
 */
class SelectContactsFragment : BaseFragment() {

    interface Listener {
        fun onContactsSelected(selectedContacts: ArrayList<ContactModel>)
    }

    companion object {
        const val TAG = "SelectContactsFragment"
        private const val ARG_SINGLE = "ARG_SINGLE_SELECTION"
        /**
         * Passed to requestAppPermissions; the answer comes back through onPermissionResult.
         */
        private const val REQUEST_CONTACTS = 4101

        /**
         * The mode is read from the arguments in both onViewCreated and showContacts, so it stays
         * the same when the fragment is recreated.
         */
        fun newInstance(singleSelection: Boolean) = SelectContactsFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SINGLE, singleSelection) }
        }
    }

    private val contacts = ArrayList<ContactModel>()
    /**
     * Holds positions in contacts, not the contacts themselves. A position is valid only until the
     * next loadData.
     */
    private val checked = HashSet<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_contacts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val single = requireArguments().getBoolean(ARG_SINGLE)
        // In single-selection mode the Done button is hidden, because a tick delivers the contact
        // right away.
        view.findViewById<View>(R.id.btn_contacts_done).visibility = if (single) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.btn_contacts_done).setOnClickListener {
            // The positions are sorted so the contacts come back in list (name) order, not hash
            // order. For example, ticking row 5 and then row 2 yields contacts[2] and then
            // contacts[5].
            if (checked.isEmpty()) showMessage(R.string.select_at_least_one_contact) else select(checked.sorted().map { contacts[it] })
        }
        if (hasPermission(Manifest.permission.READ_CONTACTS)) loadData()
        else requestAppPermissions(REQUEST_CONTACTS, Manifest.permission.READ_CONTACTS)
    }

    override fun onPermissionResult(requestCode: Int, isGranted: Boolean) {
        // A denial shows a message and loads nothing, so the list stays as it was.
        if (isGranted) loadData() else showMessage(R.string.contacts_permission_needed)
    }

    /** Reads the contacts with a phone number, by name. */
    override fun loadData() {
        super.loadData()
        contacts.clear()
        checked.clear()
        // Each row of the Phone table is one number, so a contact with two numbers appears twice.
        // Columns 0 and 1 follow the projection (name, then number), and a null value becomes an
        // empty string.
        requireContext().contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) contacts.add(ContactModel(cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty()))
        }
        // Rebuilds the checkboxes even when the query returned null, so the empty-list text still
        // updates.
        showContacts()
    }

    private fun showContacts() {
        val list = requireView().findViewById<LinearLayout>(R.id.ll_contacts)
        val single = requireArguments().getBoolean(ARG_SINGLE)
        // Clears the old checkboxes first, so a reload does not leave duplicates.
        list.removeAllViews()
        contacts.forEachIndexed { index, contact ->
            list.addView(CheckBox(requireContext()).apply {
                text = getString(R.string.contact_name_mobile, contact.name, contact.mobile)
                // Each listener captures its row's position, which keeps checked in step with the
                // ticks.
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) checked.add(index) else checked.remove(index)
                    // In single-selection mode only a tick delivers, not an untick. Earlier ticks
                    // stay both on screen and in checked.
                    if (single && isChecked) select(listOf(contact))
                }
            })
        }
        requireView().findViewById<View>(R.id.tv_no_contacts).visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * If the host activity does not implement Listener, the selection goes nowhere. The list is
     * copied into an ArrayList because that is the type the interface takes.
     */
    private fun select(selected: List<ContactModel>) {
        (activity as? Listener)?.onContactsSelected(ArrayList(selected))
    }
}
