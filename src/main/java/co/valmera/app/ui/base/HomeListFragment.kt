package co.valmera.app.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.data.model.tabs.HomeRow
import co.valmera.app.data.network.api.HomeApi
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.ui.base.BaseFragment
import shared.app.core.utils.DeeplinkNavigator

/**
 * A home page that lists what the backend gives for it (GET v1/home/lists/{listName}). It loads when first
 * shown or when its home calls loadData(), again on refreshList() and on a pull; a tap opens the row's deeplink.
 */
abstract class HomeListFragment : BaseFragment() {

    protected abstract val listName: String

    /** The page's query (the tab's), and the screen a card list is for. */
    protected open val query: String get() = ""
    protected open val screen: String get() = ""

    /** Text shown above the list, if any. */
    protected open val header: String? get() = null

    private var adapter: ArrayAdapter<HomeRow>? = null
    private var swipe: SwipeRefreshLayout? = null
    private var emptyView: TextView? = null
    private var request: Disposable? = null
    /** Set once a search was cleared: the adapter shows a filtered copy of its rows from then on. */
    private var filtered = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = view.findViewById(R.id.tv_home_list_empty)
        header?.let { view.findViewById<TextView>(R.id.tv_home_list_title).apply { text = it; visibility = View.VISIBLE } }
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, ArrayList())
        view.findViewById<ListView>(R.id.lv_home_list).apply {
            adapter = this@HomeListFragment.adapter
            setOnItemClickListener { _, _, position, _ -> onRowClicked(this@HomeListFragment.adapter!!.getItem(position)!!) }
        }
        swipe = view.findViewById<SwipeRefreshLayout>(R.id.srl_home_list).apply { setOnRefreshListener { refreshList() } }
        if (isDataLoaded) refreshList()
    }

    override fun onResume() {
        super.onResume()
        if (!isDataLoaded) loadData()
    }

    override fun loadData() {
        super.loadData()
        refreshList()
    }

    /** Loads the list again from the backend. */
    fun refreshList() {
        if (view == null) return
        swipe?.isRefreshing = true
        request?.dispose()
        request = activityComponent.dataManager().api(HomeApi::class.java).rows(listName, query, screen)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it.data.orEmpty()) }, { swipe?.isRefreshing = false; handleError(it.localizedMessage) })
    }

    private fun show(list: List<HomeRow>) {
        swipe?.isRefreshing = false
        adapter?.run {
            clear()
            addAll(list)
            if (filtered) filter.filter(null)
        }
        emptyView?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Shows every row again after a search. */
    fun clearSearch() {
        filtered = true
        adapter?.filter?.filter(null)
    }

    protected open fun onRowClicked(row: HomeRow) {
        row.deeplink?.let { DeeplinkNavigator.navigate(requireActivity(), it, null) }
    }

    override fun onDestroyView() {
        request?.dispose()
        super.onDestroyView()
    }
}
