/*
 * Keeps the loaded rows in users and three id-keyed maps of selection state. selected and
 * selectedBroadcast change together on each tick and untick; unselected holds the users left out
 * while allSelected is on. isChecked and selectedCount read whichever of these the current mode
 * uses, and each change reports the new count to the listener. The host can read the live maps and
 * set copies back, so a choice survives a reload.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.mark.R

/**
 * The recipients. With one pick (multiSelect false) a tap hands the user on; otherwise a tap ticks or
 * unticks the user. With all selected (a broadcast to everyone the filters match) a tap instead marks
 * the user as left out (unselectedItems).
 */
class RecipientAdapter(private val context: Context, private val multiSelect: Boolean, chatType: String) :
    RecyclerView.Adapter<RecipientAdapter.Holder>() {

    interface RecipientAdapterListener {
        fun onSelectedCountChanged(selectedCount: Int)

        fun onSelectAllChanged(isChecked: Boolean)

        fun onItemSelected(user: ChatUser)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_recipient_name)
        val subName: TextView = view.findViewById(R.id.tv_recipient_sub_name)
        val check: CheckBox = view.findViewById(R.id.cb_recipient)
    }

    private val users = ArrayList<ChatUser>()
    private var selected = HashMap<Int, ChatUser>()
    private var selectedBroadcast = HashMap<Int, ChatUser>()
    private var unselected = HashMap<Int, ChatUser>()
    private var allSelected = false
    /**
     * -1 until setTotalCount gives the server's count.
     */
    private var totalCount = -1
    private var searchActive = false
    private var listener: RecipientAdapterListener? = null

    fun setListener(listener: RecipientAdapterListener) {
        this.listener = listener
    }

    fun setPreselectedUsers(preselected: ArrayList<ChatUser>) {
        // Preselected users go into both maps, so they show as ticked while allSelected is off.
        preselected.forEach { selected[it.userId] = it; selectedBroadcast[it.userId] = it }
    }

    /**
     * Returns the map itself, not a copy, so the caller's changes reach the adapter.
     */
    fun selectedItems(): HashMap<Int, ChatUser> = selected

    fun selectedBroadcastItems(): HashMap<Int, ChatUser> = selectedBroadcast

    fun unselectedItems(): HashMap<Int, ChatUser> = unselected

    fun setSelectedItems(items: HashMap<Int, ChatUser>) {
        // Stores a copy, so later changes to the caller's map do not reach the adapter.
        selected = HashMap(items)
    }

    fun setSelectedBroadcastItems(items: HashMap<Int, ChatUser>) {
        selectedBroadcast = HashMap(items)
    }

    fun setUnselectedItems(items: HashMap<Int, ChatUser>) {
        unselected = HashMap(items)
    }

    /** How many users the filters match on the server (-1: not known), counted when all are selected. */
    fun setTotalCount(totalCount: Int) {
        this.totalCount = totalCount
    }

    fun setAllSelected(allSelected: Boolean) {
        this.allSelected = allSelected
    }

    fun isSearchActive() = searchActive

    fun setSearchActive(searchActive: Boolean) {
        this.searchActive = searchActive
    }

    /** While searching, ticks or unticks the users listed; otherwise selects everyone or no one. */
    fun selectAll(select: Boolean) {
        if (searchActive) {
            // While searching, only the listed users change and allSelected stays as it is; in
            // all-selected mode, unticking records each user in unselected.
            users.forEach { if (select) tick(it) else untick(it) }
        } else {
            allSelected = select
            // A fresh select-all, or clearing it, starts with nobody left out. Selecting everyone
            // keeps the individual maps; deselecting empties them.
            unselected.clear()
            if (!select) {
                selected.clear()
                selectedBroadcast.clear()
            }
        }
        notifyDataSetChanged()
        listener?.onSelectAllChanged(select)
        listener?.onSelectedCountChanged(selectedCount())
    }

    fun updateUsers(isLoadMore: Boolean, list: ArrayList<ChatUser>) {
        // A new list replaces the rows and load-more appends to them; the selection maps are
        // untouched, so picks survive paging.
        if (!isLoadMore) users.clear()
        users.addAll(list)
        notifyDataSetChanged()
    }

    fun onFirstPageLoaded() {
        // The count is reported once the first page arrives because, with all selected and no
        // known total, it depends on the rows loaded.
        listener?.onSelectedCountChanged(selectedCount())
    }

    fun resetSelection() {
        selected.clear()
        selectedBroadcast.clear()
        unselected.clear()
        allSelected = false
        notifyDataSetChanged()
        // Reports 0 directly, since every map is now empty.
        listener?.onSelectedCountChanged(0)
    }

    /**
     * Example: allSelected with unselected holding id 5 shows user 5 unticked and user 6 ticked.
     */
    private fun isChecked(user: ChatUser) = if (allSelected) !unselected.containsKey(user.userId) else selected.containsKey(user.userId)

    /**
     * Example: allSelected with totalCount 120 and 3 left out gives 117. With totalCount -1, 20
     * loaded rows and 2 left out gives 18. Otherwise the count is the number of ticked ids.
     */
    private fun selectedCount() = if (allSelected && totalCount != -1) totalCount - unselected.size
        else if (allSelected) users.count { !unselected.containsKey(it.userId) } else selected.size

    private fun tick(user: ChatUser) {
        selected[user.userId] = user
        selectedBroadcast[user.userId] = user
        unselected.remove(user.userId)
    }

    private fun untick(user: ChatUser) {
        selected.remove(user.userId)
        selectedBroadcast.remove(user.userId)
        // Outside all-select mode, being absent from selected is enough, so nothing is recorded.
        if (allSelected) unselected[user.userId] = user
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_recipient, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = users[position]
        holder.name.text = user.name
        holder.subName.text = user.subName
        // With a single pick the check box is hidden and a tap hands the user on.
        holder.check.visibility = if (multiSelect) View.VISIBLE else View.GONE
        holder.check.isChecked = isChecked(user)
        holder.itemView.setOnClickListener {
            if (!multiSelect) {
                listener?.onItemSelected(user)
                return@setOnClickListener
            }
            // Toggles against what the row currently shows, so the same tap works in both modes.
            if (isChecked(user)) untick(user) else tick(user)
            notifyItemChanged(position)
            listener?.onSelectedCountChanged(selectedCount())
        }
    }

    override fun getItemCount() = users.size
}
