/*
 * Builds the list and the send box and observes the view model's two LiveData streams. It asks the
 * view model to open the conversation only when no messages state exists yet. The view model
 * outlives a rotation, so a recreated activity does not load again; its observers replay the last
 * state instead.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.mark.R

/**
 * A one-to-one chat: the messages of the conversation with the participant, and a box to send one.
 * Extras: Participant_Parcel (DbParticipant), and PARAM_CONVERSATION_ID when the conversation is known,
 * or CONVERSATION_SOURCE / CONVERSATION_SOURCE_ID for where a new one starts from.
 */
class ChatWindowActivity : BaseActivity() {

    private lateinit var viewModel: ChatWindowViewModel
    private lateinit var adapter: ArrayAdapter<ChatWindowMessage>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_window)
        // Without the parcel an empty participant is used, so the title, conversation id and user
        // id come from its defaults.
        val participant = intent.getParcelableExtra<DbParticipant>("Participant_Parcel") ?: DbParticipant()
        title = participant.name
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        findViewById<ListView>(R.id.lv_messages).adapter = adapter
        viewModel = ViewModelProvider(this, vmFactory).get(ChatWindowViewModel::class.java)
        viewModel.getMessages().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showLoading()
                // Each success replaces the whole list with the loaded messages.
                ResourceStatus.SUCCESS -> { hideLoading(); adapter.clear(); adapter.addAll(it.data.orEmpty()) }
                ResourceStatus.ERROR -> { hideLoading(); showError(it.error?.localizedMessage) }
            }
        }
        val input = findViewById<EditText>(R.id.et_message)
        viewModel.getSent().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {}
                // The returned message is appended and the box cleared only on success, so a
                // failed send keeps the typed text.
                ResourceStatus.SUCCESS -> { it.data?.let(adapter::add); input.text.clear() }
                ResourceStatus.ERROR -> showError(it.error?.localizedMessage)
            }
        }
        findViewById<Button>(R.id.btn_send).setOnClickListener {
            val text = input.text.toString().trim()
            // Text that is blank after trimming is not sent.
            if (text.isNotEmpty()) viewModel.send(text)
        }
        if (viewModel.getMessages().value == null) {
            // The extra's conversation id wins over the participant's; both source extras default
            // to 0.
            viewModel.open(
                intent.getStringExtra("PARAM_CONVERSATION_ID") ?: participant.conversationId, participant.userId,
                intent.getIntExtra("CONVERSATION_SOURCE", 0), intent.getIntExtra("CONVERSATION_SOURCE_ID", 0)
            )
        }
    }
}
