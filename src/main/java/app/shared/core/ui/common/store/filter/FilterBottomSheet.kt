package app.shared.core.ui.common.store.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.mark.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.slider.RangeSlider

/**
 * A bottom sheet showing a listing's filters: a slider for each range filter and a check box for each option of
 * the others, set from the current choice. Apply writes the new choice into the filters, hands them to the
 * [FilterSelectionListener] and closes the sheet; closing it otherwise leaves the choice as it was.
 */
class FilterBottomSheet : BottomSheetDialogFragment() {

    /** Gets the filters with the choice the user applied. */
    interface FilterSelectionListener {
        fun onFiltersSelected(filters: ArrayList<FilterItem>)
    }

    private var listener: FilterSelectionListener? = null
    private var filters = ArrayList<FilterItem>()

    fun setFilterSelectionListener(listener: FilterSelectionListener) {
        this.listener = listener
    }

    fun setFilters(filters: ArrayList<FilterItem>) {
        this.filters = ArrayList(filters)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_filters, container, false)
        val list = view.findViewById<LinearLayout>(R.id.ll_filter_list)
        val appliers = filters.map { addFilter(list, it) }
        view.findViewById<View>(R.id.btn_filter_apply).setOnClickListener {
            appliers.forEach { it() }
            listener?.onFiltersSelected(filters)
            dismiss()
        }
        return view
    }

    /** Adds the views of one filter to [list]; the returned function writes their state into [item]. */
    private fun addFilter(list: LinearLayout, item: FilterItem): () -> Unit {
        val context = list.context
        list.addView(TextView(context).apply {
            text = item.title
            textSize = 16f
            setPadding(0, 24, 0, 8)
        })
        if (item.type.equals("range", true)) {
            if (item.maxValue <= item.minValue) return {}
            val slider = RangeSlider(context).apply {
                valueFrom = item.minValue.toFloat()
                valueTo = item.maxValue.toFloat()
                values = if (item.selectedMax == 0) listOf(valueFrom, valueTo)
                else listOf(item.selectedMin.toFloat(), item.selectedMax.toFloat())
            }
            list.addView(slider)
            return {
                item.selectedMin = slider.values[0].toInt()
                item.selectedMax = slider.values[1].toInt()
            }
        }
        val boxes = item.options.orEmpty().map { option ->
            CheckBox(context).apply {
                text = option.name
                tag = option.value
                isChecked = item.selectedValues.containsKey(option.value)
                list.addView(this)
            }
        }
        return {
            item.selectedValues.clear()
            boxes.filter { it.isChecked }.forEach { item.selectedValues[it.tag as String] = true }
        }
    }
}
