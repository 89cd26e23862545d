package shared.app.core.ui.common.home.sharing

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.mark.R

/**
 * Shows a share card (the title and subtitle of [data]); its button shares the card's picture with the share
 * text through the system's app chooser. Where the picture can't be stored for sharing, the text goes alone.
 */
class AppSharingDialog private constructor(context: Context, private val data: AppSharingData) :
    AppCompatDialog(context) {

    private lateinit var card: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_app_sharing, null)
        setContentView(view)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        card = view.findViewById(R.id.ll_share_card)
        view.findViewById<TextView>(R.id.tv_share_title).text = data.title
        view.findViewById<TextView>(R.id.tv_share_subtitle).text = data.subTitle
        view.findViewById<Button>(R.id.btn_share).setOnClickListener { share() }
    }

    private fun share() {
        val intent = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, data.sharingText)
        val image = cardImage()
        if (image != null) {
            intent.type = "image/png"
            intent.putExtra(Intent.EXTRA_STREAM, image)
        } else {
            intent.type = "text/plain"
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.dialogs_share_via)))
        dismiss()
    }

    /** The card drawn into a picture stored in the device's media store, or null where that can't be done. */
    @Suppress("DEPRECATION")
    private fun cardImage(): Uri? {
        if (card.width == 0 || card.height == 0) return null
        val bitmap = Bitmap.createBitmap(card.width, card.height, Bitmap.Config.ARGB_8888)
        card.draw(Canvas(bitmap))
        return MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, data.title, data.subTitle)
            ?.let { Uri.parse(it) }
    }

    companion object {
        /** The dialog for [data], opened from [host] (the screen; the dialog needs nothing from it). */
        fun newInstance(context: Context, data: AppSharingData, @Suppress("UNUSED_PARAMETER") host: Any) =
            AppSharingDialog(context, data)
    }
}
