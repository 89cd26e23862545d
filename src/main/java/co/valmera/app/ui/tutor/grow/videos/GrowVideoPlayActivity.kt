/*
 * Plays one video chosen by the launching screen and offers actions on it: editing for a template,
 * or share, download and delete for one of the user's own videos. In onCreate the intent extras
 * are copied into the view model, which then supplies the URL that playVideo builds into an
 * ExoPlayer with a media source picked by file extension. Sharing and downloading form a loop:
 * downloadAndShare shares a local file if it exists and otherwise goes through shareVideo and
 * downloadVideo, whose completion callback calls downloadAndShare again. Edit and delete requests
 * run through view model LiveData whose results drive loading state, navigation and errors.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity
import co.valmera.mark.R
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import shared.app.core.ViewIds
import shared.app.core.utils.AnalyticsTracker as AnalyticsHelper
import shared.app.core.databinding.GrowVideoPlayBinding
import app.ui.base.Liveble as ActivityComponent
import shared.app.core.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog
import shared.app.core.ui.widgets.dialogs.common.VideoDownloader
import app.ui.grow.download.DownloadFileNamer
import shared.app.core.ui.screens.grow.videos.play.GrowVideoPlayViewModel
import app.ui.date.AudioRecorderUtils
import java.io.File

/**
 * The player is created lazily in playVideo and is null before that, so the lifecycle hooks that
 * touch it use safe calls and do nothing until a video is playing.
 */
class GrowVideoPlayActivity : BaseActivity() {
    private var player: ExoPlayer? = null
    private lateinit var binding: GrowVideoPlayBinding
    private lateinit var viewModel: GrowVideoPlayViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be set before any setup call below, since they all read views through
        // it.
        binding = GrowVideoPlayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view model has to exist before loadIntentData writes the intent data into it, and
        // before the template or video is read back a few lines down.
        initViewModel()
        setupToolbar()
        setupActions()
        loadIntentData()

