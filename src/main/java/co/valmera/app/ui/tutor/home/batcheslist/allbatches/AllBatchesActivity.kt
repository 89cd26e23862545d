/*
 * Shows a paged, searchable list of batches, either archived ones (type 1, also the default) or
 * all batches, chosen by the PARAM_TYPE extra. The activity is the view for AllBatchesPresenter.
 * Typing in search, picking a sort, pull-to-refresh, scrolling to the end and a matching result
 * from batch details each call presenter.fetchBatches with the current query, sortKey and
 * batchType. The presenter answers through showBatches and the progress callbacks. Sorting is
 * offered only for the non-archived type, and the presenter must be injected and attached before
 * initViews issues the first fetch.
 */
package co.valmera.app.ui.tutor.home.batcheslist.allbatches

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.databinding.ActivityAllBatchesBinding
import co.valmera.app.databinding.LayoutBatchBinding
import co.valmera.app.ui.base.BaseActivity
import app.shared.core.ui.common.utils.isEqualTo
import app.shared.core.ui.common.utils.notZero
import app.shared.core.ui.common.utils.toVisibility
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.home.batches.AllBatchesPresenter
import co.valmera.app.ui.tutor.home.batches.AllBatchesView
import co.valmera.app.ui.tutor.home.batches.adapters.BatchesAdapter
import co.valmera.app.utils.events.BatchesScreenClosedEvent
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject as a
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class AllBatchesActivity : BaseActivity(), AllBatchesView {

    lateinit var binding: ActivityAllBatchesBinding

    @Inject
    lateinit var presenter: AllBatchesPresenter<AllBatchesView>

    private lateinit var layoutBatch: LayoutBatchBinding
    /**
     * Holds the debounced search subscription so onDestroy can dispose it.
     */
    var searchDisposable: Disposable? = null

    private var searchSubject: a<String>? = null
    /**
     * Type 1 means archived. It is set from the intent in initViews and read by every fetch, the
     * toolbar title and the empty-state texts.
     */
    private var batchType: Int = 1
    /**
     * Stays empty for archived batches; otherwise it is "createdAt" or "batchName" and goes with
     * every fetch.
     */
    private var sortKey: String = ""
    private var adapter: BatchesAdapter? = null
    /**
     * Stays null for the archived type, so the sortLayout click listener then does nothing.
     */
    private var sortMenu: PopupMenu? = null

    companion object {
        const val PARAM_TYPE = "PARAM_TYPE"
        /**
         * Callers pass 1 for the archived list; any other value gives the all-batches list.
         */
        fun createIntent(context: Context, type: Int): Intent {
            return Intent(context, AllBatchesActivity::class.java).apply {
                putExtra(PARAM_TYPE, type)
            }
        }
    }

    /**
     * setupPresenter must run before initViews, because initViews calls presenter.fetchBatches and
     * the lateinit presenter exists only after injection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAllBatchesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        layoutBatch = binding.layoutBatch
        setupPresenter()
        initViews()
    }

    /**
     * Disposing the search stream before detaching means a pending debounced query cannot reach
     * fetchBatches after the presenter is detached.
     */
    override fun onDestroy() {
        searchDisposable?.dispose()
        searchDisposable = null
        presenter.onDetach()
        super.onDestroy()
    }

    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }

    fun setupPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    fun setupSearch() {
        val searchPlate = layoutBatch.searchView.findViewById<View>(R.id.search_plate)
        searchPlate.setBackgroundColor(resources.getColor(R.color.white))

        searchSubject = a.create<String>()
        // Only text that stays unchanged for 750 ms is searched. For example, typing "ab" and then
        // "abc" within 750 ms triggers a single fetch, for "abc".
        searchDisposable = searchSubject?.debounce(
            750,
            TimeUnit.MILLISECONDS
        )?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
                Consumer<String> {
                    // A search fetches this screen's type with the current sort.
                    presenter.fetchBatches(
                        true,
                        it,
                        sortKey,
                        batchType
                    )
                },
                Consumer<Throwable> { it.printStackTrace() })


        layoutBatch.searchView.setOnSearchClickListener {
            layoutBatch.titleView.visibility = View.GONE
        }

        // Returning false keeps SearchView's default close behaviour after the title is shown
        // again.
        layoutBatch.searchView.setOnCloseListener {
            layoutBatch.titleView.visibility = View.VISIBLE
            false
        }

        layoutBatch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to SearchView; searching happens only through text
            // changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                searchSubject?.onNext(newText)
                return true
            }
        })

        layoutBatch.searchContainer.setOnClickListener {
            onSearchClicked()
        }
    }

    /**
     * Expands the search view only when it is collapsed, hiding the title to make room.
     */
    fun onSearchClicked() {
        if (!layoutBatch.searchView.isIconified)
            return
        else {
            layoutBatch.titleView.visibility = View.GONE
            layoutBatch.searchView.setIconified(false)
        }
    }

    fun setupSortMenu() {

        sortMenu = PopupMenu(this, layoutBatch.sortLayout)
        val inflater = sortMenu?.menuInflater
        inflater?.inflate(R.menu.menu_batches_sort, sortMenu?.menu)

        // Both options update the label every time but refetch only when the key actually changes.
        // Picking "batch name" twice therefore loads once.
        sortMenu?.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.sort_option_batch_name -> {
                    layoutBatch.tvSortBy.setText(R.string.sort_by_batch_name)
                    if (sortKey != "batchName") {
                        sortKey = "batchName"
                        presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortKey, batchType)
                    }
                    true
                }

                R.id.sort_option_recently_added -> {
                    layoutBatch.tvSortBy.setText(R.string.sort_by_recently_added)
                    if (sortKey != "createdAt") {
                        sortKey = "createdAt"
                        presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortKey, batchType)
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * A batch opened from this list returns here because it was started with request code 1011.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result carrying both request code 1011 (the code used when opening batch details)
        // and result code 12322 triggers a reload, of this screen's type with the current sort.
        if (requestCode == 1011 && resultCode == 12322)
            presenter.fetchBatches(true, "", sortKey, batchType)
    }

    override fun showProgress() {
        showLoading()
        binding.swipeRefreshLayout.isRefreshing = true
    }

    override fun hideProgress() {
        hideLoading()
        binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun isNotRefreshing(): Boolean {
        return !binding.swipeRefreshLayout.isRefreshing
    }

    /**
     * isRefresh is passed through to the adapter, so a refresh and a next page are handled by the
     * adapter's updateBatches.
     */
    override fun showBatches(totalBatches: BatchesListingModel.TotalBatchesNew, isRefresh: Boolean) {
        this.adapter?.updateBatches(totalBatches.batchList, isRefresh)
        // The count shown depends on the type: the archived count for type 1, otherwise the total
        // count.
        updateArchivedCount((if (batchType == 1) totalBatches.archivedBatchesCount else totalBatches.totalBatchesCount)!!)
        // The items layout is hidden whenever the adapter holds no batches after the update.
        layoutBatch.itemsLayout.visibility = (!(adapter?.itemCount).isEqualTo(0)).toVisibility()
        adapter?.let {
            it.itemCount
            layoutBatch.listContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Visibility follows notZero, and the plural text is set only when the count is not -1, so -1
     * leaves the previous text in place.
     */
    fun updateArchivedCount(count: Int) {
        layoutBatch.tvArchivedCount.visibility = count.notZero().toVisibility()
        if (count != -1) {
            layoutBatch.tvArchivedCount.text =
                resources.getQuantityString(R.plurals.x_archived_batch, count, count)
        }

    }

    /**
     * Sends BatchesScreenClosedEvent before finishing. The toolbar's home button also routes here,
     * so both exits send it.
     */
    override fun onBackPressed() {
        (application as ValmeraApplication).eventBus.send(BatchesScreenClosedEvent())
        finish()
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        // Type 1 shows the archived title; any other type shows all batches.
        binding.toolbar.title = getString(if (batchType == 1) R.string.archived_batches else R.string.all_batches)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun initViews() {
        // batchType is read first because setupToolbar and the sort setup below depend on it.
        batchType = intent.getIntExtra(PARAM_TYPE, 1)
        setupToolbar()
        setupSearch()
        val isArchived = batchType == 1
        layoutBatch.sortLayout.visibility = (!isArchived).toVisibility()

        if (isArchived) {
            sortKey = ""
        } else {
            // sortKey is set to "createdAt" just above, so this branch sets the recently-added
            // label.
            sortKey = "createdAt"
            setupSortMenu()
            if (sortKey == "batchName")
                layoutBatch.tvSortBy.setText(R.string.sort_by_batch_name)
            else
                layoutBatch.tvSortBy.setText(R.string.sort_by_recently_added)
        }
        layoutBatch.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Opening details with request code 1011 is what lets onActivityResult recognise the
        // return and reload.
        adapter = BatchesAdapter(ArrayList(), object : BatchesAdapter.OnBatchClickListener {
            override fun onBatchClicked(batch: BatchesListingModel.BatchNew) {
                startActivityForResult(
                    Intent(this@AllBatchesActivity, BatchDetailsActivity::class.java).apply {
                        putExtra(BatchDetailsActivity.PARAM_BATCH_CODE, batch.batchCode)
                    },
                    1011
                )
            }

        })
        layoutBatch.recyclerView.adapter = adapter

        // The first load is a refresh with an empty query.
        presenter.fetchBatches(true, "", sortKey, batchType)

        layoutBatch.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (layoutManager!!.findLastVisibleItemPosition() + 1 == recyclerView.adapter!!.itemCount && !presenter.isLoading()) {
                    if (presenter.hasMoreData()) {
                        presenter.fetchBatches(
                            false,
                            layoutBatch.searchView.query.toString(),
                            sortKey,
                            batchType
                        )
                    }
                }
            }
        })

        binding.swipeRefreshLayout.setOnRefreshListener {
            // The swipe layout sets isRefreshing before calling this listener, so the guard
            // returns only when no refresh is actually showing.
            if (isNotRefreshing())
                return@setOnRefreshListener
            // A pull-to-refresh resets the non-archived sort to "recently added" but keeps the
            // search text.
            if (batchType != 1) {
                layoutBatch.tvSortBy.setText(R.string.sort_by_recently_added)
                sortKey = "createdAt"
            }
            // A collapsed search view that still holds a query is expanded again, so the text
            // being searched stays visible.
            if (!TextUtils.isEmpty(layoutBatch.searchView.query))
                if (layoutBatch.searchView.isIconified
                ) {
                    layoutBatch.titleView.visibility = View.GONE
                    layoutBatch.searchView.setIconified(false)
                }
            presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortKey, batchType)
        }

        layoutBatch.sortLayout.setOnClickListener { sortMenu?.show() }
        layoutBatch.searchContainer.setOnClickListener {
            onSearchClicked()
        }
        // Archived lists use their own empty message and hide the subtitle.
        if (batchType == 1) {
            layoutBatch.tvNoBatches.setText(getString(R.string.no_archived_batches))
            layoutBatch.noBatchesSubtitle.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through onBackPressed so the close event is still sent.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
