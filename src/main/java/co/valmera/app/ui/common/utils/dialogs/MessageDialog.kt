/*
 * Builds an AlertDialog from the four strings newInstance stores in the arguments, so the texts
 * survive recreation.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.ui.common.utils.listeners.DialogActionListener

/** A title and a message with up to two buttons (an empty text leaves a button out); the listener hears them. */
class MessageDialog : DialogFragment() {

    /**
     * Kept only in memory, not in the arguments, so a dialog the system recreates has no listener
     * until setListener is called again.
     */
    private var listener: DialogActionListener? = null

    fun setListener(listener: DialogActionListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Back and taps outside the dialog do not close it; only a button does. With both button
        // texts empty, it has no button at all.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .apply {
                // A null or empty text leaves out that button.
                args.getString(ARG_POSITIVE).takeUnless { it.isNullOrEmpty() }
                    ?.let { setPositiveButton(it) { _, _ -> listener?.onPositiveClick() } }
                args.getString(ARG_NEGATIVE).takeUnless { it.isNullOrEmpty() }
                    ?.let { setNegativeButton(it) { _, _ -> listener?.onNegativeClick() } }
            }
            .create()
    }

    companion object {
        const val TAG = "MessageDialog"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        /**
         * The arguments run negative text first, then positive, title and message.
         */
        fun newInstance(negativeText: String, positiveText: String, title: String, message: String) =
            MessageDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_NEGATIVE, negativeText)
                    putString(ARG_POSITIVE, positiveText)
                    putString(ARG_TITLE, title)
                    putString(ARG_MESSAGE, message)
                }
            }
    }
}
