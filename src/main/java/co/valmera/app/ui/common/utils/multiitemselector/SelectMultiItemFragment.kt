/*
 * The host must create the fragment through newInstance, because onCreateView reads the items,
 * mode, Done text and Done visibility from the arguments. The adapter exists only once
 * onCreateView has run. A selection listener set before that is dropped, so onReady, fired from
 * onViewCreated, is the point to set it. After onCreateView, items is the same list the adapter
 * shows, which is what lets addItem work.
 */
package co.valmera.app.ui.common.utils.multiitemselector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.base.NameId
import co.valmera.mark.R

/**
 * A list of items to tick (see [SelectMultiItemAdapter]) with an optional Done button. It tells its host
 * when its list is ready for a selection listener, and when Done is pressed.
 */
class SelectMultiItemFragment : Fragment() {

    /**
     * Replaced in onCreateView by the list from the arguments, so an item added before the view
     * exists is lost.
     */
    private var items = ArrayList<NameId>()
    private var adapter: SelectMultiItemAdapter? = null
    /**
     * Set before the view is created, so that onViewCreated can invoke it.
     */
    private var onReady: (() -> Unit)? = null
    private var onDone: (() -> Unit)? = null

    fun setOnReadyListener(listener: () -> Unit) {
        onReady = listener
    }

    fun setOnDoneClickListener(listener: () -> Unit) {
        onDone = listener
    }

    /**
     * Does nothing while adapter is null, that is, before onCreateView.
     */
    fun setSelectionListener(listener: SelectMultiItemAdapter.SelectionListener) {
        adapter?.listener = listener
    }

    /** Appends an item to the list. */
    fun addItem(item: NameId) {
        items.add(item)
        // The new item's position is size - 1, because it was appended to the list the adapter
        // shares.
        adapter?.notifyItemInserted(items.size - 1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        items = args.getParcelableArrayList(ARG_ITEMS) ?: ArrayList()
        val view = inflater.inflate(R.layout.fragment_select_multi_item, container, false)
        // items is passed by reference, so later additions reach the adapter without rebuilding
        // it.
        adapter = SelectMultiItemAdapter(items, args.getBoolean(ARG_MULTI_SELECT))
        view.findViewById<RecyclerView>(R.id.rv_select_items).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@SelectMultiItemFragment.adapter
        }
        view.findViewById<Button>(R.id.btn_select_done).apply {
            text = args.getString(ARG_DONE_TEXT)
            visibility = if (args.getBoolean(ARG_SHOW_DONE)) View.VISIBLE else View.GONE
            // onDone is read at click time, so a listener set after the view exists still works.
            setOnClickListener { onDone?.invoke() }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // By now the adapter exists, so the host can call setSelectionListener from this callback.
        onReady?.invoke()
    }

    companion object {
        const val TAG = "SelectMultiItemFragment"
        private const val ARG_ITEMS = "items"
        private const val ARG_MULTI_SELECT = "multi_select"
        private const val ARG_DONE_TEXT = "done_text"
        private const val ARG_SHOW_DONE = "show_done"

        fun newInstance(items: ArrayList<NameId>, multiSelect: Boolean, doneText: String, showDone: Boolean) =
            SelectMultiItemFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_ITEMS, items)
                    putBoolean(ARG_MULTI_SELECT, multiSelect)
                    putString(ARG_DONE_TEXT, doneText)
                    putBoolean(ARG_SHOW_DONE, showDone)
                }
            }
    }
}
