/*
 * Shows SMS counting notes in a plain alert. newInstance stores each item's text in the arguments
 * bundle, and onCreateDialog joins them one per line.
 */
package shared.app.core.ui.common.notifications.create

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.mark.R

/** Explains how the SMS units of a text are counted: one line per message. */
class SmsInfoDialog : DialogFragment() {

    /**
     * Reading from the arguments lets the text survive the dialog's recreation; a missing list
     * gives an empty message.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.sms_units)
            .setMessage(requireArguments().getStringArrayList(ARG_MESSAGES).orEmpty().joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private const val ARG_MESSAGES = "messages"

        fun newInstance(messages: List<*>?): SmsInfoDialog = SmsInfoDialog().apply {
            arguments = Bundle().apply {
                // A null list stores an empty one; toString accepts any element type and turns a
                // null element into "null".
                putStringArrayList(ARG_MESSAGES, messages.orEmpty().mapTo(ArrayList()) { it.toString() })
            }
        }
    }
}
