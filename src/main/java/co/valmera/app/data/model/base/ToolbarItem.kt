package co.valmera.app.data.model.base

/** An item the server adds to a home screen's toolbar. */
class ToolbarItem