        // Template data wins: if both happened to be set, only the template preview plays. A null
        // URL on the chosen object means no player is created.
        val template = viewModel.getTemplate()
        val myVideo = viewModel.getMyVideoData()
        if (template != null) {
            template.previewURL?.let { playVideo(it) }
        } else if (myVideo != null) {
            myVideo.videoUrl?.let { playVideo(it) }
        }
        observeEditForm()
    }


    /**
     * Added to the player in playVideo; it overrides no callbacks, so every event keeps the
     * interface's default handling.
     */
    private class PlayerEventListener : Player.EventListener {


    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying releases the player instance and its resources.
        player?.release()
        // Nulling the field turns later pause or resume calls into no-ops instead of touching a
        // released player.
        player = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home and is handled like the system back
        // action.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Only playWhenReady changes here; the player keeps its position and buffered media, so
        // onResume can continue from the same point.
        pausePlayer()
    }

    override fun onResume() {
        super.onResume()
        resumePlayer()
    }


    private fun initViewModel() {
        // Injection must run before ViewModelProvider is used, because vmFactory is supplied by
        // it.
        activityComponent.inject(this)
        viewModel =
            ViewModelProvider(this, vmFactory).get(GrowVideoPlayViewModel::class.java)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        this.setSupportActionBar(binding.toolbar)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)
        // An empty title leaves only the back arrow visible on the toolbar.
        binding.toolbar.title = ""
    }

    private fun setupActions() {
        setupClickListeners()
    }

    private fun observeDeleteResult() {
        // Removing earlier observers first means confirming delete more than once does not stack
        // handlers that would each react to the same result.
        viewModel.getDeleteResult().removeObservers(this)
        viewModel.getDeleteResult().observe(this) { result ->
            handleDeleteResult(result)
        }
    }

    private fun observeEditForm() {
        // Registered once in onCreate; results come from fetchTemplateForm, which onEditClick
        // triggers.
        viewModel.getEditFormResult().observe(this) { result ->
            handleEditFormResult(result)
        }
    }

    private fun showTemplateView() {
        // Template mode shows only the edit button and hides the row of own-video actions.
        binding.run {
            myVideoOptions.visibility = View.GONE
            editButton.visibility = View.VISIBLE
        }
    }

    private fun showMyVideosView() {
        binding.run {
            myVideoOptions.visibility = View.VISIBLE
            editButton.visibility = View.GONE
            // Each option row is an included layout that setOptionItem fills with a label and
            // icon. The share row is located by ViewIds.share rather than through the binding.
            setOptionItem(
                resources.getString(R.string.whatsapp_option),
                whatsappOption.root,
                R.drawable.ic_whatsapp_green
            )
            setOptionItem(
                resources.getString(R.string.share),
                findViewById<View>(ViewIds.share),
                R.drawable.ic_white_share_icon
            )
            setOptionItem(
                resources.getString(
                    R.string.download_option
                ), downloadOption.root, R.drawable.ic_download_white
            )
            setOptionItem(
                resources.getString(R.string.delete), deleteOption.root,
                R.drawable.ic_chat_delete_new_white
            )
        }
    }

    private fun resumePlayer() {
        player?.playWhenReady = true
    }

    private fun pausePlayer() {
        player?.playWhenReady = false
    }

    override fun getBaseViewModel(): ActivityComponent? {
        // The base class may ask for this before initViewModel has run; returning null then avoids
        // touching an uninitialized lateinit field.
        return if (::viewModel.isInitialized) {
            viewModel.loadingState
        } else null
    }
    private fun setOptionItem(title: String, popupItem: View, icon: Int) {
        popupItem.findViewById<TextView>(R.id.item_text).text = title
        popupItem.findViewById<ImageView>(R.id.icon).setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                icon,
                null
            )
        )
    }

    /**
     * The stream type is chosen by substring match on the last path segment, with the device's
     * WebView user agent sent on requests. For example ".../clip.mp4" or ".../song.mp3" gives a
     * progressive source, ".../index.m3u8" gives HLS, and anything else, including a URI with no
     * path (null segment), falls to DASH.
     */
    private fun createMediaSource2(uri :Uri) : MediaSource{
        val userAgent = WebView(this).getSettings().getUserAgentString()
        val mediaSource : MediaSource = when{
            (uri.lastPathSegment?.contains("mp3") == true
                    || uri.lastPathSegment?.contains("mp4")==true )-> ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent))
                .createMediaSource(uri)
            uri.lastPathSegment?.contains("m3u8") == true -> HlsMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent)).createMediaSource(uri)
            else -> DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(
                    DefaultHttpDataSourceFactory(
                        "ua",
                        null
                    )
                ), DefaultHttpDataSourceFactory(userAgent)
            ).createMediaSource(
                uri
            )
        }
        return mediaSource

    }


    private fun shareVideo(share: Boolean?, textToShare: String?) {
        // Downloading starts only when write storage permission is held; otherwise permissions are
        // requested and no download starts from this method.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            downloadVideo(share, textToShare, null)
        } else {
            // The permission list comes from the view model and is spread into the vararg
            // parameter.
            requestAppPermissions(
                345,
                *viewModel.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
    }

    private fun showDeleteDialog() {
        val title = resources.getString(R.string.delete_video)
        val description = resources.getString(R.string.delete_video_msg)
        val confirmButtonText = resources.getString(R.string.delete_caps)
        // The requestCode passed in is handed back to the listener callbacks, which ignore it.
        val confirmationDialog = ConfirmDialog(this, 5,
            R.drawable.ic_delete_dialog, title, description,
            confirmButtonText, object : ConfirmDialog.ConfirmationDialogListener {
                override fun onPositiveClick(requestCode: Int) {
                    // Deletion needs the own-video id; with no id nothing is sent, but the
                    // observer is still attached.
                    viewModel.getMyVideoData()?.videoId?.let {
                        viewModel.deleteVideo(it)
                    }
                    observeDeleteResult()
                }

                override fun onNegativeClick(requestCode: Int) {
                }
            }, false, "", true)
        confirmationDialog.show()
    }

    /**
     * Share is true to limit the intent to a single messaging app's package, false to show the
     * system chooser. If the expected local file is missing, control goes to shareVideo, which
     * downloads and then calls back here through onDownloadComplete.
     */
    private fun downloadAndShare(share: Boolean, textToShare: String?) {
        val title = viewModel.getMyVideoData()?.videoTitle
        val downloadUrl = viewModel.getMyVideoData()?.videoUrl
        if (title != null && downloadUrl != null) {

            // A stored download count of 0 means the plain title is the file name; otherwise
            // DownloadFileNamer derives a name from the title and count, matching the naming used
            // in downloadVideo.
            val file = if (viewModel.getDownloadCount(title) == 0) {
                AudioRecorderUtils.getVideoFile(this, title)
            } else {
                val newTitle = DownloadFileNamer.getFileName(
                    title, viewModel.getDownloadCount(title)
                )
                AudioRecorderUtils.getVideoFile(this, newTitle)
            }
            if (file?.exists() == true) {
                // The file is exposed through the app's FileProvider authority so the receiving
                // app can read it without direct file access.
                val uri = FileProvider.getUriForFile(
                    this,
                    resources.getString(R.string.valmera_provider_authority),
                    file
                )
                if (uri != null) {
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    // Without the read-grant flag the receiving app could not open the content
                    // URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.setDataAndType(uri, contentResolver?.getType(uri))
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare)
                    if (share) shareIntent.setPackage("com.whatsapp")
                    // A missing target app is reported to the user as an error.
                    try {
                        startActivity(shareIntent)
                    } catch (e: ActivityNotFoundException) {
                        showError(R.string.no_application_found_to_open_the_file)
                    }
                }
            } else shareVideo(share, textToShare)
        } else {
            Log.d("GrowVideoPlayActivity", "downloadAndShare: Either Video title or download url was null for video")
        }
    }

    /**
     * Share is null for a plain download, which ends after the toast, or true or false to share
     * afterwards. videoTitle overrides the stored title on retries, and fileDownloadCount counts
     * retries already made.
     */
    private fun downloadVideo(
        share: Boolean?, textToShare: String?, videoTitle: String?,
        fileDownloadCount: Int = 0
    ) {
        val title = videoTitle ?: viewModel.getMyVideoData()?.videoTitle
        val downloadUrl = viewModel.getMyVideoData()?.videoUrl
        if (title != null && downloadUrl != null) {
            val file = if (viewModel.getDownloadCount(title) == 0) {
                AudioRecorderUtils.getVideoFile(this, title)
            } else {
                val newTitle = DownloadFileNamer.getFileName(
                    title,
                    viewModel.getDownloadCount(title)
                )
                AudioRecorderUtils.getVideoFile(this, newTitle)
            }
            // An existing file stops a second download; the user is only told it is already there.
            if (file?.exists() == true) {
                showToast(getString(R.string.video_already_downloaded))
            } else {
                val dialog = VideoDownloader.download(
                    this, title, downloadUrl,
                    object : VideoDownloader.DownloadCallback {
                        override fun onDownloadComplete(file: File) {
                            showToast(getString(R.string.video_downloaded))
                            // This completes the download-then-share loop: downloadAndShare now
                            // finds the file and shares it.
                            share?.let { downloadAndShare(it, textToShare) }
                        }

                        override fun onDownloadError(
                            errorMsg: String?,
                            downloadErrorCode: Int
                        ) {
                            // on error 1001, retry up to 3 times under a new file name
                            if (downloadErrorCode == 1001) {
                                // Trace: the first call has count 0, so error 1001 raises the
                                // stored count for the base title and retries with counts 1, 2 and
                                // 3. At 3 the message is shown and no further call is made, giving
                                // at most three retries.
                                if (fileDownloadCount < 3) {
                                    // The base title is taken from the video data, not from the
                                    // retry name, so each retry name comes from the original title
                                    // and the incremented count.
                                    val baseTitle = viewModel.getMyVideoData()?.videoTitle ?: title
                                    viewModel.incrementDownloadCount(baseTitle)
                                    val newTitle = DownloadFileNamer.getFileName(
                                        baseTitle,
                                        viewModel.getDownloadCount(baseTitle)
                                    )
                                    downloadVideo(
                                        share, textToShare,
                                        newTitle, fileDownloadCount + 1
                                    )
                                } else errorMsg?.let { showToast(it) }
                            } else errorMsg?.let {
                                showToast(it)
                            }
                        }

                        override fun onDownloadCancelled() {}
                    })
                dialog.show()

            }
        }
    }

    /**
     * Exactly one of the two data objects is set, depending on the source screen extra. An unknown
     * or missing source leaves both unset, so onCreate plays nothing.
     */
    private fun loadIntentData() {
        when {
            intent.hasExtra(PARAM_SOURCE_SCREEN)
                    && intent.getStringExtra(PARAM_SOURCE_SCREEN) == SOURCE_SCREEN_TEMPLATE -> {
                // A missing data extra stores null explicitly rather than skipping the setter.
                viewModel.setTemplate(
                    if (intent.hasExtra(PARAM_VIDEO_TEMPLATE_DATA)) {
                        intent.getParcelableExtra<VideoTemplate>(PARAM_VIDEO_TEMPLATE_DATA)
                    } else null)
            }
            intent.hasExtra(PARAM_SOURCE_SCREEN) && intent.getStringExtra(PARAM_SOURCE_SCREEN)
                    == SOURCE_SCREEN_MY_VIDEOS -> {
                viewModel.setMyVideoData(if (intent.hasExtra(PARAM_MY_VIDEO_DATA)) {
                    intent.getParcelableExtra<MyVideoTemplateModel>(PARAM_MY_VIDEO_DATA)
                } else null)
            }
        }
    }

    private fun setupClickListeners() {
        // Read straight from the intent rather than the view model, so this works whether or not
        // loadIntentData has already run.
        val sourceScreen = if (intent.hasExtra(PARAM_SOURCE_SCREEN))
            intent.getStringExtra(PARAM_SOURCE_SCREEN) else null
        // For any other value no listeners are attached and neither action layout is switched on.
        when (sourceScreen) {
            SOURCE_SCREEN_TEMPLATE -> {
                binding.run {
                    editButton.setOnClickListener { onEditClick(it) }
                }
                showTemplateView()
            }
            SOURCE_SCREEN_MY_VIDEOS -> {
                showMyVideosView()
                binding.run {
                    deleteOption.root.setOnClickListener { onDeleteClick(it) }
                    downloadOption.root.setOnClickListener { onDownloadClick(it) }
                    whatsappOption.root.setOnClickListener { onWhatsappShareClick(it) }
                    shareOption.root.setOnClickListener { onShareNowClick(it) }
                }
            }
        }
    }

    private fun playVideo(url: String?) {
        val mContext = binding.playerView.context
        // A new player is built on every call, bound to the PlayerView and assigned to the field
        // that the lifecycle hooks use.
        player = SimpleExoPlayer.Builder(mContext).build()
        player?.repeatMode = Player.REPEAT_MODE_OFF
        binding.playerView.player = player
        val uri: Uri = Uri.parse(url)
        val mediaSource = createMediaSource2(uri)
        // The arguments reset the playback position and keep the player state; playWhenReady then
        // starts playback once enough media has buffered.
        player?.prepare(mediaSource, true, false)
        player?.repeatMode = Player.REPEAT_MODE_OFF
        player?.playWhenReady = true
        binding.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
        player?.addListener(PlayerEventListener())
    }

    /**
     * Only the listed action names are sent. Edit events take the category from the intent, using
     * an empty string when it is absent, while own-video events are sent only if the video has a
     * category; any other name returns without tracking.
     */
    fun trackAction(action: String) {
        val props = HashMap<String, Any>()
        props["ACTION"] = action
        when (action) {
            "Edit video click" -> {
                props["Category selected"] = intent.getStringExtra(PARAM_CATEGORY_TYPE) ?: ""
                AnalyticsHelper.trackEvent(props, this)
            }
            "Delete video click", "SHARE_NOW_CLICK",
            "Download video click", "Whatsapp share" -> {
                val categorySelected = viewModel.getMyVideoData()?.categoryType
                categorySelected?.let {
                    props["Category selected"] = it
                    AnalyticsHelper.trackEvent(props, this)
                }
            }
            else -> return
        }
    }


    private fun onDownloadClick(it: View) {
        shareVideo(null, viewModel.getMyVideoData()?.shareText)
        trackAction("Download video click")
    }

    private fun onWhatsappShareClick(view: View) {
        downloadAndShare(true, viewModel.getMyVideoData()?.shareText)
        trackAction("Whatsapp share")
    }

    private fun onShareNowClick(view: View) {
        downloadAndShare(false, viewModel.getMyVideoData()?.shareText)
        trackAction("SHARE_NOW_CLICK")
    }

    private fun onEditClick(it: View) {
        // This also guards against clicks while the view is disabled; during a form fetch
        // handleEditFormResult uses isClickable instead.
        if (!it.isEnabled) return
        // Course and batch forms go to a recipient screen with a type string. Default and
        // unrecognized values fetch the form, whose result opens the editor through
        // handleEditFormResult.
        when (viewModel.getTemplate()?.templateFormScreen) {
            "courseScreen" -> {
                startActivity(
                    viewModel.getTemplate()?.templateId?.let { id ->
                        RecipientDetailsActivity.createIntent(
                            this,
                            id, "course", intent.getStringExtra(PARAM_CATEGORY_TYPE)
                        )
                    }
                )
            }
            "batchScreen" -> {
                startActivity(
                    viewModel.getTemplate()?.templateId?.let { id ->
                        RecipientDetailsActivity.createIntent(
                            this,
                            id, "batch", intent.getStringExtra(PARAM_CATEGORY_TYPE)
                        )
                    }
                )
            }
            "defaultScreen" -> {
                viewModel.getTemplate()?.templateId?.let { id ->
                    viewModel.fetchTemplateForm(id, null, null)
                }
            }
            else -> {
                viewModel.getTemplate()?.templateId?.let { id ->
                    viewModel.fetchTemplateForm(id, null, null)
                }
            }
        }
        trackAction("Edit video click")
    }

    private fun handleEditFormResult(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                // Clicks on edit stay off while the fetch runs, so repeated taps do not start
                // parallel fetches.
                viewModel.loadingState.isLoading = true
                binding.editButton.isClickable = false
            }
            ResourceStatus.SUCCESS -> {
                viewModel.loadingState.isLoading = false
                (resource.data as GrowVideoTemplateFormModel?)?.videoTemplateFormModel?.let { data ->
                    startActivity(
                        VideoEditFormActivity.createIntent(
                            this, data, false,
                            intent.getStringExtra(PARAM_CATEGORY_TYPE)
                        ).addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    )
                }
                // Re-enabled on both success and error, so a failed fetch can be retried.
                binding.editButton.isClickable = true
            }
            ResourceStatus.ERROR -> {
                viewModel.loadingState.isLoading = false
                showError(resource.error?.localizedMessage)
                binding.editButton.isClickable = true
            }
        }
    }

    private fun onDeleteClick(view: View) {
        showDeleteDialog()
        trackAction("Delete video click")
    }

    private fun handleDeleteResult(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> viewModel.loadingState.isLoading = true
            ResourceStatus.SUCCESS -> {
                viewModel.loadingState.isLoading = false
                showToast(R.string.video_deleted)
                // After a delete the list screen is brought forward. CLEAR_TOP with SINGLE_TOP
                // reuses an instance already in the task and drops the activities above it, and
                // the extra tells it a delete request was made.
                val intent = Intent(this, GrowVideosActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(
                        "IS_DELETE_VIDEO_API_HIT", true
                    )
                startActivity(intent)
            }
            ResourceStatus.ERROR -> {
                viewModel.loadingState.isLoading = false
                showError(resource.error?.localizedMessage)
            }
        }
    }

    companion object {
        const val PARAM_VIDEO_TEMPLATE_DATA = "PARAM_VIDEO_TEMPLATE_DATA"
        const val PARAM_MY_VIDEO_DATA = "PARAM_MY_VIDEO_DATA"
        const val PARAM_SOURCE_SCREEN = "PARAM_SOURCE_SCREEN"
        const val SOURCE_SCREEN_TEMPLATE = "SOURCE_SCREEN_TEMPLATE"
        const val SOURCE_SCREEN_MY_VIDEOS = "SOURCE_SCREEN_MY_VIDEOS"
        /**
         * Private, so only createTemplateIntent sets it; intents built by createMyVideoIntent have
         * no category, and reads of it return null.
         */
        private const val PARAM_CATEGORY_TYPE = "PARAM_CATEGORY_TYPE"

        /**
         * Used for the user's own videos; sourceScreen should be SOURCE_SCREEN_MY_VIDEOS, or
         * loadIntentData and setupClickListeners ignore the data.
         */
        fun createMyVideoIntent(context: Context, myVideoData: MyVideoTemplateModel,
                                sourceScreen: String) : Intent {
            val intent = Intent(context, GrowVideoPlayActivity::class.java)
            intent.putExtra(PARAM_MY_VIDEO_DATA, myVideoData)
            intent.putExtra(PARAM_SOURCE_SCREEN, sourceScreen)
            return intent
        }

        /**
         * Used for templates; sourceScreen should be SOURCE_SCREEN_TEMPLATE. The category type is
         * read later for analytics and passed on to the edit and recipient screens.
         */
        fun createTemplateIntent(context: Context, videoTemplate: VideoTemplate,
                                 sourceScreen: String, categoryType: String) : Intent {
            val intent = Intent(context, GrowVideoPlayActivity::class.java)
            intent.putExtra(PARAM_VIDEO_TEMPLATE_DATA, videoTemplate)
            intent.putExtra(PARAM_SOURCE_SCREEN, sourceScreen)
            intent.putExtra(PARAM_CATEGORY_TYPE, categoryType)
            return intent
        }
    }
}
