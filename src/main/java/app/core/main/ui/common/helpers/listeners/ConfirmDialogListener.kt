package app.core.main.ui.common.helpers.listeners

/** Told whether the user confirmed or cancelled a [app.core.main.ui.common.helpers.dialogs.ConfirmDialogFragment]. */
interface ConfirmDialogListener {
    fun onConfirm()
    fun onCancel()
}
