package co.valmera.app.data.model.leaderboard

import android.graphics.Bitmap

/** What is shared on WhatsApp: a picture and the text that goes with it. */
class WhatsAppSharingContent(val bitmap: Bitmap, val text: String?)
