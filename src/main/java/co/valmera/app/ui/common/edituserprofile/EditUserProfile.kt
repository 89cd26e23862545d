/*
 * Lets the user edit one profile section, shown as a RecyclerView of sub-section rows, and hands
 * the edited section back to the caller. onCreate reads an InfoAdapterModel from the launch
 * Intent, injects and attaches the presenter, then builds a SubSectionAdapter over the model's
 * subSections list. Adapter callbacks and file-picker results write into that same list by
 * position, then notify the adapter. On save, the editable rows are validated. Bank details also
 * need a confirmation dialog before SubmitProfileTask runs. onSaveSuccess then returns the model
 * with RESULT_OK.
 */
package co.valmera.app.ui.common.edituserprofile

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.webkit.URLUtil
import android.widget.TextView
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_edit_user_profile.*
import shared.app.core.utils.AnalyticsTracker as EventTracker
import co.valmera.app.ui.shared.profile.ProfilePresenter
import co.valmera.app.ui.shared.profile.ProfileView
import lib.app.core.ui.common.profile.SubSectionAdapter
import lib.app.core.ui.common.profile.SubmitProfileTask
import app.shared.core.ui.common.utils.ViewUtils as CommonUtils
import lib.app.core.ui.common.util.decoration.SpacingItemDecoration
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog
import app.ui.date.AppConstants.FieldType.EMAIL
import app.ui.date.AppConstants.FieldType.MOBILE
import app.ui.date.AppConstants.FieldType.PERCENT
import app.ui.date.AppConstants.FieldType.TEXT
import app.ui.date.AppConstants.FieldType.URL_LINK
import app.ui.date.AppConstants.YesNo.YES
import app.ui.date.AudioRecorderUtils as FileDownloadHelper
import app.ui.date.FileUtils
import lib.app.core.utils.ValidationUtils
import app.shared.core.ui.common.utils.isEmailValid
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import java.io.File
import javax.inject.Inject

/**
 * Edits one section of a user's profile; the edited section is returned
 * to the caller under PARAMS_DATA_KEY in onActivityResult.
 */
class EditUserProfile : BaseActivity(), ProfileView {

    /**
     * PARAMS_DATA_KEY names both the Intent extra and the key inside that extra's Bundle that
     * holds the InfoAdapterModel, on the way in and on the way out.
     */
    companion object {
        val STORAGE_PERMISSION_REQUEST_CODE = 2345
        val FILE_PICKER_REQUEST_CODE = 2346
        val USER_ID_KEY = "USER_ID"
        val PARAMS_POSITION_KEY = "PARAMS_POSITION"
        val PARAMS_DATA_KEY = "PARAMS_DATA"
    }

    /**
     * Assigned only in setupViews, and only when the model has a subSections list; any notify call
     * before that, or when the list is null, throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: SubSectionAdapter

    @Inject
    lateinit var presenter: ProfilePresenter<ProfileView>

    /**
     * Read once from the launch Intent; its subSections list is changed in place by adapter
     * callbacks and file results, and is what gets submitted and returned.
     */
    private var infoAdapterModel: InfoAdapterModel? = null
    /**
     * Matches the whole string: five uppercase letters, four digits, one uppercase letter, so
     * "ABCDE1234F" passes and "abcde1234f" fails.
     */
    private val panNumberPattern = Regex("[A-Z]{5}[0-9]{4}[A-Z]")
    /**
     * Empty until the presenter calls setPaymentGatewayKey; while empty, onSubSectionUpdated
     * clears paymentMethodKey on every row.
     */
    private var paymentGatewayKey: String = ""

    /**
     * Clears the row's value and pending-upload flag; a null model or list makes this a no-op, but
     * a position past the list size throws from get.
     */
    override fun clearSubSectionValue(position: Int) {
        infoAdapterModel?.subSections?.get(position)?.let {
            it.value = ""
            it.uploadFile = false
            infoAdapterModel?.subSections?.set(position, it)
            adapter.notifyItemChanged(position)
        }
    }

