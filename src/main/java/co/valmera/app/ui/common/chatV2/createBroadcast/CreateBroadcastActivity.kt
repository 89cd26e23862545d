/*
 * Reads the picker's selection from the intent extras and shows the recipient count. On send it
 * builds one JSON body holding the message, both user lists and the filter id arrays. Back also
 * returns RESULT_OK, carrying the selection unchanged plus the current text, and leaves the
 * extra_result_intent marker out.
 */
package co.valmera.app.ui.common.chatV2.createBroadcast

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.api.ChatApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Writes and sends a broadcast to the recipients picked on the previous screen: the ticked users, or
 * everyone the filters match (PARAM_IS_ALL_SELECTED) less the unticked ones. Sending ends with
 * extra_result_intent; going back hands the selection and message back to the picker.
 */
class CreateBroadcastActivity : BaseActivity() {

    private lateinit var messageView: EditText

    @Suppress("UNCHECKED_CAST")
    private fun users(key: String) = intent.getSerializableExtra(key) as? ArrayList<ChatUser> ?: ArrayList()

    @Suppress("UNCHECKED_CAST")
    private fun ids(key: String) = intent.getSerializableExtra(key) as? ArrayList<Int> ?: ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_broadcast)
        title = getString(R.string.new_broadcast)
        findViewById<TextView>(R.id.tv_broadcast_recipients).text =
            getString(R.string.broadcast_recipients_count, intent.getIntExtra("PARAM_SELECTED_COUNT", 0))
        messageView = findViewById(R.id.et_broadcast_message)
        messageView.setText(intent.getStringExtra("extra_message"))
        findViewById<TextView>(R.id.btn_send_broadcast).setOnClickListener { send() }
    }

    private fun send() {
        val message = messageView.text.toString().trim()
        // A message that is empty after trimming is refused before any request is made.
        if (message.isEmpty()) {
            showError(getString(R.string.broadcast_message_required))
            return
        }
        val body = JsonObject().apply {
            addProperty("message", message)
            addProperty("isAllSelected", intent.getBooleanExtra("PARAM_IS_ALL_SELECTED", false))
            // The ticked and unticked lists are both sent whatever isAllSelected says.
            add("userIds", JsonArray().apply { users("PARAM_SELECTED_LIST").forEach { add(it.userId) } })
            add("unselectedIds", JsonArray().apply { users("PARAM_UNSELECTED_LIST").forEach { add(it.userId) } })
            // Each pair maps a body field to the extra that fills it; userTypes is filled from
            // PARAM_USER_IDS. A missing extra becomes an empty array.
            listOf("batchIds" to "PARAM_BATCH_IDS", "courseIds" to "PARAM_COURSE_IDS", "userTypes" to "PARAM_USER_IDS",
                "appDownloads" to "PARAM_APPDOWNLOADS_IDS").forEach { (name, key) ->
                add(name, JsonArray().apply { ids(key).forEach { add(it) } })
            }
        }
        showLoading()
        activityComponent.dataManager().api(ChatApi::class.java).broadcast(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                // The value 1 under extra_result_intent marks a broadcast that was sent.
                setResult(RESULT_OK, Intent().putExtra("extra_result_intent", 1))
                finish()
            }, { hideLoading(); showError(it.localizedMessage) })
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBackPressed() {
        // The text is returned as typed, untrimmed and even if empty. The attachments extra is
        // passed back as it came, or null if it is absent or of another type.
        setResult(RESULT_OK, Intent()
            .putParcelableArrayListExtra("extra_selected_items", users("PARAM_SELECTED_LIST"))
            .putParcelableArrayListExtra("extra_unselected_items", users("PARAM_UNSELECTED_LIST"))
            .putExtra("extra_is_all_selected", intent.getBooleanExtra("PARAM_IS_ALL_SELECTED", false))
            .putExtra("extra_message", messageView.text.toString())
            .putParcelableArrayListExtra("extra_attachment", intent.getSerializableExtra("extra_attachment") as? ArrayList<Attachment>))
        finish()
    }
}
