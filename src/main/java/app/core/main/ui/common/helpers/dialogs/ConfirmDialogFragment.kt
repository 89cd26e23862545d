/*
 * Shows a confirm prompt whose texts travel in the fragment's arguments bundle, so it is built
 * through newInstance and needs setListener before its buttons can report anything. onCreateDialog
 * reads the four strings back and builds the shared ConfirmDialog with them. The dialog's positive
 * and negative clicks are forwarded to whatever listener is set when the press happens.
 */
package app.core.main.ui.common.helpers.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog
import app.core.main.ui.common.helpers.listeners.ConfirmDialogListener

/**
 * A [ConfirmDialog] kept by the fragment manager: a title, an optional message and a cancel and a confirm
 * button, whose presses go to the [ConfirmDialogListener].
 */
class ConfirmDialogFragment : DialogFragment() {

    /**
     * Set only through setListener and never written to the arguments, so a fragment the system
     * recreates starts with null and the safe calls below drop its button presses.
     */
    private var listener: ConfirmDialogListener? = null

    fun setListener(listener: ConfirmDialogListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Any missing string, such as the null message newInstance accepts, reaches ConfirmDialog
        // as an empty string through orEmpty.
        return ConfirmDialog(
            requireContext(), 0, 0,
            args.getString(ARG_TITLE).orEmpty(),
            args.getString(ARG_MESSAGE).orEmpty(),
            args.getString(ARG_CONFIRM).orEmpty(),
            object : ConfirmDialog.ConfirmationDialogListener {
                // The request code ConfirmDialog passes back is ignored; only which button was
                // pressed matters.
                override fun onPositiveClick(requestCode: Int) {
                    listener?.onConfirm()
                }

                override fun onNegativeClick(requestCode: Int) {
                    listener?.onCancel()
                }
            },
            true, args.getString(ARG_CANCEL).orEmpty()
        )
    }

    companion object {
        const val TAG = "ConfirmDialogFragment"
        private const val ARG_CANCEL = "cancel_text"
        private const val ARG_CONFIRM = "confirm_text"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        /**
         * Texts go into the arguments bundle, which the fragment manager restores on recreation,
         * rather than into constructor parameters, which it would lose.
         */
        @JvmStatic
        fun newInstance(cancelText: String, confirmText: String, title: String, message: String?) =
            ConfirmDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CANCEL, cancelText)
                    putString(ARG_CONFIRM, confirmText)
                    putString(ARG_TITLE, title)
                    putString(ARG_MESSAGE, message)
                }
            }
    }
}
