/*
 * Shows a faculty's permission rules. onCreate reads a FacultyPermissionModel from the intent
 * extra "param_faculty_permission" and puts its line1 text in the header. setupPermissionList then
 * flattens the model's do and don't lists into one list of FacultyPermissionTextModel rows for a
 * PermissionAdapter. The model must be read before setupPermissionList runs, because that step
 * reads both lists from it. No view model is used, and the toolbar's up arrow closes the screen.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionTextModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import shared.app.core.ViewIds
import co.valmera.app.ui.base.ActivityComponent

class StoreFacultyPermissionActivity : BaseActivity() {

    var permissionModel: FacultyPermissionModel? = null
    /**
     * Holds the rows in display order; it is created empty in onCreate before setupPermissionList
     * appends to it.
     */
    lateinit var textModels: ArrayList<FacultyPermissionTextModel>
    lateinit var adapter: PermissionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_faculty_permission)
        textModels = ArrayList()
        setupToolbar()
        permissionModel = intent.getParcelableExtra("param_faculty_permission")
        // The extra is required: if it is absent, the !! here throws before any list is built.
        findViewById<TextView>(ViewIds.tv_faculty_permission_text).text = permissionModel!!.line1
        setupPermissionList()
    }

    private fun setupPermissionList() {
        // All do entries go first with flag true, then all don't entries with flag false, so
        // doList [a, b] and dontList [c] give the rows a(true), b(true), c(false). If either list
        // is null, this throws.
        permissionModel?.doList!!.forEach {
            textModels.add(FacultyPermissionTextModel(it, true))
        }
        permissionModel?.dontList!!.forEach {
            textModels.add(FacultyPermissionTextModel(it, false))
        }
        findViewById<RecyclerView>(ViewIds.rv_faculty_permission).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(ViewIds.rv_faculty_permission).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.rv_faculty_permission).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.rv_faculty_permission).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        adapter = PermissionAdapter(this, textModels)
        findViewById<RecyclerView>(ViewIds.rv_faculty_permission)?.adapter = adapter
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(ViewIds.toolbar_faculty_permission).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar_faculty_permission))
        supportActionBar?.let {
            it.title = getString(R.string.store_faculty_permission)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun getBaseViewModel(): ActivityComponent? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
