/*
 * Shows one text field under a title, with a hint and two buttons from the dialog_rename layout;
 * every text comes from the arguments newInstance writes. onCreate applies the no-title style and
 * whether back or outside taps may close it. onCreateView fills the views and keeps the field in
 * input, so setInputText can replace the text while the view exists, and onStart widens the
 * window. Both buttons pass the current text to the listener and leave dismissing to it.
 */
package app.core.main.ui.common.helpers.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import app.core.main.ui.common.helpers.listeners.TextInputListener
import co.valmera.mark.R

/**
 * Asks for one line of text (a new name, a code, a link) under a title, starting from the given text.
 * Its buttons hand the typed text to the [TextInputListener]; the listener decides when to dismiss it.
 */
class RenameDialog : AppCompatDialogFragment() {

    /**
     * Held only in memory; until setListener is called, both buttons do nothing.
     */
    private var listener: TextInputListener? = null
    /**
     * Non-null only between onCreateView and onDestroyView, so setInputText before the view exists
     * or after it is gone has no effect.
     */
    private var input: EditText? = null

    fun setListener(listener: TextInputListener) {
        this.listener = listener
    }

    /** Replaces the typed text. */
    fun setInputText(text: String) {
        input?.setText(text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout carries its own title view, so the dialog draws none; theme 0 keeps the
        // default dialog theme.
        setStyle(STYLE_NO_TITLE, 0)
        // getBoolean gives false when the key is absent, so then back and outside taps cannot
        // close the dialog and only the listener can.
        isCancelable = requireArguments().getBoolean(ARG_CANCELABLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val view = inflater.inflate(R.layout.dialog_rename, container, false)
        view.findViewById<TextView>(R.id.tv_rename_title).text = args.getString(ARG_TITLE)
        val input = view.findViewById<EditText>(R.id.et_rename_input)
        input.hint = args.getString(ARG_HINT)
        // A null starting text, which newInstance accepts, leaves the field empty.
        input.setText(args.getString(ARG_TEXT))
        this.input = input
        view.findViewById<Button>(R.id.btn_rename_negative).apply {
            text = args.getString(ARG_NEGATIVE)
            // The text is read when the button is pressed, so the listener gets what the user
            // typed, even on cancel.
            setOnClickListener { listener?.onCancel(input.text.toString()) }
        }
        view.findViewById<Button>(R.id.btn_rename_positive).apply {
            text = args.getString(ARG_POSITIVE)
            setOnClickListener { listener?.onSubmit(input.text.toString()) }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists only once the fragment starts; setting its layout here makes it
        // full width and as tall as its content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        // Cleared so the fragment keeps no reference to the destroyed view's field.
        input = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "RenameDialog"
        private const val ARG_TITLE = "title"
        private const val ARG_NEGATIVE = "negative_text"
        private const val ARG_POSITIVE = "positive_text"
        private const val ARG_HINT = "hint"
        private const val ARG_CANCELABLE = "cancelable"
        private const val ARG_TEXT = "text"

        @JvmStatic
        fun newInstance(
            title: String, negativeText: String, positiveText: String, hint: String,
            cancelable: Boolean, text: String?
        ) = RenameDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_NEGATIVE, negativeText)
                putString(ARG_POSITIVE, positiveText)
                putString(ARG_HINT, hint)
                putBoolean(ARG_CANCELABLE, cancelable)
                putString(ARG_TEXT, text)
            }
        }
    }
}
