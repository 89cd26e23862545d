package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.text.Editable
import android.text.TextWatcher

/** Tells the address form to check its fields after each edit. */
class AddressTextWatcher(private val listener: Listener) : TextWatcher {

    interface Listener {
        fun validateFields()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) = listener.validateFields()
}
