package co.valmera.app.ui.tutor.batchdetails.homework.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.date.FileUtils
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.mark.R
import shared.app.core.utils.AnalyticsTracker
import java.io.File

/**
 * An assignment's files (questions, remarks or answers): each row shows the file's kind and name, and a
 * tap opens it. Folded, only the first two rows show; editable, each row has a remove button that
 * hands the file to the listener and then drops it from the list.
 */
class AttachmentsAdapter(
    private val context: Context,
    private val items: ArrayList<Attachment>,
    private val batchId: String,
    var listener: AttachmentListener?
) : RecyclerView.Adapter<AttachmentsAdapter.Holder>() {

    interface AttachmentListener {
        fun onAttachmentRemoved(attachment: Attachment)
    }

    private var expanded = false
    private var editable = false
    private var homeworkId: String? = null
    private var studentHwId: String? = null

    /** The assignment (and the student's submission, for a tutor) the files belong to. */
    fun setAssignmentInfo(homeworkId: String?, studentHwId: String?) {
        this.homeworkId = homeworkId
        this.studentHwId = studentHwId
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        notifyDataSetChanged()
    }

    /** An editable list shows every row, with its remove button. */
    fun setEditable(editable: Boolean) {
        this.editable = editable
        if (editable) expanded = true
        notifyDataSetChanged()
    }

    fun getItems(): ArrayList<Attachment> = items

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItems(attachments: ArrayList<Attachment>) {
        items.addAll(attachments)
        notifyDataSetChanged()
    }

    fun updateItem(position: Int, attachment: Attachment) {
        items[position] = attachment
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_homework_attachment, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val attachment = items[position]
        val shown = expanded || position < 2
        holder.itemView.visibility = if (shown) View.VISIBLE else View.GONE
        holder.itemView.layoutParams.height = if (shown) ViewGroup.LayoutParams.WRAP_CONTENT else 0
        holder.name.text = attachment.fileName ?: File(attachment.localPath.orEmpty()).name
        holder.icon.setImageResource(kindIcon(File(attachment.fileName ?: attachment.localPath.orEmpty()).extension))
        holder.remove.visibility = if (editable) View.VISIBLE else View.GONE
        holder.remove.setOnClickListener {
            val index = items.indexOf(attachment)
            if (index < 0) return@setOnClickListener
            listener?.onAttachmentRemoved(attachment)
            items.removeAt(index)
            notifyItemRemoved(index)
        }
        holder.itemView.setOnClickListener { open(attachment) }
    }

    private fun open(attachment: Attachment) {
        AnalyticsTracker.logEvent(context, "Assignment attachment opened",
            mapOf("batchId" to batchId, "assignmentId" to homeworkId, "studentAssignmentId" to studentHwId))
        val local = attachment.localPath?.let(::File)
        if (local != null && local.exists()) FileUtils.openFile(context, local)
        else if (attachment.url.isNotBlank()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(attachment.url)))
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.iv_attachment_icon)
        val name: TextView = view.findViewById(R.id.tv_attachment_name)
        val remove: ImageView = view.findViewById(R.id.iv_attachment_remove)
    }

    companion object {
        /** The row icon of a file of this type (MIME type or extension). */
        fun kindIcon(type: String?): Int = when {
            FileUtils.isImage(type) -> R.drawable.ic_attachment_image
            FileUtils.isAudio(type) -> R.drawable.ic_attachment_audio
            else -> R.drawable.ic_attachment_doc
        }
    }
}
