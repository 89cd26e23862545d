package app.common.core.ui.shared.dialogs.confirm

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import co.valmera.mark.R

/**
 * A confirmation dialog: an icon, a title, a message and a positive button, with an optional negative
 * button. A button dismisses the dialog and then tells [listener] which one was pressed, passing back
 * [requestCode] so one listener can serve several dialogs. With [cancelable] false, back and outside taps
 * leave it open.
 */
class ConfirmDialog(
    context: Context,
    private val requestCode: Int,
    private val iconRes: Int,
    private val title: String,
    private val message: String,
    private val positiveText: String,
    private val listener: ConfirmationDialogListener,
    private val showNegative: Boolean = false,
    private val negativeText: String = "",
    cancelable: Boolean = true
) : AppCompatDialog(context) {

    /** Told which button of the dialog was pressed. */
    interface ConfirmationDialogListener {
        fun onPositiveClick(requestCode: Int)
        fun onNegativeClick(requestCode: Int)
    }

    init {
        setCancelable(cancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_confirm, null)
        setContentView(view)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val icon = view.findViewById<ImageView>(R.id.iv_confirm_icon)
        if (iconRes != 0) icon.setImageResource(iconRes) else icon.visibility = View.GONE
        view.findViewById<TextView>(R.id.tv_confirm_title).text = title
        view.findViewById<TextView>(R.id.tv_confirm_message).apply {
            text = message
            visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<Button>(R.id.btn_confirm_positive).apply {
            text = positiveText
            setOnClickListener {
                dismiss()
                listener.onPositiveClick(requestCode)
            }
        }
        view.findViewById<Button>(R.id.btn_confirm_negative).apply {
            text = negativeText
            visibility = if (showNegative) View.VISIBLE else View.GONE
            setOnClickListener {
                dismiss()
                listener.onNegativeClick(requestCode)
            }
        }
    }
}
