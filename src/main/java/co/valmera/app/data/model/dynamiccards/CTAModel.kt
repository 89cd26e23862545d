package co.valmera.app.data.model.dynamiccards

/** A call-to-action button sent by the server. */
class CTAModel
