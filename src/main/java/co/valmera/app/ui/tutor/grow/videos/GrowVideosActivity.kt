/*
 * Hosts a tabbed ViewPager2 whose tabs come from the view model, with titles and analytics defined
 * for positions 0 and 1 and linked through a TabLayoutMediator. onCreate sets up the view model,
 * dependencies, toolbar, pager and tabs in that order, then asks the view model to load videos. A
 * PARAM_SCREEN_POSITION extra picks the starting page. An intent delivered later through
 * onNewIntent can jump to the second page and refresh the videos.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import shared.app.core.utils.AnalyticsTracker as AnalyticsHelper
import app.databinding.ActivityGrowVideosBinding
import app.ui.base.Liveble
import app.ui.grow.adapter.VideosPagerAdapter
import app.ui.grow.viewmodel.GrowVideosViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class GrowVideosActivity : BaseActivity() {
    companion object {

    }

    /**
     * These are assigned from the binding in onCreate before setupViewPager and setupTabs run, and
     * setupTabs dereferences both with !!.
     */
    private var viewPager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    private lateinit var pagerAdapter: VideosPagerAdapter
    lateinit var binding: ActivityGrowVideosBinding
    lateinit var viewModel: GrowVideosViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGrowVideosBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory).get(GrowVideosViewModel::class.java)
        injectDependencies()

        setSupportActionBar(binding.toolbar)

        setupToolbar()

        viewPager = binding.viewPager
        tabLayout = binding.tabLayout
        setupViewPager()
        setupTabs()
        viewModel.loadVideos()


    }

    private fun injectDependencies() {
        activityComponent.inject(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only one flag is handled per intent: when the create extra is present, the delete extra
        // is not checked. A true flag moves to page 1 and refreshes, while false or neither extra
        // leaves the screen as it is.
        if (intent != null && intent.hasExtra("IS_CREATE_VIDEO_API_HIT")) {
            val isVideoAdded = intent.getBooleanExtra("IS_CREATE_VIDEO_API_HIT", false)
            if (isVideoAdded) {
                viewPager?.setCurrentItem(1)
                viewModel.refreshVideos()
            }
        } else if (intent != null && intent.hasExtra("IS_DELETE_VIDEO_API_HIT")) {
            val isVideoAdded = intent.getBooleanExtra("IS_DELETE_VIDEO_API_HIT", false)
            if (isVideoAdded) {
                viewPager?.setCurrentItem(1)
                viewModel.refreshVideos()

            }
        }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViewPager() {
        pagerAdapter = VideosPagerAdapter(this).apply {
            // The view model supplies the tab list before the adapter is attached to the pager.
            setTabs(viewModel.getTabs())
        }
        viewPager?.setAdapter(pagerAdapter)

        // Only the exact string "1" opens the second page; "0", any other value or a missing extra
        // opens the first.
        var num = intent.getStringExtra("PARAM_SCREEN_POSITION")
        when (num) {
            "0" -> {
                viewPager?.setCurrentItem(0)
            }

            "1" -> {
                viewPager?.setCurrentItem(1)
            }

            else -> {
                viewPager?.setCurrentItem(0)
            }

        }

    }

    private fun setupTabs() {
        // Attaching the mediator creates one tab per adapter page and names it through
        // configureTabTitle; positions other than 0 and 1 get no title.
        TabLayoutMediator(tabLayout!!, viewPager!!) { tab, position ->
            configureTabTitle(tab, position)
        }.attach()

        // This listener is added after the mediator has already selected the starting tab, so only
        // later selections are tracked.
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    val position = it.position
                    when (position) {
                        0 -> trackTabEvent("Video template Click")
                        1 -> trackTabEvent("My videos click")
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })

    }

    private fun configureTabTitle(tab: TabLayout.Tab, position: Int) {
        when (position) {
            0 -> {
                tab.setText(resources.getString(R.string.video_templates))
            }

            1 -> {
                tab.setText(resources.getString(R.string.my_videos))
            }
        }
    }

    /**
     * Puts the action under the ACTION key; any string other than the two tab actions is dropped
     * without tracking.
     */
    private fun trackTabEvent(action: String) {

        val map = HashMap<String, Any>()
        map["ACTION"] = action

        when (action) {
            "Video template Click" -> {
                AnalyticsHelper.trackEvent(map, this)
            }

            "My videos click" -> {
                AnalyticsHelper.trackEvent(map, this)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getBaseViewModel(): Liveble {
        return viewModel.loadingState
    }

}
