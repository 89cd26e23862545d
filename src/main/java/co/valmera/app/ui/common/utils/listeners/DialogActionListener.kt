package co.valmera.app.ui.common.utils.listeners

/** Told which button of a dialog was pressed. */
interface DialogActionListener {
    fun onPositiveClick()
    fun onNegativeClick()
}
