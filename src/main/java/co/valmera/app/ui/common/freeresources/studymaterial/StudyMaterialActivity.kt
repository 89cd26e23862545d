/*
 * Shows one study material folder. The batch, co-owner settings, free-resource flag, folder name
 * and id are read from the launching intent; the folder name becomes the toolbar title and the
 * rest build a StudyMaterialFragment placed in the frame layout. The fragment reference is kept so
 * it can be refreshed when the listener callback reports attachment. Both back and the toolbar's
 * up button finish the activity directly.
 */
package co.valmera.app.ui.common.freeresources.studymaterial

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R

class StudyMaterialActivity : BaseActivity(), StudyMaterialFragment.OnFragmentInteractionListener {

    private var fragment: StudyMaterialFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_material)
        val batch: BatchList? = if (intent.hasExtra("param_batch_details")) intent.getParcelableExtra("param_batch_details") else null
        // Co-owner settings pass on only when the extra exists and parses to non-null; otherwise
        // null goes to the fragment.
        val coownerSettings: BatchCoownerSettings? = if (intent.hasExtra("param_coowner_settings") && intent.getParcelableExtra<BatchCoownerSettings?>("param_coowner_settings") != null) intent.getParcelableExtra("param_coowner_settings") else null
        // When extras are missing the defaults are free resource true, an empty folder name and id
        // -1.
        val isFreeResource: Boolean = intent.getBooleanExtra("PARAM_IS_FREE_RESOURCE", true)
        val folderName: String = intent.getStringExtra("PARAM_FOLDER_NAME") ?: ""
        val id: Int = intent.getIntExtra("PARAM_ID", -1)
        setupToolbar(folderName)
        val tr = supportFragmentManager.beginTransaction()
        fragment = StudyMaterialFragment.newInstance(batch, coownerSettings, isFreeResource, id)
        // The transaction is added to the back stack, but onBackPressed finishes the activity, so
        // back never pops this entry.
        tr.replace(R.id.frame_layout, fragment!!, StudyMaterialFragment.TAG).addToBackStack(StudyMaterialFragment.TAG)
        tr.commit()
    }

    override fun isContentAvailable(): Boolean {
        return true
    }

    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }

    override fun onFragmentAttached() {
        // Refreshes the fragment instance created in onCreate.
        fragment?.refresh()
    }

    private fun setupToolbar(title: String) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The !! relies on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.title = title
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
