/*
 * Shows the Selectable items from its arguments as a radio group and keeps track of the one the
 * user checks. Each radio button's view id is its list index plus one, so id n maps back to
 * items[n - 1]. Both setSelectedItem and the checked-change listener rely on that mapping. A
 * selection may be set before the view exists; onViewCreated then applies it, or picks the first
 * item when preselect_first is on and nothing was set. Build it through newInstance so that
 * requireArguments finds a bundle.
 */
package co.valmera.app.ui.common.utils.singleitemselector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import co.valmera.app.ui.base.Selectable
import co.valmera.mark.R
import shared.app.core.ui.base.BaseFragment

/**
 * A list to pick one item from (e.g. the subject of a test), with a Done button ([showDone]) that calls
 * the screen back; [preselectFirst] picks the first item to begin with.
 */
class SelectSingleItemFragment : BaseFragment() {

    /**
     * Filled only in onViewCreated, so it stays empty until the view is created.
     */
    private var items: List<Selectable> = emptyList()
    /**
     * Can be set before the view exists; it is applied to the radio group once the group is built.
     */
    private var selected: Selectable? = null
    private var onDone: (() -> Unit)? = null
    /**
     * Null until onViewCreated stores the group, so an earlier setSelectedItem only records the
     * item.
     */
    private var group: RadioGroup? = null

    fun setOnDoneClickListener(listener: () -> Unit) {
        onDone = listener
    }

    fun getSelectedItem(): Selectable? = selected

    fun setSelectedItem(item: Selectable) {
        // Matches by itemId, not by identity; with no match indexOfFirst gives -1 and check(0)
        // finds no button, so nothing is checked.
        selected = item
        group?.check(items.indexOfFirst { it.itemId == item.itemId } + 1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_single_item, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        items = args.getParcelableArrayList<Selectable>(ARG_ITEMS).orEmpty()
        // A selection made earlier through setSelectedItem wins over preselect_first; an empty
        // list leaves it null.
        if (selected == null && args.getBoolean(ARG_PRESELECT_FIRST)) selected = items.firstOrNull()
        val group = view.findViewById<RadioGroup>(R.id.rg_single_items)
        // Ids start at 1, so three items get ids 1, 2 and 3.
        items.forEachIndexed { index, item ->
            group.addView(RadioButton(requireContext()).apply { id = index + 1; text = item.itemName })
        }
        this.group = group
        // Runs after the group is stored so that the check reaches the view, and before the
        // listener is set.
        selected?.let { setSelectedItem(it) }
        // An id outside 1..size, such as -1 when the group is cleared, makes getOrNull return
        // null.
        group.setOnCheckedChangeListener { _, id -> selected = items.getOrNull(id - 1) }
        view.findViewById<Button>(R.id.btn_single_item_done).apply {
            // The Done button shows only when show_done was true in newInstance.
            visibility = if (args.getBoolean(ARG_SHOW_DONE)) View.VISIBLE else View.GONE
            setOnClickListener { onDone?.invoke() }
        }
    }

    companion object {
        const val TAG = "SelectSingleItemFragment"
        private const val ARG_ITEMS = "items"
        private const val ARG_PRESELECT_FIRST = "preselect_first"
        private const val ARG_SHOW_DONE = "show_done"

        fun newInstance(items: ArrayList<out Selectable>, preselectFirst: Boolean, showDone: Boolean) =
            SelectSingleItemFragment().apply {
                arguments = Bundle().apply {
                    // Copies the items into an ArrayList<Selectable>, which the bundle call needs
                    // given the covariant parameter.
                    putParcelableArrayList(ARG_ITEMS, ArrayList<Selectable>(items))
                    putBoolean(ARG_PRESELECT_FIRST, preselectFirst)
                    putBoolean(ARG_SHOW_DONE, showDone)
                }
            }
    }
}
