/*
 * Lets a tutor add a YouTube video as a resource, either a free resource or one tied to a batch,
 * optionally under a parent folder id. A single button drives two stages by its label: in the
 * check-link stage a video id is pulled from the typed link and the view model fetches its
 * details; a successful fetch fills title, thumbnail and duration or live badge, shows the preview
 * and relabels the button, and the next tap submits. Editing the link while the preview shows
 * drops back to the first stage. Tags come from the view model when none are held and are then
 * edited in SelectTagsActivity, whose result replaces viewModel.tags. A successful add returns
 * sharing data to the caller with RESULT_OK.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.addresource

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.resources.YoutubeItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import shared.app.core.utils.AnalyticsTracker as EventTracker
import lib.app.core.databinding.AddResourceBinding
import shared.app.core.ui.base.Resource as ApiResource
import co.valmera.app.ui.base.ResourceStatus
import lib.app.core.ui.tutor.batch.resources.addresource.AddResourceViewModel
import shared.app.core.utils.AnalyticsTracker as AnalyticsUtils
import app.ui.date.ErrorLogger
import app.ui.date.ImageLoader
import lib.app.core.utils.ValidationUtils

class AddResourceActivity : BaseActivity() {

    private lateinit var binding: AddResourceBinding
    private lateinit var viewModel: AddResourceViewModel
    /**
     * Derived from the preview's visibility, so the current stage is read from the layout rather
     * than kept as a separate flag.
     */
    private val isPreviewVisible: Boolean
        get() = binding.llPreview.visibility == View.VISIBLE
    /**
     * Set only when the tags button starts a fetch; onTagsResult opens the picker only while it is
     * true, so a repeated delivery of an earlier success, such as LiveData replaying its last
     * value to a new observer, does not reopen the picker.
     */
    private var awaitingTags = false

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleActivityResult(result)
        }

    private fun handleActivityResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            // The picker's list replaces the tags wholesale; a missing extra gives an empty list,
            // so the next tap on the tags row fetches again. A cancelled picker leaves the tags
            // unchanged.
            viewModel.tags = result.data?.getParcelableArrayListExtra<NameId>("PARAM_ITEMS") ?: arrayListOf()
            binding.tvTags.setText(viewModel.getTagsText())
        }
    }

    fun onTagsButtonClicked(view: View) {
        // With tags already held the picker opens at once; otherwise the picker is opened from
        // onTagsResult once the fetch succeeds.
        if (viewModel.tags.size > 0) {
            launchSelectTags()
        } else {
            awaitingTags = true
            viewModel.fetchTags()
        }
    }

    fun onDoneButtonClicked(view: View) {
        onDoneClicked()
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AddResourceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory)[AddResourceViewModel::class.java]
        injectDependencies()

        // Without the free-resource flag the screen cannot tell a free resource from a batch one,
        // so it closes and shows an error instead of setting up listeners and observers.
        if (intent != null && intent.hasExtra("PARAM_FREE_RESOURCE")) {
            viewModel.isFreeResource = intent.getBooleanExtra("PARAM_FREE_RESOURCE", false)
            if (!viewModel.isFreeResource) {
                // Batch details are read only for batch resources; free ones leave them unset, and
                // finishWithSharingData then skips the batch event when getBatchDetails returns
                // null.
                viewModel.setBatchDetails(intent.getParcelableExtra<BatchBaseModel>("param_batch_details"))
            }
            if (intent.hasExtra("PARENT_FOLDER_ID")) {
                viewModel.parentFolderId = intent.getIntExtra("PARENT_FOLDER_ID", 0)
            }
            // Tags are reset only on a fresh start; after recreation the retained view model keeps
            // the tags already chosen.
            if (savedInstanceState == null) {
                viewModel.tags = ArrayList()
            }
            setupListeners()
            observeViewModel()
        } else {
            finish()
            showMessage(getString(R.string.error_adding_resource_try_again))
        }
    }

    private fun onDoneClicked() {
        // The stage is chosen by comparing the button text with the localized labels, so a label
        // change in resources changes which branch runs.
        if (binding.btnDone.text == getString(R.string.check_link)) {
            if (binding.etEnterLink.text.isNotEmpty()) {
                // A null id means no video id could be found in the link; a found id starts a
                // fetch whose result arrives in onYoutubeItemResult.
                val id = ValidationUtils.extractYoutubeVideoId(binding.etEnterLink.text.toString())
                if (id != null) {
                    viewModel.fetchVideoDetails(id)
                } else {
                    showToast(getString(R.string.enter_valid_yt_video_link))
                }
            } else {
                showToast(getString(R.string.enter_url_first))
            }
        } else if (binding.btnDone.text == getString(R.string.add_resource)) {
            // The untrimmed title needs more than four characters: "Intro" (5) passes, "Math" (4)
            // shows the toast.
            if (binding.etEnterTitle.text.isNotEmpty() && binding.etEnterTitle.text.toString().length > 4) {
                // With no fetched video held, this stage does nothing.
                if (viewModel.youtubeItem != null) {
                    val oldTitle = viewModel.youtubeItem?.snippet?.title?.trim { it <= ' ' }
                    val newTitle = binding.etEnterTitle.text.toString().trim { it <= ' ' }
                    // Both titles are trimmed of spaces and control characters before comparing,
                    // so only a real rename logs the edit event.
                    if (oldTitle != newTitle) {
                        AnalyticsUtils.logEvent("Video added name edit")
                        AnalyticsUtils.logEvent(this, "Video added name edit", null)
                    }
                    // The trimmed title is written into the fetched item so the submitted resource
                    // carries the edited name; the outcome arrives in onSharingDataResult.
                    viewModel.youtubeItem?.snippet?.title = binding.etEnterTitle.text.toString().trim { it <= ' ' }
                    viewModel.addYoutubeResource(binding.etEnterLink.text.toString().trim { it <= ' ' })
                }
            } else {
                showToast(getString(R.string.title_required_min_5_char))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun observeViewModel() {
        viewModel.getVideoDetailsLiveData().observe(this) { onYoutubeItemResult(it) }
        viewModel.getAddResourceLiveData().observe(this) { onSharingDataResult(it) }
        viewModel.getTagsLiveData().observe(this) { onTagsResult(it) }
    }

    /**
     * Each observer follows the same pattern: loading shows progress, success and error hide it,
     * and any other status is ignored.
     */
    private fun onYoutubeItemResult(it: ApiResource<*>) = run {
        when (it.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                // Null data on success is handled by showYoutubeDetails as an invalid link.
                showYoutubeDetails(it.data as YoutubeItem?)
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                showError(it.error?.localizedMessage)
            }
            else -> {}
        }
    }

    private fun onSharingDataResult(it: ApiResource<*>) {
        when (it.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                finishWithSharingData(it.data as AppSharingData?)
                // finish() does not end this method, so the add event is still logged after the
                // result is set.
                logAddEvent()
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                showError(it.error?.localizedMessage)
            }
            else -> {}
        }
    }

    private fun onTagsResult(it: ApiResource<*>) {
        when (it.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                if (awaitingTags) {
                    awaitingTags = false
                    // A null list is treated as empty; the list becomes viewModel.tags and the
                    // picker opens with it.
                    onTagsSelected(it.data as ArrayList<NameId>? ?: arrayListOf())
                }
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                showError(it.error?.localizedMessage)
            }
            else -> {}
        }
    }

    private fun showYoutubeDetails(data: YoutubeItem?) {
        hideKeyboard()
        if (data != null) {
            binding.etEnterTitle.setText(data.snippet.title)
            ImageLoader.loadImage(
                binding.ivThumbnail,
                data.snippet.thumbnails.mediumVal.url,
                ColorDrawable(ContextCompat.getColor(this, R.color.black))
            )
            // A live broadcast has no fixed length, so the live badge replaces the duration.
            if (data.snippet.liveBroadcastContent == YoutubeItem.LIVE_VIDEO_OPTIONS.LIVE.value) {
                binding.tvDuration.visibility = View.GONE
                binding.tvLive.visibility = View.VISIBLE
            } else {
                binding.tvDuration.visibility = View.VISIBLE
                binding.tvLive.visibility = View.GONE
                // The view model turns contentDetails.duration into display text.
                binding.tvDuration.text = viewModel.formatDuration(data.contentDetails.duration)
            }
            binding.llPreview.visibility = View.VISIBLE
            // Relabelling moves the next onDoneClicked into the submit stage.
            binding.btnDone.text = getString(R.string.add_resource)
        } else {
            showInvalidLinkError()
            // Besides the toast, the screen returns to the check stage and drops any previously
            // fetched video.
            clearLinkInput()
        }
    }

    fun logAddEvent() {
        if (viewModel.isFreeResource) {
            AnalyticsUtils.logEvent("Free Resource Add")
        } else {
            AnalyticsUtils.logEvent("Resource Add")
        }
    }

    private fun showInvalidLinkError() {
        showToast(getString(R.string.invalid_video_link_url))
    }

    /**
     * Used both after a failed fetch and on any link edit while the preview shows; clearing
     * youtubeItem means the submit stage cannot send a video that no longer matches the link.
     */
    private fun clearLinkInput() {
        binding.llPreview.visibility = View.GONE
        binding.btnDone.text = getString(R.string.check_link)
        viewModel.youtubeItem = null
    }

    private fun finishWithSharingData(data: AppSharingData?) {
        val batch = viewModel.getBatchDetails()
        // The batch event is sent only when batch details exist and the view model reports
        // tracking as enabled.
        if (batch != null && viewModel.isEventTrackingEnabled()) {
            trackBatchEvent(batch, "batch_video_added")
        }
        val intent = Intent().apply {
            // The caller reads the sharing data under "SHAREABILITY_DIALOG_DATA".
            putExtra("SHAREABILITY_DIALOG_DATA", data)
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
    }

    private fun setupListeners() {
        setupToolbar()
        binding.etEnterLink.addTextChangedListener(object : TextWatcher {
            // Edits made in the check stage do nothing; only an edit after a preview resets the
            // stage.
            override fun afterTextChanged(s: Editable) {
                if (isPreviewVisible)
                    clearLinkInput()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                //not used
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                //not used
            }
        })
        binding.llTags.setOnClickListener {
            onTagsButtonClicked(it)
        }
        binding.btnDone.setOnClickListener {
            onDoneButtonClicked(it)
        }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.let {
            actionBar.title = getString(R.string.add_resource)
        }
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun launchSelectTags() {
        // The current tags are passed as the selectable list so the picker starts from them; its
        // result returns through handleActivityResult.
        val launchIntent = Intent(this, SelectTagsActivity::class.java)
            .putExtra("PARAM_SHOW_ADD_OPTION", true)
            .putParcelableArrayListExtra("param_selectable_list", viewModel.tags)

        activityResultLauncher.launch(launchIntent)
    }

    private fun onTagsSelected(selectedTags: ArrayList<NameId>) {
        viewModel.tags = selectedTags
        launchSelectTags()
    }

    /**
     * Any exception while building or logging the event is caught and sent to ErrorLogger, so a
     * tracking failure does not stop finishWithSharingData from setting the result and finishing.
     */
    private fun trackBatchEvent(data: BatchBaseModel?, name: String) {
        try {
            val map: HashMap<String, Any> = HashMap()
            data?.let {
                map["batch_id"] = data.batchId
                map["batch_name"] = data.name
                map["tutor_id"] = viewModel.getDataManager().getTutorId()
            }
            EventTracker.logEvent(this, name, map)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }
}
