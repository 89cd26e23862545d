/*
 * Shows the live class's chat and raise-hand switches. Their starting state comes from the
 * arguments built by newInstance, and from ChatSingleton for raise hand. Only a tutor can change
 * them. Each change is passed to GoLiveActivity.pollCallback with code 98 or 99, an empty string
 * and the new state.
 */
package lib.app.core.ui.session.settings.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import app.main.core.ui.live.ChatSingleton
import co.valmera.app.ui.live.GoLiveActivity
import co.valmera.mark.R

/**
 * The live class's settings: chat and raising hands, on or off for every student. A change goes to the live
 * screen (98: chat, 99: raise hand), which tells the class.
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        view.findViewById<TextView>(R.id.tv_settings_channel).text = args.getString(ARG_CHANNEL)
        val chat = view.findViewById<SwitchCompat>(R.id.switch_allow_chat)
        val raiseHand = view.findViewById<SwitchCompat>(R.id.switch_allow_raise_hand)
        chat.isChecked = args.getBoolean(ARG_CHAT_ALLOWED)
        // Raise hand starts from the singleton's current state, not from the arguments, unlike
        // chat.
        raiseHand.isChecked = ChatSingleton.getInstance().isRaiseHandAllowed()
        // Hiding the switch does not change its checked state or listener.
        raiseHand.visibility = if (args.getBoolean(ARG_SHOW_RAISE_HAND)) View.VISIBLE else View.GONE
        chat.isEnabled = args.getBoolean(ARG_IS_TUTOR)
        // A student sees both switches but cannot flip them.
        raiseHand.isEnabled = args.getBoolean(ARG_IS_TUTOR)
        // The listeners are set after isChecked, so putting in the starting state does not fire a
        // callback. With no pollCallback set, a change goes nowhere.
        chat.setOnCheckedChangeListener { _, checked -> GoLiveActivity.pollCallback?.invoke(98, "", checked) }
        raiseHand.setOnCheckedChangeListener { _, checked -> GoLiveActivity.pollCallback?.invoke(99, "", checked) }
    }

    companion object {
        private const val ARG_CHAT_ALLOWED = "isChatAllowed"
        private const val ARG_SHOW_RAISE_HAND = "showRaiseHand"
        private const val ARG_CHANNEL = "channelName"
        private const val ARG_IS_TUTOR = "isTutor"

        /**
         * Packs every argument that onViewCreated reads. A null channelName leaves the channel
         * text empty.
         */
        fun newInstance(isChatAllowed: Boolean, showRaiseHand: Boolean, channelName: String?, isTutor: Boolean) =
            SettingsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_CHAT_ALLOWED, isChatAllowed)
                    putBoolean(ARG_SHOW_RAISE_HAND, showRaiseHand)
                    putString(ARG_CHANNEL, channelName)
                    putBoolean(ARG_IS_TUTOR, isTutor)
                }
            }
    }
}
