/*
 * Shows a profile section's rows and writes edits back into the shared subSections list, reporting
 * each change to the ProfileView. A text row edits its value in place. A file row shows the last
 * segment of its path, with pick and clear buttons when the row is editable. Text set while
 * binding is told apart from typing by the holder's binding flag, so only the user's input updates
 * the model.
 */
package lib.app.core.ui.common.profile

import android.app.Activity
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.date.AppConstants
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.ui.shared.profile.ProfileView
import droidninja.filepicker.FilePickerBuilder

/**
 * The rows of a profile section: a text field per value (editable when the row is), or for a "FILE" row
 * its file, which a tap opens, with buttons to pick another (request code = the row's position) or clear it.
 */
class SubSectionAdapter(
    private val subSections: ArrayList<InfoItemModel>,
    private val activity: Activity,
    private val view: ProfileView,
) : RecyclerView.Adapter<SubSectionAdapter.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_sub_section_name)
        val value: EditText = itemView.findViewById(R.id.et_sub_section_value)
        val file: TextView = itemView.findViewById(R.id.tv_sub_section_file)
        val pick: View = itemView.findViewById(R.id.btn_sub_section_pick)
        val clear: View = itemView.findViewById(R.id.btn_sub_section_clear)
        /**
         * True while onBindViewHolder sets the text, so the watcher can tell setText from typing.
         */
        var binding = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(activity).inflate(R.layout.item_sub_section, parent, false))
        // Added once per holder when it is created, not on each bind, so recycled holders do not
        // pile up watchers; the watcher finds its row through adapterPosition when the text
        // changes.
        holder.value.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val position = holder.adapterPosition
                // Ignores text set during bind and changes on a holder that is no longer in the
                // adapter.
                if (holder.binding || position == RecyclerView.NO_POSITION) return
                val item = subSections[position]
                // Changes the same InfoItemModel that sits in the caller's list, then reports it
                // with false as the third argument.
                item.value = s.toString()
                view.onSubSectionUpdated(position, item, false)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = subSections[position]
        // Editable only when isValueEditable equals YesNo.YES; any other value, null included,
        // makes the row read-only.
        val editable = item.isValueEditable == AppConstants.YesNo.YES.value
        val isFile = item.type == TYPE_FILE
        holder.name.text = item.subSectionName
        holder.value.visibility = if (isFile) View.GONE else View.VISIBLE
        holder.file.visibility = if (isFile) View.VISIBLE else View.GONE
        holder.pick.visibility = if (isFile && editable) View.VISIBLE else View.GONE
        // Clear appears only for an editable file row whose value is not empty.
        holder.clear.visibility = if (isFile && editable && !item.value.isNullOrEmpty()) View.VISIBLE else View.GONE
        // Wraps setText so the watcher ignores it; without the flag, every bind would report an
        // update.
        holder.binding = true
        holder.value.setText(item.value)
        holder.binding = false
        // A read-only row still shows its value but cannot be edited.
        holder.value.isEnabled = editable
        // The keyboard follows the row type; any type without a match, FILE included, gets plain
        // text.
        holder.value.inputType = when (item.type) {
            AppConstants.FieldType.EMAIL.value -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            AppConstants.FieldType.MOBILE.value -> InputType.TYPE_CLASS_PHONE
            AppConstants.FieldType.PERCENT.value -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            AppConstants.FieldType.URL_LINK.value -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            else -> InputType.TYPE_CLASS_TEXT
        }
        // Shows the part after the last '/', so "/docs/cv.pdf" shows "cv.pdf"; a null value, an
        // empty one or one ending in '/' shows no_file_added.
        holder.file.text = item.value?.substringAfterLast('/')?.ifEmpty { null } ?: activity.getString(R.string.no_file_added)
        holder.file.setOnClickListener { view.onFileClicked(item) }
        // The position is read at tap time, so it matches the row even after items have moved; at
        // most one file can be picked.
        holder.pick.setOnClickListener { FilePickerBuilder.instance.setMaxCount(1).pickFile(activity, holder.adapterPosition) }
        // Like pick, it passes the position read at tap time, and the view does the clearing.
        holder.clear.setOnClickListener { view.clearSubSectionValue(holder.adapterPosition) }
    }

    override fun getItemCount() = subSections.size

    companion object {
        const val TYPE_FILE = "FILE"
    }
}
