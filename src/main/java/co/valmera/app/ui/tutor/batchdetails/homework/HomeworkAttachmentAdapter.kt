/*
 * Binds the tutor's remark attachments into AttachmentsAdapter's row holder, reusing its layout
 * and its icon mapping. The icon comes from the extension that the presenter reads from the file's
 * path. A remove tap is only reported to the listener set through setOnRemoveListener. The adapter
 * never drops the row itself, so the listener's owner must change the list and notify it.
 */
package co.valmera.app.ui.tutor.batchdetails.homework

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.date.FileUtils
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.tutor.batchdetails.homework.detail.AttachmentsAdapter
import co.valmera.mark.R
import main.core.app.ui.tutor.batch.homework.student.StudentHwPresenter
import main.core.app.ui.tutor.batch.homework.student.StudentHwView
import java.io.File

/**
 * The tutor's remark files of one kind (photos, documents or voice notes): kind and name per row, a tap
 * opens the file; unless read-only, a removable row's button hands the file to the remove listener.
 */
class HomeworkAttachmentAdapter(
    private val context: Context,
    private val items: ArrayList<Attachment>,
    private val presenter: StudentHwPresenter<StudentHwView>,
    private val isReadOnly: Boolean,
    private val isRemovable: Boolean
) : RecyclerView.Adapter<AttachmentsAdapter.Holder>() {

    /**
     * Null until a listener is set; remove taps before that do nothing.
     */
    private var onRemove: ((Attachment?) -> Unit)? = null

    fun setOnRemoveListener(listener: (Attachment?) -> Unit) {
        onRemove = listener
    }

    fun updateItem(position: Int, attachment: Attachment) {
        // The position must be within items, or the assignment throws.
        items[position] = attachment
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AttachmentsAdapter.Holder(LayoutInflater.from(context).inflate(R.layout.item_homework_attachment, parent, false))

    override fun onBindViewHolder(holder: AttachmentsAdapter.Holder, position: Int) {
        val attachment = items[position]
        // The local path is preferred over the url, so a file that exists only on the device still
        // shows a name and icon.
        val path = attachment.localPath ?: attachment.url
        // Without a file name, the last segment of the path or url is shown.
        holder.name.text = attachment.fileName ?: File(path).name
        holder.icon.setImageResource(AttachmentsAdapter.kindIcon(presenter.getFileExtension(path)))
        // The remove button shows only when the row is removable and the list is not read-only.
        holder.remove.visibility = if (isRemovable && !isReadOnly) View.VISIBLE else View.GONE
        holder.remove.setOnClickListener { onRemove?.invoke(attachment) }
        holder.itemView.setOnClickListener {
            val local = attachment.localPath?.let(::File)
            // A tap opens the local file if it exists, otherwise the url if it is not blank, and
            // otherwise does nothing.
            if (local != null && local.exists()) FileUtils.openFile(context, local)
            else if (attachment.url.isNotBlank()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(attachment.url)))
        }
    }
}
