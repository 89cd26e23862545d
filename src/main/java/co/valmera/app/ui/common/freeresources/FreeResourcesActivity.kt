/*
 * Builds a two-page pager, videos at index 0 and study material at 1, joined to the tabs, and
 * relays each fragment's ready callback so that fragment loads its list. Each fragment is looked
 * up before a new one is made, so after recreation the instances restored by the fragment manager
 * are reused and the lateinit fields point to the pages on screen. The video player opens only on
 * first creation, not again after a restore.
 */
package co.valmera.app.ui.common.freeresources

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.shared.widgets.adapters.ProfilePagerAdapter
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import co.valmera.mark.R
import com.google.android.material.tabs.TabLayout

/**
 * The organisation's free resources: its videos and its study material, a page each. Extra PARAM_TAB_NAME
 * naming the study material shows that page first; PARAM_VIDEO_ID plays that video.
 */
class FreeResourcesActivity : BaseActivity(), ResourcesFragment.OnFragmentInteractionListener,
    StudyMaterialFragment.OnFragmentInteractionListener {

    private lateinit var resourcesFragment: ResourcesFragment
    private lateinit var studyMaterialFragment: StudyMaterialFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_resources)
        val pager = findViewById<ViewPager>(R.id.vp_free_resources)
        resourcesFragment = ProfilePagerAdapter.findFragment(supportFragmentManager, pager.id, 0) as? ResourcesFragment
            ?: ResourcesFragment.newInstance(null, null, true, 0)
        val adapter = ProfilePagerAdapter(supportFragmentManager)
        adapter.addFragment(resourcesFragment, getString(R.string.home_videos))
        studyMaterialFragment = ProfilePagerAdapter.findFragment(supportFragmentManager, pager.id, 1) as? StudyMaterialFragment
            ?: StudyMaterialFragment.newInstance()
        adapter.addFragment(studyMaterialFragment, getString(R.string.home_study_material))
        pager.adapter = adapter
        findViewById<TabLayout>(R.id.tl_free_resources).setupWithViewPager(pager)
        // The match is a case-insensitive substring, so any tab name containing "material" opens
        // page 1; a null or other name stays on the videos.
        if (intent.getStringExtra(PARAM_TAB_NAME)?.contains("MATERIAL", true) == true) pager.currentItem = 1
        val videoId = intent.getStringExtra(PARAM_VIDEO_ID)
        // savedInstanceState is null only on first creation, so a restored screen does not replay
        // the video.
        if (savedInstanceState == null && !videoId.isNullOrEmpty()) {
            startActivity(Intent(this, YTPlayerActivity::class.java).putExtra(PARAM_VIDEO_ID, videoId))
        }
    }

    override fun onFragmentReady() {
        resourcesFragment.refreshList(true)
    }

    override fun canInteract() = true

    override fun isContentAvailable() = true

    /** The study material page is ready: load it. */
    override fun onFragmentAttached() {
        studyMaterialFragment.refresh()
    }

    companion object {
        private const val PARAM_TAB_NAME = "PARAM_TAB_NAME"
        private const val PARAM_VIDEO_ID = "PARAM_VIDEO_ID"

        fun start(activity: Activity, tabName: String?, videoId: String?) {
            activity.startActivity(Intent(activity, FreeResourcesActivity::class.java)
                .putExtra(PARAM_TAB_NAME, tabName).putExtra(PARAM_VIDEO_ID, videoId))
        }
    }
}
