/*
 * For each non-empty option list, builds a heading and one check box per option inside
 * ll_recipient_filters, and pairs each box in boxes with an action that writes its state into its
 * map. The maps are the caller's own objects, so nothing in them changes until Apply runs every
 * pair's action. Closing the sheet any other way leaves the maps as they were.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.data.model.chatV2.filters.AppDownloads
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.mark.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The recipient filters: a check box per user type, batch, course and app-download option, ticked when
 * its id is in the matching map. Apply puts the ticked options into the maps and hands the lists and
 * maps to the picker screen, which fetches the recipients again.
 */
class FilterBottomSheet(
    private val recipientTypes: ArrayList<UserType>,
    private val batchTypes: ArrayList<UserType>,
    private val courseTypes: ArrayList<UserType>,
    private val appDownloads: AppDownloads?,
    private val recipientsMap: HashMap<Int, UserType>,
    private val batchesMap: HashMap<Int, UserType>,
    private val coursesMap: HashMap<Int, UserType>,
    private val appDownloadsMap: HashMap<Int, UserType>,
) : BottomSheetDialogFragment() {

    /**
     * Recomputed on each read. A missing appDownloads gives an empty list, so that section is
     * skipped.
     */
    private val appDownloadTypes get() = appDownloads?.appDownloadsList ?: ArrayList()
    private val boxes = ArrayList<Pair<CheckBox, () -> Unit>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_recipient_filters, container, false)
        val list = view.findViewById<LinearLayout>(R.id.ll_recipient_filters)
        // onCreateView can run again when the view is rebuilt, so pairs bound to the old boxes are
        // dropped first.
        boxes.clear()
        addSection(list, R.string.filter_user_types, recipientTypes, recipientsMap)
        addSection(list, R.string.filter_batches, batchTypes, batchesMap)
        addSection(list, R.string.filter_courses, courseTypes, coursesMap)
        addSection(list, R.string.filter_app_downloads, appDownloadTypes, appDownloadsMap)
        view.findViewById<View>(R.id.btn_recipient_filters_apply).setOnClickListener { apply() }
        return view
    }

    private fun addSection(list: LinearLayout, title: Int, options: ArrayList<UserType>, picked: HashMap<Int, UserType>) {
        // An empty list adds neither a heading nor boxes.
        if (options.isEmpty()) return
        list.addView(TextView(requireContext()).apply { setText(title) })
        options.forEach { option ->
            val box = CheckBox(requireContext()).apply { text = option.name; isChecked = picked.containsKey(option.id) }
            list.addView(box)
            // The action reads the box when Apply runs. Example: option id 7 ticked before the
            // sheet opened and unticked now loses key 7 from its map; ticked, it is stored under
            // 7.
            boxes.add(box to { if (box.isChecked) picked[option.id] = option else picked.remove(option.id) })
        }
    }

    private fun apply() {
        boxes.forEach { it.second() }
        (activity as? SelectRecipientActivity)?.applyFilters(recipientTypes, batchTypes, courseTypes, appDownloadTypes,
            recipientsMap, batchesMap, coursesMap, appDownloadsMap)
        dismiss()
    }
}
