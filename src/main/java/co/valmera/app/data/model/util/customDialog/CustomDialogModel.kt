package co.valmera.app.data.model.util.customDialog

/** A dialog whose content the server sends. */
class CustomDialogModel
