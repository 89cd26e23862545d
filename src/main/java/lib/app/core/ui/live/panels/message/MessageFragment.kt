/*
 * Shows the live class's chat from the shared ChatSingleton. It redraws the whole list on start,
 * after each send and on every ChatMessageEvent from the singleton's event bus. The input and send
 * button follow the singleton's isChatAllowed LiveData. A tutor can always write, and anyone else
 * only while the value is true.
 */
package lib.app.core.ui.live.panels.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.main.core.ui.live.ChatSingleton
import app.main.core.ui.live.events.ChatMessageEvent
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The live class's chat (arguments: userId, channelName): the messages so far, and a box to send one. Students
 * can write only while the tutor allows chat.
 */
class MessageFragment : Fragment() {

    /**
     * Cleared in onDestroyView rather than disposed, so the same container can take the bus
     * subscription again when the view is recreated.
     */
    private val disposables = CompositeDisposable()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val manager = ChatSingleton.getInstance()
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, ArrayList())
        view.findViewById<ListView>(R.id.lv_live_chat).adapter = adapter
        val input = view.findViewById<EditText>(R.id.et_live_chat)
        val send = view.findViewById<View>(R.id.btn_live_chat_send)
        manager.isChatAllowed.observe(viewLifecycleOwner, Observer { allowed ->
            val canChat = allowed == true || manager.isTutor()
            input.isEnabled = canChat
            send.isEnabled = canChat
            input.hint = getString(if (canChat) R.string.live_chat_hint else R.string.live_chat_off)
        })
        send.setOnClickListener {
            val text = input.text.toString().trim()
            // Whitespace-only input is dropped; the trimmed text is what is sent.
            if (text.isNotEmpty()) {
                manager.sendChat(text)
                input.setText("")
                // Redraws at once from the singleton's message list, without waiting for a bus
                // event.
                showMessages()
            }
        }
        disposables.add(manager.getEventBus().toObservable().observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (it is ChatMessageEvent) showMessages() })
        showMessages()
    }

    private fun showMessages() {
        // Compared with each message's userId. A message whose userId equals it is labelled
        // live_chat_you, and any other shows its userName, or its userId when the name is null.
        val me = arguments?.getString("userId")
        adapter.clear()
        adapter.addAll(ChatSingleton.getInstance().getChatMessages().map {
            "${if (it.userId == me) getString(R.string.live_chat_you) else it.userName ?: it.userId}: ${it.message}"
        })
    }

    override fun onDestroyView() {
        // Stops bus events from reaching showMessages after the view, and so the list, is gone.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        fun getInstance(args: Bundle) = MessageFragment().apply { arguments = args }
    }
}
