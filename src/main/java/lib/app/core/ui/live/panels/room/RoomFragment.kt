/*
 * Lists the live class's members, except the current user, from the shared ChatSingleton. Each row
 * has one action, chosen from the singleton's state. The whole list is rebuilt on every event of
 * the singleton's bus and on start, so any change in the class redraws it.
 */
package lib.app.core.ui.live.panels.room

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.main.core.ui.live.ChatSingleton
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The people in the live class, for the tutor: a raised hand can be accepted (the student then broadcasts), a
 * broadcasting student can be stopped. The list follows the class's events.
 */
class RoomFragment : Fragment() {

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_room, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        disposables.add(ChatSingleton.getInstance().getEventBus().toObservable()
            .observeOn(AndroidSchedulers.mainThread()).subscribe { showMembers() })
        showMembers()
    }

    private fun showMembers() {
        // Returns quietly when a bus event arrives while there is no view.
        val list = view?.findViewById<LinearLayout>(R.id.ll_room_members) ?: return
        val manager = ChatSingleton.getInstance()
        list.removeAllViews()
        // The own uid is turned into a string before it is removed, since the members are string
        // ids.
        for (userId in manager.getRoomMembers() - manager.getUid().toString()) {
            val row = layoutInflater.inflate(R.layout.item_room_member, list, false)
            // Falls back to the raw id when the students map has no entry for it.
            row.findViewById<TextView>(R.id.tv_member_name).text = manager.getStudentsMap()[userId]?.name ?: userId
            val action = row.findViewById<Button>(R.id.btn_member_action)
            when {
                // A raised hand is checked first, so a member who is both broadcasting and raising
                // a hand gets Accept, not Stop.
                userId in manager.getRaisedHands() -> {
                    action.setText(R.string.live_room_accept)
                    action.setOnClickListener { manager.acceptRaiseHand(userId) }
                }
                manager.getAllActiveParticipants().any { it.uid == userId } -> {
                    action.setText(R.string.live_room_stop)
                    action.setOnClickListener { manager.stopBroadcastOf(userId) }
                }
                else -> action.visibility = View.GONE
            }
            list.addView(row)
        }
    }

    override fun onDestroyView() {
        // Drops the bus subscription with the view. clear keeps the container usable for the next
        // onViewCreated.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        fun newInstance(args: Bundle) = RoomFragment().apply { arguments = args }
    }
}
