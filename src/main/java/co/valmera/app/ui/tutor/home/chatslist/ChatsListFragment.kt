package co.valmera.app.ui.tutor.home.chatslist

import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.tabs.HomeRow
import co.valmera.app.ui.base.HomeListFragment
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity

/**
 * The home page of the user's conversations, each opening its chat; the home's FAB starts a new one. Opened
 * for a notified message, it first opens that message's conversation.
 */
class ChatsListFragment : HomeListFragment() {

    /** Implemented by the home screens that show this page. */
    interface Listener

    override val listName = "chats"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = arguments?.getParcelable<DbMessage>(ARG_MESSAGE)
        if (savedInstanceState == null && message?.conversationId != null) open(message.conversationId)
    }

    fun onTabSelected() = refreshList()

    fun onRefreshClicked() = refreshList()

    fun onFabClicked() {
        startActivity(Intent(requireContext(), SelectRecipientActivity::class.java).putExtra("extra_type", "start_a_conversation"))
    }

    override fun onRowClicked(row: HomeRow) = open(row.id)

    private fun open(conversationId: String?) {
        startActivity(Intent(requireContext(), ChatWindowActivity::class.java).putExtra("PARAM_CONVERSATION_ID", conversationId))
    }

    companion object {
        private const val ARG_MESSAGE = "ARG_MESSAGE"

        fun newInstance(message: DbMessage?) = ChatsListFragment().apply { arguments = Bundle().apply { putParcelable(ARG_MESSAGE, message) } }
    }
}
