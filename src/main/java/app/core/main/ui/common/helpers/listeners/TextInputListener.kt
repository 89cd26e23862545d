package app.core.main.ui.common.helpers.listeners

/** Gets the text typed into a [app.core.main.ui.common.helpers.dialogs.RenameDialog] when one of its buttons is pressed. */
interface TextInputListener {
    fun onCancel(text: String)
    fun onSubmit(text: String)
}
