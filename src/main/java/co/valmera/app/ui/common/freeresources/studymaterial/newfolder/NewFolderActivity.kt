/*
 * Collects a folder name, shows the folder's tags, and closes with RESULT_OK only after the server
 * call succeeds. onCreate reads the folder type and the prefilled values from the intent. save
 * builds the JSON body and runs either the create or the update call off the main thread.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import app.ui.date.DateUtils2
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.api.ResourcesApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Creates or renames a folder, and finishes with RESULT_OK. PARAM_TYPE: 1 a new study-material folder
 * (PARAM_BATCH_RESOURCE_ID: the batch's id, -1 for the free material), 4 edits one; 2 a new free videos folder,
 * 3 a batch's (PARAM_BATCH_RESOURCE: its code), 5 and 6 edit those. New folders go in PARAM_PARENT_FOLDER;
 * an edited one is PARAM_ID, named PARAM_NAME, with the tags PARAM_TAGS.
 */
class NewFolderActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private var tags: ArrayList<NameId> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_folder)
        // A missing PARAM_TYPE counts as 1, so a bare intent opens a new study-material folder.
        val type = intent.getIntExtra("PARAM_TYPE", 1)
        val editing = type == 4 || type == 5 || type == 6
        title = getString(if (editing) R.string.edit else R.string.new_folder)
        val name = findViewById<EditText>(R.id.et_folder_name)
        name.setText(intent.getStringExtra("PARAM_NAME"))
        tags = intent.getParcelableArrayListExtra("PARAM_TAGS") ?: ArrayList()
        findViewById<TextView>(R.id.tv_folder_tags).text = DateUtils2.formatTags(tags)
        findViewById<TextView>(R.id.btn_save_folder).setOnClickListener {
            // The name is trimmed, so input of only spaces counts as empty and is refused without
            // a request.
            val text = name.text.toString().trim()
            if (text.isEmpty()) showError(R.string.study_material_enter_folder_name) else save(type, text)
        }
    }

    private fun save(type: Int, name: String) {
        val body = JsonObject().apply {
            addProperty("name", name)
            // Tag ids are joined with commas, e.g. ids 3 and 8 give 3,8.
            addProperty("tagIds", tags.joinToString(",") { it.id.toString() })
        }
        val api = activityComponent.dataManager().api(ResourcesApi::class.java)
        val request = when (type) {
            4, 5, 6 -> api.updateFolder(intent.getIntExtra("PARAM_ID", -1), body)
            else -> api.createFolder(body.apply {
                // The create fields are added to the same body object. Types 2 and 3 get kind
                // video, and only type 3 sends a batch code. Type 1 always sends a batch id, which
                // is -1 when none was passed.
                addProperty("kind", if (type == 1) "material" else "video")
                addProperty("parentId", intent.getIntExtra("PARAM_PARENT_FOLDER", 0))
                if (type == 1) addProperty("batchId", intent.getIntExtra("PARAM_BATCH_RESOURCE_ID", -1))
                if (type == 3) addProperty("batchCode", intent.getStringExtra("PARAM_BATCH_RESOURCE"))
            })
        }
        showLoading()
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                setResult(RESULT_OK)
                finish()
            }, {
                // On failure the loading view is hidden and the screen stays open, so the user can
                // press save again.
                hideLoading()
                showError(it.localizedMessage)
            }))
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
