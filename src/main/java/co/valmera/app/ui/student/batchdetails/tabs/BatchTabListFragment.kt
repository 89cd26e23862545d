package co.valmera.app.ui.student.batchdetails.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.network.api.BatchApi
import co.valmera.mark.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.ui.base.BaseFragment

/**
 * A batch tab that lists what the backend answers for it, one line a row, with pull to refresh. The
 * list loads when the page is first shown (resumed, or [loadData] from a pager host); a refresh loads it again.
 */
abstract class BatchTabListFragment<T> : BaseFragment() {

    protected val items = ArrayList<T>()
    private val disposables = CompositeDisposable()
    private var loading = false

    protected abstract fun request(api: BatchApi): Single<DataResponse<ArrayList<T>>>

    protected abstract fun rowText(item: T): String

    /** A tap on a row; nothing by default. */
    protected open fun onItemClicked(item: T) {
    }

    /** The pull-to-refresh gesture; it reloads the list by default. */
    protected open fun onPulledToRefresh() {
        refresh()
    }

    /** The list was (re)loaded. */
    protected open fun onListLoaded() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_batch_tab_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SwipeRefreshLayout>(R.id.srl_tab_list).setOnRefreshListener { onPulledToRefresh() }
        if (isDataLoaded()) {
            showItems()
            onListLoaded()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isDataLoaded()) loadData()
    }

    override fun isLoading() = loading

    override fun loadData() {
        super.loadData()
        loading = true
        disposables.add(request(getActivityComponent().dataManager().api(BatchApi::class.java))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                loading = false
                view?.findViewById<SwipeRefreshLayout>(R.id.srl_tab_list)?.isRefreshing = false
            }
            .subscribe({
                items.clear()
                items.addAll(it.data.orEmpty())
                showItems()
                onListLoaded()
            }, { handleError(it.localizedMessage) }))
    }

    /** Shows the header line above the rows (hidden when empty). */
    protected fun setHeader(text: String?) {
        view?.findViewById<TextView>(R.id.tv_tab_header)?.apply {
            this.text = text
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    protected fun showItems() {
        val root = view ?: return
        val list = root.findViewById<LinearLayout>(R.id.ll_tab_items)
        list.removeAllViews()
        items.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_batch_tab_row, list, false) as TextView
            row.text = rowText(item)
            row.setOnClickListener { onItemClicked(item) }
            list.addView(row)
        }
        root.findViewById<View>(R.id.tv_tab_empty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
