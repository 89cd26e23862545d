/*
 * Builds one check box per tag in ll_tags, and each box writes its state straight into its NameId,
 * so the tags list always matches the boxes and Done returns it as it stands. Rows are added in
 * list order, so a tag's index in tags is also its child index in ll_tags; addTag relies on this.
 * Add requests are held in disposables and cancelled in onDestroy.
 */
package co.valmera.app.ui.common.freeresources.selecttags

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.api.ResourcesApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Ticks tags of the list param_selectable_list; with PARAM_SHOW_ADD_OPTION a new tag can be added (and is
 * ticked). Done finishes with RESULT_OK and the list, ticks set, as PARAM_ITEMS.
 */
class SelectTagsActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private lateinit var tags: ArrayList<NameId>
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_tags)
        title = getString(R.string.study_material_tags)
        // A missing extra gives an empty list, leaving only the add option if it is shown.
        tags = intent.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
        list = findViewById(R.id.ll_tags)
        tags.forEach { addRow(it) }
        if (intent.getBooleanExtra("PARAM_SHOW_ADD_OPTION", false)) {
            findViewById<View>(R.id.ll_add_tag).visibility = View.VISIBLE
            findViewById<View>(R.id.btn_add_tag).setOnClickListener { addTag(findViewById(R.id.et_new_tag)) }
        }
        findViewById<View>(R.id.btn_done_tags).setOnClickListener {
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_ITEMS", tags))
            finish()
        }
    }

    private fun addRow(tag: NameId) {
        list.addView(CheckBox(this).apply {
            text = tag.name
            isChecked = tag.isSelected
            setOnCheckedChangeListener { _, checked -> tag.setIsSelected(checked) }
        })
    }

    private fun addTag(input: EditText) {
        val name = input.text.toString().trim()
        // Blank or whitespace-only input sends no request.
        if (name.isEmpty()) return
        disposables.add(activityComponent.dataManager().api(ResourcesApi::class.java)
            .addTag(JsonObject().apply { addProperty("name", name) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // An answer without data leaves the input text in place.
                val tag = it.data ?: return@subscribe
                input.setText("")
                // If the returned id is already listed, that row's box is ticked, and its listener
                // marks the tag, instead of adding a duplicate row.
                val known = tags.firstOrNull { t -> t.id == tag.id }
                if (known != null) {
                    (list.getChildAt(tags.indexOf(known)) as CheckBox).isChecked = true
                } else {
                    // The tag is marked before addRow, so the new box starts ticked.
                    tag.setIsSelected(true)
                    tags.add(tag)
                    addRow(tag)
                }
            }, { showError(it.localizedMessage) }))
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
