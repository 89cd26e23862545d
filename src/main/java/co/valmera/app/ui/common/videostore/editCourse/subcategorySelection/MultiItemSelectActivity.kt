/*
 * Lets the user pick several subcategories of one category and hands the picks back to the caller
 * as an activity result. The caller builds the launch intent with createIntent, and onCreate reads
 * the category id and lists from it and asks the presenter for that category's subcategories. When
 * the presenter answers in onSubCategoriesFetched, the fetched entries are appended to the
 * passed-in list and the selection fragment is shown. Once the fragment reports ready, a listener
 * mirrors its checks into selectedItems, and Done sends selectedItems back with the category id
 * and position. When type is 1, an input dialog can also create a new subcategory, and
 * onSubCategoryAdded inserts it into both the fragment and the selection.
 */
package co.valmera.app.ui.common.videostore.editCourse.subcategorySelection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemAdapter
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemFragment
import app.core.main.ui.common.helpers.dialogs.RenameDialog as InputDialog
import app.core.main.ui.common.helpers.listeners.TextInputListener as InputDialogListener
import shared.app.core.ui.common.videostore.editcourse.subcategory.MultiItemSelectPresenter
import shared.app.core.ui.common.videostore.editcourse.subcategory.MultiItemSelectView
import javax.inject.Inject

class MultiItemSelectActivity : BaseActivity(), MultiItemSelectView {

    /**
     * Injected in initPresenter; onSubmit still checks isInitialized before using it.
     */
    @Inject
    lateinit var presenter: MultiItemSelectPresenter<MultiItemSelectView>
    var fragment: SelectMultiItemFragment? = null
    var dialog: InputDialog? = null

    /**
     * Starts as the caller's list, and onSubCategoriesFetched appends fetched entries after it.
     */
    var selectableList: ArrayList<NameId> = ArrayList()
    /**
     * Nullable because the intent extra may be absent; when it is null, selection changes are not
     * recorded and Done does nothing.
     */
    var selectedItems: ArrayList<NameId>? = ArrayList()
    var screenTitle: String = ""
    /**
     * Each of these uses -1 to mean not supplied; a missing category id closes the screen at once.
     */
    var categoryId: Int = -1
    var position: Int = -1
    var type: Int = -1

    companion object {
        /**
         * The extra keys here must match those read in onCreate; "param_selected_items",
         * "PARAM_CAT_ID" and "PARAM_POS" are also reused for the result in finishWithResult.
         */
        fun createIntent(
            context: Context,
            selectedList: ArrayList<NameId>,
            list: ArrayList<NameId>,
            type: Int,
            categoryId: Int,
            position: Int,
            title: String
        ): Intent {
            val intent = Intent(context, MultiItemSelectActivity::class.java)
                .putParcelableArrayListExtra("param_selectable_list", list)
                .putParcelableArrayListExtra("param_selected_items", selectedList)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_CAT_ID", categoryId)
                .putExtra("PARAM_POS", position)
                .putExtra("PARAM_TITLE", title)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_item)
        initPresenter()
        categoryId = intent.getIntExtra("PARAM_CAT_ID", -1)
        if (categoryId != -1) {
            // The fetch is requested before the list extra is checked, so it is already under way
            // if the check below fails and the activity finishes.
            presenter.fetchSubCategories(categoryId)
            if (intent != null && intent.getParcelableArrayListExtra<NameId>(
                    "param_selectable_list"
                ) != null
            ) {
                // Position is not used here; it is only echoed back in the result so the caller
                // can tell which row this selection belongs to.
                position = intent.getIntExtra("PARAM_POS", -1)
                selectableList =
                    intent.getParcelableArrayListExtra("param_selectable_list")!!
                selectedItems =
                    intent.getParcelableArrayListExtra("param_selected_items")
                screenTitle = intent.getStringExtra("PARAM_TITLE") ?: "Select"
                type = intent.getIntExtra("PARAM_TYPE", -1)
                // Type 1 is the mode that allows adding a subcategory; the dialog is only built
                // here and is shown later from the options menu.
                if (type == 1) {
                    showAddSubCategoryDialog()
                }
                setupToolbar()
            } else {
                showToast(getString(R.string.error_in_selection))
                finish()
            }
        } else {
            showToast(R.string.error_in_selection)
            finish()
        }

    }

    private fun initPresenter() {
        // This injection must set presenter, because onAttach reads the lateinit property right
        // after.
        getActivityComponent()?.inject(this)
        presenter.onAttach(this)
    }

