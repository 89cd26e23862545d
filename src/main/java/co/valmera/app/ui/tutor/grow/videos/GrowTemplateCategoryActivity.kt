/*
 * Shows the video templates for one category, whose id arrives as a string extra and is parsed to
 * an Int. onCreate registers an observer on the view model's templates LiveData and starts the
 * first load. Each Resource it emits goes to handleTemplatesState, which switches between the
 * shimmer loading view, the list and the empty state. Swipe-to-refresh reloads through the same
 * view model using the stored categoryId, and tapping a template opens GrowVideoPlayActivity.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.ActivityGrowTemplateCategoryBinding
import app.ui.base.Liveble
import shared.app.core.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import app.shared.core.ui.common.utils.ViewUtils
import app.shared.core.ui.common.utils.toVisibility
import app.ui.grow.adapter.TemplateAdapter
import app.ui.grow.viewmodel.GrowTemplatesViewModel
import app.ui.date.ShareUtils
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.data.model.grow.videos.VideoTemplates
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R

class GrowTemplateCategoryActivity : BaseActivity() {
    companion object {
    }

    lateinit var viewModel: GrowTemplatesViewModel
    var adapter: TemplateAdapter? = null
    private lateinit var binding: ActivityGrowTemplateCategoryBinding
    /**
     * Set only when the type extra yields an id; while it is null, onRefreshTemplates loads
     * nothing.
     */
    var categoryId: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGrowTemplateCategoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory).get(GrowTemplatesViewModel::class.java)
        setupToolbar()
        // The extra is a string, so "12" becomes the id 12; a missing extra gives null, and the
        // screen shows a toast and closes instead of loading.
        intent.getStringExtra("PARAM_VIDEO_TEMPLATE_TYPE")?.toInt().let { id ->
            if (id != null) {
                categoryId = id
                // LiveData delivers to this observer only once the activity is started, so the
                // adapter created below in setupRecyclerView exists before the first result
                // arrives.
                observeTemplates()
                viewModel.loadTemplates(id)
            }else{
                showToast(R.string.something_went_wrong)
                finish()
            }
        }
        setupRecyclerView()

    }

    private fun setupToolbar() {
        // An explicit heading extra wins; otherwise the title comes from the raw type extra.
        binding.toolbar.title = intent.getStringExtra("PARAM_TOOLBAR_HEADING")
            ?: getScreenTitle()
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun getScreenTitle(): String {
        // Compares the unparsed type string with the ShareUtils video types; any other value, or a
        // missing one, gets the generic title. The empty state reuses this text as its title.
        return when (intent.getStringExtra("PARAM_VIDEO_TEMPLATE_TYPE")) {
            ShareUtils.VideoType.TYPE_BATCH.type -> {
                "Batch Videos"
            }

            ShareUtils.VideoType.TYPE_STORE.type -> {
                "Store Videos"

            }

            ShareUtils.VideoType.TYPE_SALE.type -> {
                "Sales Videos"

            }

            else -> {
                "Template Videos"

            }
        }
    }

    private fun setupRecyclerView() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = TemplateAdapter().apply {
            setListener(object : TemplateAdapter.OnTemplateClickListener {
                override fun onTemplateClick(videoTemplate: VideoTemplate) {
                    // A missing type extra becomes an empty string; the player keeps it as the
                    // template's category type.
                    val videoType = intent.getStringExtra("PARAM_VIDEO_TEMPLATE_TYPE") ?: ""
                    startActivity(
                        GrowVideoPlayActivity.createTemplateIntent(
                            this@GrowTemplateCategoryActivity,
                            videoTemplate,
                            "SOURCE_SCREEN_TEMPLATE",
                            videoType
                        )
                    )
                }
            })
        }
        binding.recyclerView.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener {
            onRefreshTemplates()
        }
    }

    private fun onRefreshTemplates() {
        // The spinner is switched on first, so the isRefreshing value passed below is true for a
        // user-driven reload.
        binding.swipeRefresh.setRefreshing(true)

        categoryId?.let {
            viewModel.loadTemplates(
                it,
                binding.swipeRefresh.isRefreshing
            )
        }
    }

    private fun observeTemplates() {
        viewModel.templates.observe(this) { resource ->
            handleTemplatesState(resource)
        }
    }

    private fun handleTemplatesState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                binding.recyclerView.visibility = View.GONE
                binding.loadingView.visibility = View.VISIBLE
                showLoading()
            }

            ResourceStatus.SUCCESS -> {
                binding.loadingView.visibility = View.GONE
                // A null payload or null list counts as size 0. For example, 3 templates show the
                // list, while 0 templates or no data show the empty state.
                val videoTemplates = resource.data as VideoTemplates?
                var size = videoTemplates?.videoTemplates?.size ?: 0
                if (ViewUtils.isGreaterThan(size, 0)) {
                    showErrorState(false)
                    adapter?.updateList(videoTemplates?.videoTemplates as ArrayList<VideoTemplate>)
                } else {
                    // updateList is skipped here, so the adapter keeps its previous items while
                    // the list is hidden.
                    showErrorState(true)

                }
                // The spinner is stopped both here and in ERROR, so a swipe refresh ends whichever
                // way the load finishes.
                binding.swipeRefresh.setRefreshing(false)
                hideLoading()
            }

            ResourceStatus.ERROR -> {
                showErrorState(true)
                binding.loadingView.visibility = View.GONE
                binding.swipeRefresh.setRefreshing(false)
                hideLoading()
            }

            else -> {

            }
        }

    }

    override fun getBaseViewModel(): Liveble {
        return viewModel.loadingState
    }

    private fun showErrorState(show: Boolean) {
        // The list and the empty state always get opposite visibility. The title and message are
        // written even when the empty state is being hidden.
        binding.recyclerView.visibility = (!show).toVisibility()
        binding.emptyState.root.visibility = show.toVisibility()
        binding.emptyState.title.text = getScreenTitle()
        binding.emptyState.message.text = resources.getString(R.string.tempates_api_fail)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The shimmer animates only while the activity is in the foreground, and onResume restarts
        // it.
        binding.loadingView.stopShimmer()
    }

    override fun onResume() {
        super.onResume()
        binding.loadingView.startShimmer()
    }

}
