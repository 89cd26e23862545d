/*
 * Base for the profile tabs: a ListView whose ArrayAdapter shares the items list, filled by fetch,
 * which subclasses replace with their own request. loadData fetches at once when the view exists.
 * Otherwise onViewCreated fetches if isDataLoaded is set, and only shows the kept items if it is
 * not. call runs a request on the io scheduler and delivers on the main thread only while the
 * fragment is added. Its subscriptions end with the view.
 */
package co.valmera.app.ui.shared.profile.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.network.api.ProfileApi
import co.valmera.mark.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.ui.base.BaseFragment

/**
 * A tab of a user's profile (arguments: the profile's MetaData and the Tab): a list that loads when the
 * tab is first shown. By default it lists the rows the backend gives for the tab.
 */
abstract class ProfileTabItem : BaseFragment() {

    /**
     * Read from the arguments on each access, so a fragment made without withArguments throws
     * here.
     */
    val metaData: MetaData get() = requireArguments().getParcelable(ARG_META_DATA)!!

    val tab: Tab get() = requireArguments().getParcelable(ARG_TAB)!!

    /**
     * The adapter wraps this very list and shows each element's toString. A Row therefore appears
     * as its title, or as title and subtitle on two lines.
     */
    protected val items = ArrayList<Any>()
    private var adapter: ArrayAdapter<Any>? = null
    private var emptyView: TextView? = null
    private val callDisposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = view.findViewById(R.id.tv_profile_tab_empty)
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, items)
        view.findViewById<ListView>(R.id.lv_profile_tab).apply {
            adapter = this@ProfileTabItem.adapter
            setOnItemClickListener { _, _, position, _ -> onRowClicked(position) }
        }
        if (isDataLoaded) fetch()
        else showItems(items)
    }

    /** The host calls it when the tab is first shown; before the view exists the load waits for it. */
    override fun loadData() {
        super.loadData()
        if (view != null) fetch()
    }

    protected open fun fetch() {
        call(api().rows(metaData.userId, tab.tabName.orEmpty().lowercase())) { showItems(it.data?.rows.orEmpty()) }
    }

    protected fun showItems(list: List<Any>) {
        // Without this check, a subclass passing items itself would have the list cleared before
        // the copy, leaving it empty.
        if (list !== items) {
            items.clear()
            items.addAll(list)
        }
        adapter?.notifyDataSetChanged()
        emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    protected open fun onRowClicked(position: Int) {}

    protected fun api(): ProfileApi = activityComponent.dataManager().api(ProfileApi::class.java)

    protected fun <T> call(request: Single<T>, onSuccess: (T) -> Unit) {
        callDisposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (isAdded) onSuccess(it) }, { if (isAdded) handleError(it.localizedMessage) }))
    }

    override fun onDestroyView() {
        // clear rather than dispose keeps the container usable for calls made after the view is
        // created again.
        callDisposables.clear()
        super.onDestroyView()
    }

    companion object {
        const val ARG_META_DATA = "ARG_META_DATA"
        const val ARG_TAB = "ARG_TAB"

        /** Gives the tab its profile and tab arguments (and any more). */
        fun <T : ProfileTabItem> T.withArguments(metaData: MetaData, tab: Tab, more: Bundle = Bundle()): T = apply {
            // more is filled in place and becomes the arguments, so extra keys such as
            // BatchesTabFragment's opened batch code sit beside these two.
            arguments = more.apply {
                putParcelable(ARG_META_DATA, metaData)
                putParcelable(ARG_TAB, tab)
            }
        }
    }
}
