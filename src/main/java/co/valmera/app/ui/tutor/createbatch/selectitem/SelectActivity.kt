/*
 * Lets the user pick one item from a list, under a title that follows the option type. Each row is
 * a name from the passed list. Either a tap or back ends the screen with an intent built by
 * result(), so the caller always gets its list and option type back.
 */
package co.valmera.app.ui.tutor.createbatch.selectitem

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.ui.date.AppConstants
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R

/**
 * Picks one subject or faculty (param_add_option_type) of the given list (param_selectable_list). A pick
 * answers RESULT_OK with it (param_selected_item); back answers RESULT_CANCELED. Both hand back the
 * list and the option type.
 */
class SelectActivity : BaseActivity() {

    private lateinit var items: ArrayList<NameId>
    private var type: AppConstants.ADD_OPTION_TYPE? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_item_list)
        // A missing list becomes an empty one, which leaves nothing to pick.
        items = intent.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList()
        // A missing type reads as null, which gives the subject title.
        type = intent.getSerializableExtra("param_add_option_type") as AppConstants.ADD_OPTION_TYPE?
        setTitle(if (type == AppConstants.ADD_OPTION_TYPE.Faculty) R.string.select_faculty else R.string.select_subject)
        val list = findViewById<ListView>(R.id.lv_select_items)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { it.name })
        // The position indexes items directly, because the adapter's names were mapped from items
        // in the same order.
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, result().putExtra("param_selected_item", items[position]))
            finish()
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED, result())
        finish()
    }

    private fun result() = Intent()
        .putParcelableArrayListExtra("param_selectable_list", items)
        .putExtra("param_add_option_type", type)
}
