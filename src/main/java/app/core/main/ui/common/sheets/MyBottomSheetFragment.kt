package app.core.main.ui.common.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.mark.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet listing options (icon and label). Picking one dismisses the sheet and tells the
 * [listener], with the tag the sheet was shown under; with [showTitle] that tag is also shown as the heading.
 * A sheet the system recreates (after a rotation or a restored process) has no listener or options and closes;
 * its screen shows a new one when asked.
 */
class MyBottomSheetFragment(
    private val manager: FragmentManager? = null,
    private val listener: BottomSheetListener? = null,
    private val showTitle: Boolean = false
) : BottomSheetDialogFragment() {

    private var items: List<MyBottomSheetDTO> = emptyList()
    private var optionsView: LinearLayout? = null

    /** Shows the sheet with these options under [tag]. */
    fun showSheet(items: ArrayList<MyBottomSheetDTO>, tag: String) {
        setItems(items)
        if (!isAdded) manager?.let { show(it, tag) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) dismissAllowingStateLoss()
    }

    fun setItems(items: ArrayList<MyBottomSheetDTO>) {
        this.items = ArrayList(items)
        optionsView?.let { bindItems(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_options, container, false)
        view.findViewById<TextView>(R.id.tv_sheet_title).apply {
            text = this@MyBottomSheetFragment.tag
            visibility = if (showTitle) View.VISIBLE else View.GONE
        }
        optionsView = view.findViewById<LinearLayout>(R.id.ll_sheet_options).also { bindItems(it) }
        return view
    }

    override fun onDestroyView() {
        optionsView = null
        super.onDestroyView()
    }

    private fun bindItems(list: LinearLayout) {
        list.removeAllViews()
        for (item in items) {
            val row = layoutInflater.inflate(R.layout.item_sheet_option, list, false)
            row.findViewById<ImageView>(R.id.iv_sheet_option_icon).setImageResource(item.iconRes)
            row.findViewById<TextView>(R.id.tv_sheet_option_title).text = item.title
            row.setOnClickListener {
                val shownTag = tag
                dismiss()
                listener?.onBottomSheetItemClicked(item, shownTag)
            }
            list.addView(row)
        }
    }
}
