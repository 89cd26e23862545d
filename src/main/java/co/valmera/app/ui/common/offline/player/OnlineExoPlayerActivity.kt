/*
 * Full-screen video player that plays an HLS or MP4 stream with ExoPlayer, taken from intent
 * extras or from a view deep link whose path carries a Base64 URL. initPlayerFromIntent builds the
 * player and either plays the content URL directly or has the presenter fetch one, which comes
 * back through onUrlReceived into loadVideo. loadVideo then binds the controller views, menus and
 * touch handling, and starts a one-second watch timer. That timer shares isPlaying, playbackSpeed
 * and watchedSeconds with the player callbacks, so it can report watch time and views and stop
 * playback at a per-content time limit. A sampling mode limits free viewing to a number of seconds
 * and blocks seeking. Lifecycle callbacks pause playback on insecure devices, on extra displays
 * when casting is restricted, and when listed packages are installed; exitPlayer reports, releases
 * and finishes, and onDestroy runs it while a player still exists.
 */
package co.valmera.app.ui.common.offline.player

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Base64
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.tracks.TrackSelectionHelper
import co.valmera.app.ui.common.utils.dialogs.MessageDialog
import app.shared.core.ui.common.utils.formatDuration
import app.shared.core.ui.common.utils.isNotNullOrEmpty
import app.shared.core.ui.common.utils.isTrue
import app.shared.core.ui.common.utils.isValid
import co.valmera.app.ui.common.utils.listeners.DialogActionListener
import app.shared.core.ui.common.utils.toVisibility
import app.ui.date.AppConstants
import app.ui.date.ErrorLogger
import co.valmera.app.utils.PackageChecker
import co.valmera.app.utils.RevolveTextView
import co.valmera.mark.R
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class OnlineExoPlayerActivity : BaseActivity(),
    Player.Listener, OnlineExoPlayerView, View.OnTouchListener {

    private var player: SimpleExoPlayer? = null
    /**
     * Quality option last applied; setupQualityMenu clicks the entry equal to it whenever the menu
     * is rebuilt.
     */
    private var selectedTrack: QualityOption? = null
    private var selectedTrackName: String? = null
    private var isFullscreen = false
    private var inPictureInPicture = false
    private var isPlaying = false
    private var qualityPopup: PopupWindow? = null
    private var subscription: Disposable? = null
    private var speedOptions: ArrayList<SpeedOption> = arrayListOf()
    private var qualityOptions: ArrayList<QualityOption> = arrayListOf()
    private var restrictionDialog: MessageDialog? = null
    private var content: ContentBaseModel? = null
    private var hasVideoMaxCount = false
    private var hasVideoMaxDuration = false
    /**
     * Seconds of watch time counted by the timer since the last view report; sendViewAnalytics
     * resets it to 0 after each report.
     */
    private var watchedSeconds: Long = 0
    /**
     * Watch time still allowed for this content, in milliseconds, compared against watchedSeconds
     * converted to milliseconds.
     */
    private var availableDuration: Long = 0
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Sampling mode and its free-viewing length in seconds, both read from the intent in
     * bindControllerViews.
     */
    private var isSampling = false
    private var samplingDuration: Long = 0
    private var countDownTimer: PlayerCountDownTimer? = null
    /**
     * Amount the watch timer adds for each playing second; applySpeedOption keeps it at 1 or more.
     */
    private var playbackSpeed: Float = 1f
    private var qualityButton: View? = null
    private var fullscreenButton: View? = null
    private var speedButton: View? = null
    private var backButton: View? = null
    private var titleView: TextView? = null
    private var speedText: TextView? = null
    private var fullscreenText: TextView? = null
    private var leftTimeText: TextView? = null
    private var timeBar: DefaultTimeBar? = null
    private var positionView: View? = null
    private var durationView: View? = null
    /**
     * Main-thread scope for the package check; exitPlayer cancels it, so a check that finishes
     * afterwards shows nothing.
     */
    private var scope = MainScope()

    private var controller: PlayerControlView? = null
    private var showDecoration: Boolean = true
    private var speedPopup: PopupWindow? = null
    private var presenter: OnlineExoPlayerPresenter<OnlineExoPlayerView>? = null

    /**
     * Set when a resume finds the device not secure; the next secure resume then builds the player
     * from the current intent.
     */
    private var resumePending: Boolean = false
    /**
     * Set by onTimeLimitReached and cleared only for a new intent; while set, onResume leaves
     * playback paused.
     */
    private var timeLimitReached = false
    /**
     * Whether one player error has already been answered with a new prepare.
     */
    private var errorRetried = false
    /**
     * Per view id, whether a touch went down on that view and has not yet been released; onTouch
     * treats ACTION_UP as a tap only while this is true.
     */
    private var pressedState: MutableMap<Int, Boolean> = mutableMapOf()
    private var selectedSpeed: SpeedOption? = null

    companion object {
        private const val PARAM_CONTENT = "PARAM_CONTENT"
        private const val PARAM_VIDEO_TYPE = "PARAM_VIDEO_TYPE"
        private const val PARAM_SHOW_DECORATION = "PARAM_SHOW_DECORATION"
        private const val PARAM_FORMAT = "PARAM_FORMAT"
        private const val PARAM_SAMPLING_DURATION = "PARAM_SAMPLING_DURATION"
        private const val PARAM_SAMPLING_ENABLED = "PARAM_SAMPLING_ENABLED"
        private const val PARAM_ABR_ALGORITHM = "abr_algorithm"
        private const val PARAM_ABR_ALGORITHM_DEFAULT = "default"
        private const val PARAM_ABR_ALGORITHM_RANDOM = "random"
        private const val PARAM_PREFER_EXTENSION_DECODERS = "prefer_extension_decoders"

        /**
         * Builds the launch intent; the format extra is put only when non-empty, and loadVideo
         * treats a missing format as HLS. Sampling, ABR algorithm and decoder extras are not set
         * here, so they read as sampling off, adaptive selection and no extension decoders.
         */
        fun createIntent(
            context: Context,
            content: ContentBaseModel,
            type: Int? = -1,
            format: String? = null,
            showDecoration: Boolean = true
        ): Intent {
            return Intent(context, OnlineExoPlayerActivity::class.java)
                .putExtra(PARAM_CONTENT, content)
                .putExtra(PARAM_VIDEO_TYPE, type)
                .putExtra(PARAM_SHOW_DECORATION, showDecoration)
                .apply {
                    if (format.isNotNullOrEmpty()) {
                        putExtra(PARAM_FORMAT, format)
                    }
                }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window content out of screenshots and off displays that are not
        // secure.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.exoplayer_activity)
        // The presenter arrives through the @Inject setter during injection, so this must run
        // before any presenter call.
        attachView()
        // Deep-link values are written into the intent's extras here, before anything below reads
        // them.
        handleDeepLinkIntent()

        // Defaults to true; only an explicit false hides the quality and speed buttons.
        showDecoration = intent?.getBooleanExtra(PARAM_SHOW_DECORATION, true) != false

        // The blank cover stays until the first READY state hides it.
        findViewById<View>(R.id.blank_view).visibility = View.VISIBLE

        restrictionDialog = MessageDialog.newInstance(
            "", getString(R.string.ok), resources.getString(R.string.video_restriction_title),
            resources.getString(R.string.video_restriction_text)
        )

        speedOptions = ArrayList()
        speedOptions.add(SpeedOption(0.5f, "0.5X"))
        speedOptions.add(SpeedOption(1.0f, "1X NORMAL"))
        speedOptions.add(SpeedOption(1.25f, "1.25X"))
        speedOptions.add(SpeedOption(1.5f, "1.5X"))
        speedOptions.add(SpeedOption(2.0f, "2X"))
        speedOptions.add(SpeedOption(2.25f, "2.25X"))
        speedOptions.add(SpeedOption(2.5f, "2.5X"))

        // Index 1 is normal speed; setupSpeedMenu clicks the entry equal to this, so the player
        // starts at 1.0 and the label is set.
        selectedSpeed = speedOptions.getOrNull(1)

        hideSystemUi()

        // On a device that is not secure, only the notice is shown and no player is built here.
        // onResume builds it through resumePending on the first resume where the check passes.
        if (!isDeviceSecure()) {
            notifyDeviceNotSecure()
        } else {
            initPlayerFromIntent(intent)
        }
    }

    private fun attachView() {
        getActivityComponent().inject(this)
        presenter?.onAttach(this)
    }

    /**
     * For a view intent the path needs at least three segments: index 2 is a Base64 URL decoded as
     * UTF-8, index 3 an optional name, index 4 optional free seconds. For example a path ending in
     * /encoded/Intro/30 plays the decoded URL titled Intro with 30 free seconds, while 0 or less
     * leaves sampling off. Too few segments, or a decode or number error, shows an error toast and
     * finishes.
     */
    private fun handleDeepLinkIntent() {
        if (Intent.ACTION_VIEW == intent?.action) {
            try {
                val pathSegments = intent?.data?.pathSegments
                if (pathSegments != null && pathSegments.size > 2) {
                    val content = ContentBaseModel()
                    content.url = String(Base64.decode(pathSegments[2], Base64.DEFAULT),
                        Charset.forName("UTF-8"))
                    if (pathSegments.size > 3) {
                        content.name = pathSegments[3]
                    }
                    if (pathSegments.size > 4) {
                        val sampleTimeSeconds = if (pathSegments[4] != null) pathSegments[4].toLong() else -1

                        if (sampleTimeSeconds > 0) {
                            intent?.putExtra(PARAM_SAMPLING_DURATION, sampleTimeSeconds)
                            intent?.putExtra(PARAM_SAMPLING_ENABLED, true)
                        }
                    }
                    intent?.putExtra(PARAM_CONTENT, content)
                } else {
                    finishWithError()
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                finishWithError()
            }
        }
    }

    private fun finishWithError() {
        showToast(R.string.error_loading)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The watched time so far is the old content's; the new intent's extras are read from here on.
        sendViewAnalytics()
        timeLimitReached = false
        setIntent(intent)
        handleDeepLinkIntent()
        initPlayerFromIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // With more than one display, playback pauses and the restriction shows when the
        // organization restricts casting; either way receivers are not registered and playback is
        // not resumed in this branch.
        if ((getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays.size > 1) {
            if (presenter?.getOrganizationDetails()?.restrictScreenCast.isTrue()) {
                pausePlayback()
                showScreenCastRestriction()
            }
        } else {
            if (!isDeviceSecure()) {
                resumePending = true
                pausePlayback()
                notifyDeviceNotSecure()
            } else {
                registerReceivers()
                resetScreenRestriction()
                if (resumePending) {
                    resumePending = false
                    initPlayerFromIntent(intent)
                }
                // Once the watch-time limit is reached the video stays paused.
                if (!timeLimitReached) resumePlayback()
            }
        }
        presenter?.onViewResumed()
        // The blocked-package list is read and checked again on every resume.
        loadBlockedPackages()
    }

    override fun onPause() {
        super.onPause()
        // In picture-in-picture the activity is paused but still visible, so playback continues
        // there.
        if (!inPictureInPicture) pausePlayback()
    }

    override fun onStop() {
        super.onStop()
        // Stopping always pauses, also in picture-in-picture; when stopped while still in
        // picture-in-picture, the watch time so far is reported here.
        pausePlayback()
        if (inPictureInPicture) sendViewAnalytics()
    }

    override fun onDestroy() {
        // exitPlayer pauses, sends analytics, releases the player, cancels timers and finishes.
        // Back press and the back button use it as well; after them the player is already gone.
        if (player != null) exitPlayer()
        super.onDestroy()
    }

    private fun initPlayerFromIntent(intent: Intent?) {
        // A player and watch timer built before are released, so only one plays and counts.
        subscription?.dispose()
        countDownTimer?.cancel()
        player?.release()
        content = intent?.getSerializableExtra(PARAM_CONTENT) as ContentBaseModel?

        val bandwidthMeterA: ExoTrackSelection.Factory = intent?.getStringExtra(PARAM_ABR_ALGORITHM).let {
            if (it == null || it == PARAM_ABR_ALGORITHM_DEFAULT) {
                AdaptiveTrackSelection.Factory()
            } else if (it == PARAM_ABR_ALGORITHM_RANDOM) {
                RandomTrackSelection.Factory()
            } else {
                showToast(R.string.error_unrecognized_abr_algorithm)
                finish()
                return
            }
        }
        val preferExtensionDecoders = intent?.getBooleanExtra(PARAM_PREFER_EXTENSION_DECODERS, false)
            ?: false
        // The application builds the renderers; the decoder flag is false when the extra or the
        // intent is missing.
        val renderersFactory =
            (application as ValmeraApplication).buildRenderersFactory(preferExtensionDecoders)

        trackSelector = DefaultTrackSelector(this, bandwidthMeterA)

        player = SimpleExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .build()
        // Playback starts by itself as soon as the source is prepared.
        player?.playWhenReady = true
        findViewById<PlayerView>(R.id.player_view).player = player

        // When host is true the presenter fetches the real URL, and onUrlReceived passes it to
        // loadVideo; otherwise the content URL is played directly.
        if (content?.host.isTrue()) {
            presenter?.fetchVideoUrl(content?.url)
        } else {
            loadVideo(content?.url)
        }
    }

    /**
     * True until the first READY state in this activity; quality options are built only at that
     * point.
     */
    private var firstLoad = true
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Every state change drops the running countdown, and a new one is built on READY from the
        // current position, so the free-time display follows seeks and restarts.
        countDownTimer?.cancel()
        // The watch timer counts while playback is wanted, also when it is paused or played from the
        // player's own controls.
        setPlaying(playWhenReady)
        if (playbackState == Player.STATE_READY) {
            if (firstLoad) {
                firstLoad = false
                // Track info is read at the first READY, once the player has selected tracks from
                // the prepared source.
                trackSelector?.let { buildQualityOptions(it) }
                setupQualityMenu()
                findViewById<View>(R.id.blank_view).visibility = View.GONE
            }
            player?.let {
                countDownTimer = PlayerCountDownTimer(it.currentPosition, it.duration)
            }
        }
        if (isSampling) {
            timeBar?.isEnabled = false
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        // 0 is the source error type
        if (error.type == 0) {
            val cause: IOException = error.sourceException
            if (cause is HttpDataSource.HttpDataSourceException) {
                showToast("Error, please try again.")
                onBackPressed()
            }
        }
        // Any other error gets one new attempt; when an error comes again it is shown and the player
        // closes, as for the HTTP error.
        if (player != null && errorRetried) {
            showToast("Error, please try again.")
            onBackPressed()
        } else {
            errorRetried = true
            // Prepares the current source again after the first error.
            player?.prepare()
        }
    }

    /**
     * Rebuilds the options from the track selector's mapped track info: for each video renderer,
     * every supported track becomes an option named by its size, e.g. a 1280 by 720 format gives
     * "1280 x 720", with an override for its group and track index. With no mapped info the list
     * stays empty and setupQualityMenu hides the button.
     */
    private fun buildQualityOptions(trackSelector: DefaultTrackSelector) {
        qualityOptions.clear()
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        val rendererCount = mappedTrackInfo?.rendererCount ?: 0
        for (rendererIndex in 0 until rendererCount) {
            if (mappedTrackInfo != null && TrackSelectionHelper.hasSupportedTracks(mappedTrackInfo)) {
                val trackType = mappedTrackInfo.getRendererType(rendererIndex)
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                // 2 is the video track type
                if (trackType == 2) {
                    for (groupIndex in 0 until trackGroups.length) {
                        val trackCount = trackGroups.get(groupIndex).length
                        for (trackIndex in 0 until trackCount) {
                            // 4 means the renderer handles this format
                            if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == 4) {
                                val name = "${trackGroups.get(groupIndex).getFormat(trackIndex).width} x " +
                                        "${trackGroups.get(groupIndex).getFormat(trackIndex).height}"
                                val override = DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex)
                                qualityOptions.add(QualityOption(name, rendererIndex, override, trackType))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an integer from 7 to 106; menu item views get their index plus this base as id, and
     * the same base goes to OptionClickListener.
     */
    private fun randomViewIdBase(): Int {
        return (Math.random() * 100 + 7).toInt()
    }

    @Suppress("ObsoleteSdkInt")
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersiveMode()
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun setImmersiveMode() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    /**
     * Reads a JSON array of package names stored under the packages key; a missing or empty value
     * does nothing, and a parse error is only logged to Crashlytics.
     */
    private fun loadBlockedPackages() {
        val sharedPrefs =
            getSharedPreferences("blocked_packages", Context.MODE_PRIVATE)
        val jsonData = sharedPrefs.getString("packages", null)

        if (jsonData.isNotNullOrEmpty()) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val blockedPackagesList: ArrayList<String> = Gson().fromJson<ArrayList<String>>(jsonData, type)
                onBlockedPackagesFetched(blockedPackagesList)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.message ?: "Exception while parsing blocked packages in ExoPlayerActivity:184")
            }
        }
    }

    /**
     * Runs the package check in the activity's scope; when any listed package is found, it logs a
     * recording event with their names, pauses playback and shows a warning that cannot be
     * cancelled, whose OK button finishes the activity.
     */
    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        super.onBlockedPackagesFetched(blockedPackages)
        scope.launch {
            val coroutineScope = this
            PackageChecker(this@OnlineExoPlayerActivity).checkHarmfulPackages(blockedPackages, object :
                PackageChecker.Listener {
                override fun onPackagesChecked(harmfulPackageNames: List<String>) {
                    // isActive turns false once exitPlayer cancels the scope, so a late result
                    // shows no dialog.
                    if (coroutineScope.isActive && harmfulPackageNames.isNotEmpty()) {
                        val firebaseAnalytics = FirebaseAnalytics.getInstance(this@OnlineExoPlayerActivity)
                        val bundle = Bundle().apply {
                            putString("app_name", harmfulPackageNames.joinToString())
                        }
                        firebaseAnalytics.logEvent("recording", bundle)
                        pausePlayback()
                        AlertDialog.Builder(this@OnlineExoPlayerActivity)
                            .setTitle(R.string.warning)
                            .setMessage(
                                getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString(
                                    "\n"
                                )
                            )
                            .setCancelable(false)
                            .setPositiveButton(R.string.okay) { di, _ ->
                                di?.dismiss()
                                finish()
                            }.show()
                    } else {
                        Timber.e("No harmful Package Found!")
                    }
                }
            })
        }
    }

    /**
     * Builds a progressive source when the format extra is mp4 in any case, and an HLS source
     * otherwise. It then prepares it and seeks to the content's last saved position, or 0. A null
     * URL shows an error toast and finishes.
     */
    private fun loadVideo(url: String?) {
        if (url != null) {
            val dataSourceFactory: HttpDataSource.Factory =
                (application as ValmeraApplication).buildHttpDataSourceFactory()
            val mediaSource = if (intent?.getStringExtra(PARAM_FORMAT)?.equals("mp4", true) == true) {
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)))
            } else {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)))
            }

            isFullscreen = false
            player?.setMediaSource(mediaSource)
            player?.prepare()
            player?.seekTo(content?.lastSeek ?: 0L)

            // Controller views and sampling extras are bound before the listeners that use them,
            // and the watch timer starts last with the content's limits.
            bindControllerViews()
            setupClickListeners()
            startWatchTimer()
        } else {
            showToast("Error. Please try again")
            finish()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val currentPresenter = presenter
        if (currentPresenter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE
            ) && currentPresenter.isPipModeEnabled()
        ) {
            // Requests a 2:1 picture-in-picture window, only on Android O and later, with the
            // system feature present and the presenter allowing it.
            val pipParams = PictureInPictureParams.Builder().setAspectRatio(Rational(2, 1)).build()
            // Set before entering, so the onPause that follows keeps playing.
            inPictureInPicture = true
            enterPictureInPictureMode(pipParams)
        }
    }

    override fun onPictureInPictureModeChanged(isInPipMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPipMode, newConfig)
        inPictureInPicture = isInPipMode
        // The controller is hidden inside picture-in-picture and comes back when the window is
        // restored.
        findViewById<PlayerView>(R.id.player_view).useController = !isInPipMode
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Landscape turns fullscreen on and any other orientation turns it off. setFullscreen pins
        // an orientation, so with auto-rotate on (setting 1) it is released again to follow the
        // sensor.
        isFullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        setFullscreen(isFullscreen)
        if (Settings.System.getInt(
                contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                0
            ) == 1
        ) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Focus coming back, for example after a popup or dialog closes, applies the immersive
            // flags again.
            hideSystemUi()
        }
    }

    override fun setPlaying(playing: Boolean) {
        // Also set from onPlayerStateChanged with playWhenReady; the watch timer counts only while
        // this is true.
        isPlaying = playing
    }

    private fun resumePlayback() {
        // The rotation view starts with playback; pausePlayback stops both.
        findViewById<RevolveTextView>(R.id.rotationView).startRevolving()
        player?.playWhenReady = true
        isPlaying = true
    }

    private fun pausePlayback() {
        findViewById<RevolveTextView>(R.id.rotationView).stopRevolving()
        player?.playWhenReady = false
        isPlaying = false
    }

    //Player Controls
    private var playButton: ImageView? = null
    private var pauseButton: ImageView? = null
    private var rewindButton: ImageView? = null
    private var fastForwardButton: ImageView? = null

    private fun bindControllerViews() {
        // Sampling extras come from the deep link; when absent, sampling is off and the duration
        // 0.
        isSampling = intent?.getBooleanExtra(PARAM_SAMPLING_ENABLED, false) ?: false
        samplingDuration = intent?.getLongExtra(PARAM_SAMPLING_DURATION, 0) ?: 0

        controller = findViewById<PlayerView>(R.id.player_view).findViewById(R.id.exo_controller)
        playButton = controller?.findViewById(R.id.exo_play)
        pauseButton = controller?.findViewById(R.id.exo_pause)
        rewindButton = controller?.findViewById(R.id.exo_rew)
        fastForwardButton = controller?.findViewById(R.id.exo_ffwd)
        fullscreenButton = controller?.findViewById(R.id.ll_fullscreen)
        timeBar = controller?.findViewById(R.id.exo_progress)
        backButton = controller?.findViewById(R.id.iv_back)
        qualityButton = controller?.findViewById(R.id.ll_quality)
        speedButton = controller?.findViewById(R.id.ll_speed)
        titleView = controller?.findViewById(R.id.tv_video_title)
        leftTimeText = controller?.findViewById(R.id.tv_left_time)
        fullscreenText = controller?.findViewById(R.id.tv_fullscreen_state)
        speedText = controller?.findViewById(R.id.tv_speed)
        positionView = controller?.findViewById(R.id.exo_position)
        durationView = controller?.findViewById(R.id.exo_duration)

        // Sampling hides the quality and speed buttons as well.
        showDecoration = showDecoration && !isSampling
        titleView?.text = content?.name
        speedText?.text = getString(R.string.speed, "1X")
        leftTimeText?.visibility = isSampling.toVisibility()

        if (isSampling) {
            // Compositing the opaque gray over transparent (0) keeps rgb 160, 160, 160, used to
            // tint the seek buttons as disabled.
            val disabledButtonColor = ColorUtils.compositeColors(Color.rgb(160, 160, 160), 0)
            rewindButton?.let {
                ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(disabledButtonColor))
                // In sampling the seek buttons get click handlers that do nothing, which replace
                // any click listener set on them before.
                it.setOnClickListener(::onRewindDisabledClick)
            }
            fastForwardButton?.let {
                ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(disabledButtonColor))
                it.setOnClickListener(::onForwardDisabledClick)
            }
        }

        // Sampling hides position, duration and the time bar, leaving only the free-time text.
        positionView?.visibility = (!isSampling).toVisibility()
        durationView?.visibility = (!isSampling).toVisibility()
        timeBar?.visibility = (!isSampling).toVisibility()
        findViewById<TextView?>(R.id.tv_1)?.visibility = (!isSampling).toVisibility()

        qualityButton?.visibility = showDecoration.toVisibility()
        speedButton?.visibility = showDecoration.toVisibility()

        // Each time the controller's visibility changes, the time bar's enabled state is set
        // again, so sampling keeps it inert.
        findViewById<PlayerView>(R.id.player_view).setControllerVisibilityListener {
            timeBar?.isEnabled = !isSampling
        }
        findViewById<PlayerView>(R.id.player_view).useController = true
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupClickListeners() {
        // From here the activity receives player callbacks, which drive the state, countdown and
        // error handling.
        player?.addListener(this)
        findViewById<PlayerView>(R.id.player_view).visibility = View.VISIBLE
        findViewById<PlayerView>(R.id.player_view).resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

        setupSpeedMenu()
        qualityButton?.setOnClickListener {
            // The popup opens at the bottom, anchored on the time bar, and the controller hides so
            // it does not cover the popup.
            qualityPopup?.showAtLocation(
                controller?.findViewById<DefaultTimeBar>(R.id.exo_progress),
                Gravity.BOTTOM,
                0,
                0
            )
            controller?.hide()
        }

        speedButton?.setOnClickListener {
            speedPopup?.showAtLocation(
                controller?.findViewById<DefaultTimeBar>(R.id.exo_progress),
                Gravity.BOTTOM,
                0,
                0
            )
            controller?.hide()
        }

        fullscreenButton?.setOnClickListener { setFullscreen(!isFullscreen) }

        // The back button ends through exitPlayer, like a back press.
        backButton?.setOnClickListener { exitPlayer() }

        // Rewind and fast-forward touches go through onTouch, which plays the tap animation before
        // their click.
        rewindButton?.setOnTouchListener(this)
        fastForwardButton?.setOnTouchListener(this)
    }

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (isSampling) return false // Do not seek in Sampling Mode

        // A tap is DOWN then UP on the same view id; the UP animates and then performClick runs
        // the button's click listener. Any other action, such as MOVE or CANCEL, returns false.
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                view?.let { pressedState[it.id] = true }
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (view != null && pressedState[view.id] == true) {
                    pressedState[view.id] = false
                    animateSeekOnTap(view)
                    view.performClick()
                    return true
                } else return false
            }

        }
        return false
    }

    private fun animateSeekOnTap(view: View) {
        val startIntensity = 1f
        val endIntensity = 0f
        val lowIntensity = 0.7f
        val lowerIntensity = 0.3f
        val animator: ValueAnimator = ValueAnimator()
        // The alpha of the increment or decrement label rises 0, 0.3, 0.7, 1, holds, then falls
        // back to 0 over 1500 ms, about 214 ms for each of the seven steps.
        animator.setFloatValues(
            endIntensity,
            lowerIntensity,
            lowIntensity,
            startIntensity,
            startIntensity,
            lowIntensity,
            lowerIntensity,
            endIntensity
        )
        animator.duration = 1500
        // Forward animates only while the position is below the duration; with no player the
        // fallbacks MAX_VALUE and MIN_VALUE make this false.
        if (view.id == fastForwardButton?.id &&
            (player?.currentPosition ?: Long.MAX_VALUE) < (player?.duration
                ?: Long.MIN_VALUE)
        ) {
            // The blank icon shows while the button turns to 45 degrees; the chained listeners
            // turn it back and restore the normal icon.
            fastForwardButton?.setImageResource(R.drawable.ic_fforward_blank)
            fastForwardButton?.startAnimation(
                createRotateAnimation(
                    fastForwardButton!!, R.drawable.ic_fforward,
                    to = 45f
                )
            )
            animator.addUpdateListener { animation ->
                controller?.findViewById<TextView?>(R.id.tv_incr_val)
                    ?.takeIf { animation != null }?.apply {
                        alpha = (animation.animatedValue as? Float) ?: 0f
                    }
            }
            animator.start()
        } else if (view.id == rewindButton?.id && (player?.currentPosition
                ?: Long.MAX_VALUE) > 0
        ) {
            // Rewind animates only when the position is above 0; with no player the MAX_VALUE
            // fallback still lets it run.
            rewindButton?.setImageResource(R.drawable.ic_rewind_blank)
            rewindButton?.startAnimation(
                createRotateAnimation(
                    rewindButton!!,
                    R.drawable.ic_rewind,
                    to = -45f
                )
            )
            animator.addUpdateListener { animation ->
                controller?.findViewById<TextView?>(R.id.tv_dcr_val)
                    ?.takeIf { animation != null }?.apply {
                        alpha = (animation.animatedValue as? Float) ?: 0f
                    }
            }
            animator.start()
        }
    }

    /**
     * Rotates about the view's centre from from to to over duration ms. fillAfter holds the end
     * angle until RotateAnimationListener, given the two angles swapped, turns it back over offset
     * ms.
     */
    private fun createRotateAnimation(
        imageView: ImageView,
        id: Int,
        duration: Long = 200,
        offset: Long = 100,
        from: Float = 0f,
        to: Float
    ): RotateAnimation {
        return RotateAnimation(
            from,
            to,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            this.duration = duration
            this.fillAfter = true
            interpolator = AccelerateInterpolator()
            setAnimationListener(RotateAnimationListener(to, from, offset, imageView, id))
        }
    }

    private fun setupQualityMenu() {
        // The button shows only with two or more options and decoration on; a stream with a single
        // 1280 x 720 track hides it.
        qualityButton?.visibility = (qualityOptions.size > 1 && showDecoration).toVisibility()
        if (qualityButton == null || !showDecoration) return

        val inflater: LayoutInflater = LayoutInflater.from(this)
        val popupView: View = inflater.inflate(R.layout.horizontal_popup_menu, null)
        qualityPopup =
            PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        qualityPopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val groupId = randomViewIdBase()

        val qualityOptionsAdapter = OptionClickListener(
            { position: Int -> qualityOptions.getOrNull(position) },
            ::applyQualityOption, groupId, qualityPopup
        )

        // Item views are rebuilt from scratch. Each id is the index plus the random base, and one
        // shared click listener maps a click to an option by position.
        popupView.findViewById<LinearLayout?>(R.id.menu_container)?.removeAllViews()
        var defaultView: View? = null
        qualityOptions.forEachIndexed { index, qualityOption ->
            val child =
                inflater.inflate(
                    R.layout.menu_item_simple_tv,
                    popupView.findViewById<LinearLayout>(R.id.menu_container), false
                ).apply {
                    id = index + groupId
                }
            (child as? TextView)?.let {
                it.text = qualityOption.name
            }
            child.setOnClickListener(qualityOptionsAdapter)
            popupView.findViewById<LinearLayout?>(R.id.menu_container)?.addView(child)
            if (qualityOption == selectedTrack) defaultView = child
        }
        // Clicks the entry equal to selectedTrack again, so a rebuilt menu keeps the chosen
        // quality; on the first build nothing is selected, and the track selector's own choice
        // stays.
        defaultView?.performClick()
    }

    private fun applyQualityOption(option: QualityOption?) {
        // A null option, such as a position the getter cannot find, changes nothing.
        option ?: return
        val builder: DefaultTrackSelector.ParametersBuilder? =
            trackSelector?.parameters?.buildUpon()
        val mappedInfo =
            trackSelector?.currentMappedTrackInfo
        selectedTrackName = option.name

        builder?.clearSelectionOverrides(option.rendererIndex)?.setRendererDisabled(option.rendererIndex, false)
        if (mappedInfo != null)
            mappedInfo.getTrackGroups(option.rendererIndex)?.let {
                builder?.setSelectionOverride(option.rendererIndex, it, option.override)
                if (option.override == null) {
                    trackSelector?.buildUponParameters()?.clearSelectionOverride(option.rendererIndex, it)
                } else {
                    // A non-null override is applied as new track-selector parameters for that
                    // renderer's track groups, which holds playback to the chosen width and
                    // height.
                    trackSelector?.buildUponParameters()?.setSelectionOverride(option.rendererIndex, it, option.override)
                        ?.let { parametersBuilder -> trackSelector?.setParameters(parametersBuilder) }
                }
            }

        // Remembered so setupQualityMenu can click it again.
        selectedTrack = option
    }

    private fun setupSpeedMenu() {
        // Needs bindControllerViews to have found the speed button first.
        if (speedButton == null) return
        val inflater: LayoutInflater = LayoutInflater.from(this)
        val popupView: View = inflater.inflate(R.layout.horizontal_popup_menu, null)
        speedPopup =
            PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        speedPopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        var speedOptionsAdapter: OptionClickListener<SpeedOption>? = null

        val groupId = randomViewIdBase()

        speedOptionsAdapter = OptionClickListener(
            { position: Int -> speedOptions.getOrNull(position) },
            ::applySpeedOption, groupId, speedPopup
        )

        popupView.findViewById<LinearLayout?>(R.id.menu_container)?.removeAllViews()
        var defaultView: View? = null
        speedOptions.forEachIndexed { index, speedOption ->
            val child =
                inflater.inflate(
                    R.layout.menu_item_simple_tv,
                    popupView.findViewById<LinearLayout>(R.id.menu_container),
                    false
                )
                    .apply {
                        id = index + groupId
                    }
            (child as? TextView)?.let {
                it.text = speedOption.label
            }
            child.setOnClickListener(speedOptionsAdapter)
            popupView.findViewById<LinearLayout?>(R.id.menu_container)?.addView(child)
            if (speedOption == selectedSpeed) defaultView = child
        }
        // Clicking the default entry applies the selected speed, initially 1X NORMAL, through the
        // same listener as a user tap.
        defaultView?.performClick()
    }

    private fun applySpeedOption(option: SpeedOption?) {
        option?.let {
            // Sets the player's speed; the watch timer counts playbackSpeed truncated to whole
            // seconds, so 0.5X, 1.25X and 1.5X count 1 per second and 2X to 2.5X count 2.
            player?.playbackParameters = option.speed?.let { speed -> PlaybackParameters(speed) }!!
            // watch time never counts slower than real time
            playbackSpeed = (option.speed ?: 1f).coerceAtLeast(1f)
            // Shows the first word of the label, e.g. "1X NORMAL" becomes "1X".
            speedText?.text = getString(R.string.speed, option.label?.split(" ")?.getOrNull(0))
            selectedSpeed = option
        }
    }

    private fun setFullscreen(fullscreen: Boolean) {
        isFullscreen = fullscreen
        val fullscreenButton = controller?.findViewById<ImageView>(R.id.iv_fullscreen)
        // Fullscreen hides the action bar, sets the fullscreen window flag and pins landscape;
        // leaving it forces non-fullscreen, shows the action bar and pins portrait. The player
        // view fills its parent either way.
        if (isFullscreen) {
            fullscreenButton?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.exo_controls_fullscreen_exit
                )
            )
            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            supportActionBar?.hide()
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            findViewById<PlayerView>(R.id.player_view).layoutParams = params
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            fullscreenText?.text = getString(R.string.exit_fullscreen)
        } else {
            fullscreenButton?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.exo_controls_fullscreen_enter
                )
            )
            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
            )
            supportActionBar?.show()
            findViewById<PlayerView>(R.id.player_view).layoutParams = params
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            fullscreenText?.text = getString(R.string.fullscreen)
        }
    }

    private fun exitPlayer() {
        pausePlayback()
        // Reported before release, since the report reads the player's current position.
        sendViewAnalytics()
        subscription?.dispose()
        countDownTimer?.cancel()
        player?.release()
        // Nulling the player keeps onDestroy from running this again.
        player = null
        // Cancelling the scope keeps a pending package check from showing its dialog.
        scope.cancel()
        val intent = Intent()
        // The result returns the sampling settings to the caller with RESULT_OK.
        intent.putExtra(PARAM_SAMPLING_DURATION, samplingDuration)
        intent.putExtra(PARAM_SAMPLING_ENABLED, isSampling)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onBackPressed() = exitPlayer()

    /**
     * Reports watch time and position only when both course and content ids pass isValid. Stats
     * carry the watched time in ms under a duration limit and -1 otherwise, so 90 counted seconds
     * are sent as 90000. watchedSeconds is reset afterwards, so each report covers only the time
     * since the one before.
     */
    private fun sendViewAnalytics() {
        val courseId = content?.courseId?.toInt() ?: AppConstants.ChatOption.INVALID.value
        val contentId = content?.id?.toInt() ?: AppConstants.ChatOption.INVALID.value
        if (courseId.isValid() && contentId.isValid()) {
            // An unknown position, or no player, is reported as 0.
            val currentPosition = if (player?.currentPosition != AppConstants.PLAYER_POSITION_UNKNOWN) player?.currentPosition ?: 0L else 0L
            presenter?.sendVideoStats(contentId.toString(), if (hasVideoMaxDuration) TimeUnit.SECONDS.toMillis(watchedSeconds) else -1L, -1, currentPosition, 2)
            presenter?.sendSubscriberData(SubscriberData(content?.courseId!!, content?.id!!, content?.type ?: -1, AppConstants.AnalyticsEventType.VIEW.value, content?.sourceType, TimeUnit.SECONDS.toMillis(watchedSeconds), currentPosition, !hasVideoMaxDuration))
            watchedSeconds = 0
        }
    }

    /**
     * Sends the view-count event, fired by the watch timer on the fifth playing second when the
     * content has a count limit; it uses the same id guard and position rule as sendViewAnalytics.
     */
    private fun sendCountAnalytics() {
        val courseId = content?.courseId?.toInt() ?: AppConstants.ChatOption.INVALID.value
        val contentId = content?.id?.toInt() ?: AppConstants.ChatOption.INVALID.value
        if (courseId.isValid() && contentId.isValid()) {
            val currentPosition = if (player?.currentPosition != AppConstants.PLAYER_POSITION_UNKNOWN) player?.currentPosition ?: 0L else 0L
            presenter?.sendVideoStats(contentId.toString(), -1L, 1, currentPosition, 1)
            presenter?.sendSubscriberData(SubscriberData(courseId, contentId, content?.type ?: -1, AppConstants.AnalyticsEventType.COUNT.value, content?.sourceType))
        }
    }

    /**
     * View callback with a fetched URL; it is played like a direct one.
     */
    override fun onUrlReceived(url: String?) {
        loadVideo(url)
    }

    /**
     * Called from the watch timer. Stopping the timers keeps this from repeating every second, and
     * the dialog shows only when it exists and is not already visible. OK closes the dialog and
     * exits through exitPlayer; the negative action does nothing.
     */
    private fun onTimeLimitReached() {
        timeLimitReached = true
        pausePlayback()
        subscription?.dispose()
        countDownTimer?.cancel()
        restrictionDialog.takeIf { it?.isVisible == false }?.run {
            setListener(object :
                DialogActionListener {
                override fun onPositiveClick() {
                    dismiss()
                    exitPlayer()
                }

                override fun onNegativeClick() = Unit
            })
            show(supportFragmentManager, MessageDialog.TAG)
        }
    }

    override fun getBaseViewModel(): Any? = null

    @Inject
    fun setPresenter(presenter: OnlineExoPlayerPresenter<OnlineExoPlayerView>) {
        // Called through injection in attachView.
        this.presenter = presenter
    }

    private fun startWatchTimer() {
        var ticks = 0
        // A limit counts as set when it is present and not -1.
        hasVideoMaxCount = content?.videoMaxCount != null && content?.videoMaxCount != -1
        hasVideoMaxDuration =
            content?.videoMaxDuration != null && content?.videoMaxDuration != -1L
        // With a duration limit and 0 here, the first tick already reaches the limit.
        availableDuration = content?.videoDurationAvailable ?: 0

        // A one-second timer, repeated, delivered on the main thread. It also pauses playback on
        // every tick while the device is not secure.
        subscription = Observable.timer(1, TimeUnit.SECONDS).repeat().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                if (!isDeviceSecure()) pausePlayback()
                if (isPlaying) {
                    // Adds the truncated speed per playing second, e.g. 2 at 2X, so faster viewing
                    // uses up the limit faster.
                    watchedSeconds += playbackSpeed.toLong()
                    // ticks caps at 6, so the count report fires once, on the fifth playing second.
                    if (ticks <= 5) ticks++
                    if (ticks == 5 && hasVideoMaxCount) sendCountAnalytics()
                }
                // For example 600000 ms available runs out after 600 counted seconds, which is 300
                // ticks at 2X.
                if (hasVideoMaxDuration && (availableDuration - TimeUnit.SECONDS.toMillis(watchedSeconds)) <= 0) onTimeLimitReached()
            }
    }

    private fun updateSamplingTime(time: Long) {
        // An unknown position, as when there is no player, updates nothing.
        if (AppConstants.PLAYER_POSITION_UNKNOWN != time) {
            if (isSampling) {
                timeBar?.isEnabled = false
                // With 30 free seconds and position 12000 ms, 18000 ms is shown formatted; at
                // 30000 ms the player exits.
                leftTimeText?.text =
                    getString(R.string.free_time, (TimeUnit.SECONDS.toMillis(samplingDuration) - time).formatDuration())
                // Remaining free time is samplingDuration (seconds) minus the current position (ms).
                // Reaching it exits the player.
                if (time >= TimeUnit.SECONDS.toMillis(samplingDuration)) exitPlayer()
            }
        }
    }

    /**
     * Both disabled handlers do nothing, so a click on the greyed seek buttons in sampling has no
     * effect.
     */
    private fun onRewindDisabledClick(view: View?) {
    }

    private fun onForwardDisabledClick(view: View?) {
    }

    /**
     * Counts down the remaining playback time (duration minus position, both in ms) and every 200
     * ms passes the current position to updateSamplingTime. It starts itself on construction, and
     * onFinish does nothing. For example, position 15000 with duration 60000 runs 45000 ms, about
     * 225 ticks.
     */
    inner class PlayerCountDownTimer constructor(currentPosition: Long, totalSeconds: Long) :
        CountDownTimer(totalSeconds - currentPosition, 200) {
        override fun onFinish() = Unit

        init {
            start()
        }

        override fun onTick(millisUntilFinished: Long) {
            updateSamplingTime(player?.currentPosition ?: AppConstants.PLAYER_POSITION_UNKNOWN)
        }
    }

}
