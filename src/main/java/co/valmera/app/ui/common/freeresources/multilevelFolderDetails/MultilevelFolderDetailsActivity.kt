/*
 * Shows the folder's title, an up button and its formatted tags, and hosts one ResourcesFragment
 * in fl_folder_content, built from the intent's batch, co-owner settings, free-resource flag and
 * folder id. After recreation the fragment already in the container is reused, so no second
 * fragment is added.
 */
package co.valmera.app.ui.common.freeresources.multilevelFolderDetails

import android.os.Bundle
import android.widget.TextView
import app.ui.date.DateUtils2
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.mark.R

/**
 * A videos folder: its name PARAM_FOLDER_NAME and tags PARAM_FOLDER_TAGS, and its contents (PARAM_ID, of the
 * batch param_batch_details or the free resources PARAM_FREE_RESOURCE) in the resources list.
 */
class MultilevelFolderDetailsActivity : BaseActivity(), ResourcesFragment.OnFragmentInteractionListener {

    private lateinit var fragment: ResourcesFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multilevel_folder_details)
        title = intent.getStringExtra("PARAM_FOLDER_NAME")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val tags = intent.getParcelableArrayListExtra<NameId>("PARAM_FOLDER_TAGS")
        findViewById<TextView>(R.id.tv_folder_tags).text = DateUtils2.formatTags(tags)
        val shown = supportFragmentManager.findFragmentById(R.id.fl_folder_content) as? ResourcesFragment
        fragment = shown ?: ResourcesFragment.newInstance(
            intent.getParcelableExtra<BatchBaseModel>("param_batch_details"),
            intent.getParcelableExtra<BatchCoownerSettings>("param_coowner_settings"),
            intent.getBooleanExtra("PARAM_FREE_RESOURCE", false),
            intent.getIntExtra("PARAM_ID", 0)
        )
        // Committed only for a new fragment; a restored one is already attached.
        if (shown == null) supportFragmentManager.beginTransaction().replace(R.id.fl_folder_content, fragment).commit()
    }

    /** The folder's list is ready: load it. */
    override fun onFragmentReady() {
        // If the fragment reports ready before onCreate has assigned fragment, the call is skipped
        // rather than throwing.
        if (::fragment.isInitialized) fragment.refreshList(true)
    }

    override fun canInteract() = true

    override fun onSupportNavigateUp(): Boolean {
        // Up simply finishes this screen, returning to whichever screen opened it.
        finish()
        return true
    }
}