    override fun onFileClicked(item: InfoItemModel) {
        // Without the permission, only a request is made; the file is not opened until the user
        // clicks again.
        if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            openOrDownloadFile(item)
        } else {
            requestAppPermissions(
                STORAGE_PERMISSION_REQUEST_CODE,
                *presenter.getPermissionRequests("android.permission.WRITE_EXTERNAL_STORAGE")
            )
        }
    }

    // The request code is the position of the sub-section the file was picked for
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && resultCode == RESULT_OK) {
            // The photo list wins; the document list is read only when the photo extra is absent.
            var selectedFiles = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
            if (selectedFiles == null) {
                selectedFiles = data.getParcelableArrayListExtra("SELECTED_DOCS")
            }
            val infoItemModel = infoAdapterModel?.subSections?.get(requestCode)
            // Only the first selected URI is used; it becomes a file path in the row's value and
            // is marked with uploadFile.
            if (selectedFiles != null && selectedFiles.size > 0 && infoItemModel != null) {
                infoItemModel.value = FileUtils.getFilePath(this, selectedFiles.first().toString())
                infoItemModel.uploadFile = true
                infoAdapterModel?.subSections!!.set(requestCode, infoItemModel)
                adapter.notifyItemChanged(requestCode)
                showToast(getString(R.string.file_selected_successfully))
            }
        }
    }

    /**
     * Opens the value as a local path if that file exists. Otherwise the value is treated as a
     * URL, and the text after its last "/" becomes the file name: ".../docs/id.pdf" gives
     * "id.pdf". That name is then looked up in the download directory.
     */
    fun openOrDownloadFile(infoItemModel: InfoItemModel) {
        if (infoItemModel.value.isNullOrEmpty()) return
        val file = File(infoItemModel.value.toString())
        if (file.exists()) {
            FileUtils.openFile(this, file)
        } else {
            val downloadPath = FileDownloadHelper.getDownloadDirectory(this)
            val dir = infoItemModel.value.toString()
            val fileName = dir.substring(dir.lastIndexOf("/") + 1)
            val existingFile = FileDownloadHelper.getDownloadedFile(this, fileName)
            // Downloads only when the helper returns a file object that does not exist yet; an
            // existing file is opened directly, and a null result opens nothing.
            if (existingFile != null && !existingFile.exists()) {
                showLoading()
                downloadPath?.let { dirName ->
                    PRDownloader.download(
                        infoItemModel.value.toString(),
                        dirName, fileName
                    )
                        .build().start(object : OnDownloadListener {
                            // Both callbacks hide the loading indicator; on success the file is
                            // looked up again by name before being opened.
                            override fun onDownloadComplete() {
                                hideLoading()
                                FileDownloadHelper.getDownloadedFile(
                                    this@EditUserProfile,
                                    fileName
                                )?.let { downloadedFile ->
                                    FileUtils.openFile(
                                        this@EditUserProfile,
                                        downloadedFile
                                    )
                                }
                            }

                            override fun onError(error: Error) {
                                hideLoading()
                                Toast.makeText(
                                    this@EditUserProfile,
                                    getString(
                                        R.string.error_while_downloading_file
                                    ), Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                }
            } else {
                existingFile?.let { FileUtils.openFile(this, it) }
            }
        }
    }

    override fun onSubSectionUpdated(
        adapterPosition: Int,
        infoItemModel: InfoItemModel,
        shouldRefresh: Boolean
    ) {
        // Only the "bank_name" row carries the payment gateway key, and only once a key is set;
        // any other row gets an empty paymentMethodKey.
        if (CommonUtils.isNotEmpty(paymentGatewayKey) && infoItemModel.key.equals("bank_name"))
            infoItemModel.paymentMethodKey = paymentGatewayKey
        else
            infoItemModel.paymentMethodKey = ""

        infoAdapterModel?.subSections?.set(adapterPosition, infoItemModel)
        // When shouldRefresh is false the list is updated but the row is not rebound.
        if (shouldRefresh)
            adapter.notifyItemChanged(adapterPosition)
    }

    fun setupViews() {
        // The description view is shown only when the model has a non-empty description.
        tv_description.visibility =
            CommonUtils.toVisibility(CommonUtils.isNotEmpty(infoAdapterModel?.description))
        if (CommonUtils.isNotEmpty(infoAdapterModel?.description)) {
            (tv_description as TextView).text = infoAdapterModel?.description
        }
        infoAdapterModel?.subSections?.let {
            adapter = SubSectionAdapter(it, this, this)
            recyclerView.adapter = adapter
            // The view cache matches the row count, so rows scrolled off-screen keep their views
            // instead of being recycled.
            recyclerView.setItemViewCacheSize(it.size)
        }
    }

    fun attachPresenter() {
        // Injection must come first, because presenter is lateinit and onAttach would otherwise
        // throw.
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    private fun submitProfileTask() {
        // Uses the current sub-sections, the presenter and the user id from the Intent (-1 when
        // absent); with no model or list, nothing is executed.
        val submitProfileTask: AsyncTask<String, Void, Void>? =
            infoAdapterModel?.subSections?.let {
                SubmitProfileTask(
                    it,
                    presenter,
                    intent.getIntExtra(USER_ID_KEY, -1)
                )
            }
        submitProfileTask?.execute()
    }

    override fun onSaveSuccess(baseResponseModel: BaseResponseModel) {
        // Writes the model back into the launching Intent with the same extra-plus-Bundle layout
        // that onCreate reads, so the caller unpacks it the same way.
        val bundle = Bundle()
        bundle.putParcelable(PARAMS_DATA_KEY, infoAdapterModel)
        intent.putExtra(PARAMS_DATA_KEY, bundle)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun setPaymentGatewayKey(selectedPaymentGatewayKey: String) {
        paymentGatewayKey = selectedPaymentGatewayKey
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The model has to be read before the title is set and before setupViews, since both use
        // it; attachPresenter precedes setupViews, so the presenter is ready before any adapter
        // callback.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_profile)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val bundle = intent.getBundleExtra(PARAMS_DATA_KEY)
        infoAdapterModel =
            bundle?.getParcelable(PARAMS_DATA_KEY)
        (toolbar_title as TextView).text =
            String.format(getString(R.string.edit_section_name), infoAdapterModel?.sectionNameToShow)
        attachPresenter()
        recyclerView.addItemDecoration(
            SpacingItemDecoration(resources.getDimension(R.dimen.ayp_16dp).toInt(), 1)
        )
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.save)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Finishing without setResult returns RESULT_CANCELED, so unsaved edits are dropped.
            android.R.id.home -> {
                finish()
                true
            }

            R.id.option_1 -> {
                var shouldReturn: Boolean
                // Walks only editable rows in list order and stops at the first failure, showing
                // one error and returning true so the click is consumed without saving.
                infoAdapterModel?.subSections?.filter { it.isValueEditable == YES.value }?.forEach {
                    // An empty optional row skips all type checks; only mandatory rows fail when
                    // empty.
                    if (TextUtils.isEmpty(it.value)) {
                        if (it.isMandatory == YES.value) {
                            showError(
                                String.format(
                                    getString(R.string.sub_section_name_mandatory),
                                    it.subSectionName
                                )
                            )
                            return true
                        }
                    } else {
                        when (it.type) {
                            TEXT.value -> {
                                // Key match ignores case; the value must be digits only and
                                // exactly 12 characters, so "12345678901" (11 digits) fails on
                                // length.
                                if (it.key.equals("aadhar_number", true)) {
                                    if (!TextUtils.isDigitsOnly(it.value)) {
                                        showError(
                                            String.format(
                                                getString(R.string.sub_section_name_should_contain_digit),
                                                it.subSectionName
                                            )
                                        )
                                        return true
                                    } else if (it.value?.length != 12) {
                                        showError(
                                            String.format(
                                                getString(R.string.sub_section_name_should_valid_length),
                                                it.subSectionName
                                            )
                                        )
                                        return true
                                    }
                                }
                                if (it.key.equals("pan_number", true)) {
                                    // Lowercase letters or a wrong length both fail, e.g.
                                    // "ABCDE1234" (9 characters) or "abcde1234f".
                                    if (it.value?.length != 10 || !panNumberPattern.matches(it.value.toString())) {
                                        showError(
                                            String.format(
                                                getString(R.string.sub_section_name_should_valid),
                                                it.subSectionName
                                            )
                                        )
                                        return true
                                    }
                                }
                            }

                            EMAIL.value -> {
                                // The email row is checked with the isEmailValid extension on the
                                // value.
                                if (!it.value.isEmailValid()) {
                                    showError(
                                        String.format(
                                            getString(R.string.sub_section_name_should_valid_email),
                                            it.subSectionName
                                        )
                                    )
                                    return true
                                }
                            }

                            PERCENT.value -> {
                                // A percentage row fails when ValidationUtils.isValidPercentage
                                // rejects its value.
                                if (!ValidationUtils.isValidPercentage(it.value)) {
                                    showError(
                                        String.format(
                                            getString(R.string.sub_section_name_should_percentage),
                                            it.subSectionName
                                        )
                                    )
                                    return true
                                }
                            }

                            MOBILE.value -> {
                                // A mobile row fails only when it is blank after trimming, e.g. "
                                // "; its format is not checked.
                                if (it.value.toString().trim().isEmpty()) {
                                    showError(
                                        String.format(
                                            getString(R.string.sub_section_name_should_valid_mobile),
                                            it.subSectionName
                                        )
                                    )
                                    return true
                                }
                            }

                            URL_LINK.value -> {
                                // The value is trimmed first, so surrounding spaces do not make a
                                // link invalid.
                                shouldReturn = !URLUtil.isValidUrl(it.value.toString().trim())

                                if (shouldReturn) {
                                    showError(
                                        getString(
                                            R.string.please_check_your_links_are_correct,
                                            it.subSectionName
                                        )
                                    )
                                    return true
                                }
                            }
                        }
                    }
                }
                // A section named "Bank Details", in any case, goes through the confirmation
                // dialog; any other name, or no name, shows loading and submits at once.
                infoAdapterModel?.sectionName?.run {
                    if (this.equals("Bank Details", true)) {
                        onSaveClicked()
                    } else {
                        showLoading()
                        submitProfileTask()
                    }
                } ?: run {
                    showLoading()
                    submitProfileTask()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only the positive button logs "bank_details_save_click" with empty parameters, shows loading
     * and submits; the negative button leaves the screen as it is.
     */
    fun onSaveClicked() {
        ConfirmDialog(
            this, 3, R.drawable.ic_error_new,
            getString(R.string.confirm_bank_account_details),
            getString(R.string.please_cross_check_bank_account_details_added),
            getString(R.string.confirm_caps), object : ConfirmDialog.ConfirmationDialogListener {
                override fun onPositiveClick(viaWhere: Int) {
                    showLoading()
                    EventTracker.logEvent(this@EditUserProfile, "bank_details_save_click", HashMap<String, Any>())
                    submitProfileTask()
                }

                override fun onNegativeClick(viaWhere: Int) {

                }
            }, true, getString(R.string.cancel_caps), true
        ).show()
    }
}
