/*
 * Binds a group's participants into rows that show the name and either an admin label or the
 * sub-name, and routes taps to the listener. The list passed in is the adapter's own backing list:
 * updateParticipants appends to it or, on reset, empties it first, then redraws every row. Whether
 * the options icon shows depends on the screen type and on whether the viewer is an admin.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.mark.R

/** A group's participants: a tap opens the participant, the options icon their member options. */
class ParticipantsAdapter(
    private val context: Context,
    private val participants: ArrayList<ChatUser>,
    private val listener: ParticipantListener,
    private val uiType: Int,
    private val isAdmin: Boolean,
) : RecyclerView.Adapter<ParticipantsAdapter.Holder>() {

    interface ParticipantListener {
        fun onParticipantClicked(chatUser: ChatUser)

        fun onItemSelected(user: ChatUser)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_participant_name)
        val subName: TextView = view.findViewById(R.id.tv_participant_sub_name)
        val options: View = view.findViewById(R.id.iv_participant_options)
    }

    fun updateParticipants(list: ArrayList<ChatUser>, isReset: Boolean) {
        if (isReset) participants.clear()
        participants.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_participant, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = participants[position]
        holder.name.text = user.name
        // Only isAdmin == 1 shows the admin label; any other value, or missing permissions, shows
        // subName.
        holder.subName.text = if (user.permissions?.isAdmin == 1) context.getString(R.string.label_admin) else user.subName
        // Member options are for the group screens, not for the group being created.
        holder.options.visibility = if (uiType != CreateGroupActivity.CREATE_GROUP_UI && (isAdmin || uiType != CreateGroupActivity.LEADERBOARD_UI)) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { listener.onParticipantClicked(user) }
        holder.options.setOnClickListener { listener.onItemSelected(user) }
    }

    override fun getItemCount() = participants.size
}