    private fun showAddSubCategoryDialog() {
        dialog = InputDialog.newInstance(
            getString(R.string.create_new),
            getString(R.string.cancel),
            getString(R.string.add),
            getString(R.string.enter_sub_category_name),
            false, null
        )
        dialog?.setListener(object : InputDialogListener {
            override fun onCancel(text: String) {
                // The input is cleared on both cancel and submit, so the next time the dialog
                // opens it starts empty.
                dialog?.setInputText("")
                dialog?.dismiss()
            }

            override fun onSubmit(text: String) {
                if (this@MultiItemSelectActivity::presenter.isInitialized) {
                    presenter.createSubCategory(categoryId, text)
                }
                dialog?.setInputText("")
                dialog?.dismiss()
            }
        })
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(co.valmera.mark.R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        val actionbar: ActionBar? = supportActionBar
        actionbar?.setTitle(screenTitle)
        actionbar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Finishing without setResult returns RESULT_CANCELED to the caller; onSubCategoriesError also
     * ends up here.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDetach()
    }

    /**
     * Runs only after the fetch answers; replace swaps out any fragment already in frame_layout.
     */
    private fun showSelectionFragment() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragment = SelectMultiItemFragment.newInstance(selectableList, true, getString(R.string.done), true)
        // The selection listener is attached only once the fragment reports ready, so any checks
        // made before that are not mirrored into selectedItems.
        fragment?.setOnReadyListener { attachSelectionListener(this) }
        fragment?.setOnDoneClickListener { onDoneClicked(this) }
        fragment?.let {
            fragmentTransaction.replace(R.id.frame_layout, it, SelectMultiItemFragment.TAG)
            fragmentTransaction.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)
        // In add mode, the single menu option is relabelled as the add-new action.
        if (type == 1) menu.findItem(R.id.option_1).title = getString(R.string.add_new)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == R.id.option_1) {
            // In other modes the click is still consumed but does nothing.
            if (type == 1) dialog?.show(supportFragmentManager, "TAG_ADD_SUBC")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun attachSelectionListener(activity: MultiItemSelectActivity) {
        fragment?.setSelectionListener(object : SelectMultiItemAdapter.SelectionListener {
            override fun onItemSelected(item: Selectable) {
                // Membership uses equals between the Selectable and the stored NameId entries, and
                // a new NameId copy is stored rather than the item itself. If selectedItems is
                // null, the comparison is false and nothing is added.
                if (selectedItems?.contains(item) == false) {
                    val id = NameId()
                    id.name = item.getItemName()
                    id.itemId = item.getItemId()
                    id.isSelected = true
                    selectedItems!!.add(id)
                }
            }

            override fun onItemDeselected(item: Selectable) {
                if (selectedItems?.contains(item) == true) {
                    selectedItems!!.remove(item)
                }
                // Re-runs onCreateOptionsMenu, but only after a deselection.
                invalidateOptionsMenu()
            }

            override fun onItemChecked(item: Selectable, delta: Boolean) {}
        })
    }

    private fun onDoneClicked(activity: MultiItemSelectActivity) {
        activity.submitSelection()
    }

    private fun submitSelection() {
        selectedItems?.let {
            // An empty selection keeps the screen open and shows a prompt instead of returning a
            // result.
            if (it.size > 0) {
                finishWithResult(it)
            } else {
                showMessage(getString(R.string.please_select_sub_category))
            }
        }
    }

    private fun finishWithResult(selectedItems: ArrayList<NameId>) {
        val intent = Intent()
        intent.putParcelableArrayListExtra("param_selected_items", selectedItems)
            .putExtra("PARAM_CAT_ID", categoryId)
            .putExtra("PARAM_POS", position)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * A null list skips the loop, but the fragment is still shown with the caller's entries only.
     */
    override fun onSubCategoriesFetched(list: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        list?.let {
            for (item in list) {
                val nameId = NameId()
                nameId.itemId = item.itemId
                nameId.name = item.name

                selectedItems?.let {
                    it.forEach { itm ->
                        if (itm.id == nameId.id) {
                            nameId.isSelected = true
                        }
                    }
                }
                selectableList.add(nameId)
            }
        }
        showSelectionFragment()
    }

    override fun onSubCategoriesError(errorMessage: String) {
        // Any fetch error closes the screen without a result, and the error message is ignored.
        onBackPressed()
    }

    override fun onSubCategoryAdded(list: ArrayList<NameId>) {
        // Only the first returned entry is used. For example, if that entry's name is empty, it is
        // not added to the fragment, yet a copy still goes into selectedItems when it is not
        // already there.
        if (list.size > 0) {
            if (list[0].name.length > 0) {
                fragment?.addItem(list[0])
            }
            selectedItems?.let {
                if (!it.contains(list[0])) {
                    val name = NameId()
                    name.name = list[0].itemName
                    name.itemId = list[0].itemId
                    name.isSelected = true
                    it.add(name)
                }
            }
        }
    }
}
