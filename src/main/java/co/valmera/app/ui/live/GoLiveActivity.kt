/*
 * Runs the live-class screen for both tutor and student, joining an Agora RTC video channel and an
 * RTM chat channel through ChatSingleton. Session parameters come from the launch extras, or on
 * the deeplink path from a session fetched by GoLiveViewModel and copied in by applySession.
 * Startup continues through validateAndStart, checkPermissionsAndStart, retryJoin and init, and
 * the view model's LiveData observers decide whether init runs or a finish dialog appears. Engine
 * callbacks inherited from AgoraBaseActivity feed stats, the network indicator and the video
 * grids, while an event-bus subscription handles chat, raise-hand, connection and session-end
 * events. Polls arrive through the static pollCallback, and closeLiveStream tears down RTC and RTM
 * before the view model's session-end LiveData finishes the screen.
 */
package co.valmera.app.ui.live

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import shared.app.core.data.AppPreferences
import shared.app.core.utils.AnalyticsTracker
import app.shared.core.ui.common.utils.ViewUtils
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog
import app.main.core.ui.course.live.poll.adapter.PollOptionAdapter
import app.main.core.ui.live.CameraConfigurationUtils
import app.main.core.ui.live.ChatSingleton
import app.main.core.ui.live.GoLiveViewModel
import app.main.core.ui.live.GoLiveViewModelFactory
import app.main.core.ui.live.events.AttendeeCountEvent
import app.main.core.ui.live.events.ChatMessageEvent
import app.main.core.ui.live.events.ConnectionStateEvent
import app.main.core.ui.live.events.HandLoweredEvent
import app.main.core.ui.live.events.HandRaisedEvent
import app.main.core.ui.live.events.LiveEvent
import app.main.core.ui.live.events.OrientationChangedEvent
import app.main.core.ui.live.events.ParticipantConnectedEvent
import app.main.core.ui.live.events.PrivateMessageEvent
import app.main.core.ui.live.events.RaiseHandAcceptedEvent
import app.main.core.ui.live.events.RaiseHandInvitationEvent
import app.main.core.ui.live.events.RaiseHandPermissionEvent
import app.main.core.ui.live.events.RemoteVideoAllowedEvent
import app.main.core.ui.live.events.SessionEndedEvent
import app.main.core.ui.live.events.StopBroadcastEvent
import app.main.core.ui.live.events.StudentsUpdatedEvent
import app.main.core.ui.live.events.TutorOfflineEvent
import app.main.core.ui.live.events.UserJoinedEvent
import app.main.core.ui.live.models.ClsPlusRtmModel
import app.main.core.ui.live.models.Participant
import app.main.core.ui.live.stats.LocalStatsData
import app.main.core.ui.live.stats.RemoteStatsData
import app.ui.date.AppConstants
import app.ui.date.ErrorLogger
import app.main.core.utils.events.ChatMessage
import app.main.core.utils.rx.ConnectivityHelper
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.liveClasses.LiveSession
import co.valmera.app.data.model.openvidu.CreatedPollData
import co.valmera.app.data.model.openvidu.OptionData
import co.valmera.app.data.model.openvidu.PollResultData
import co.valmera.app.data.model.openvidu.SubmitPollData
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.live.ui.StudentVideoGridContainer
import co.valmera.app.ui.live.ui.VideoGridContainer
import co.valmera.app.ui.live.ui.message.MessageActivity
import co.valmera.mark.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoEncoderConfiguration
import io.agora.rtm.RtmMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import platform.storage.ScopedStorage
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import javax.inject.Inject

class GoLiveActivity : AgoraBaseActivity() {

    companion object {

        /**
         * Lives in the companion object, so every instance shares it. startDurationTimer creates
         * it, and it is cancelled either in onDestroy or by its own task once isClosing turns
         * true.
         */
        var durationTimer: Timer? = null
        /**
         * Wall-clock start that getElapsedTime subtracts from. Only init's count-up branch sets
         * it, just before startDurationTimer.
         */
        var startTimeMillis = 0L
        /**
         * closeLiveStream sets this and startDurationTimer clears it. The timer task reads it each
         * second and cancels itself when it is true.
         */
        var isClosing: Boolean = false

        /**
         * Assigned by initPollController; because of the private setter, only this class can
         * replace it. Callers pass an action code, a JSON payload and a flag; the code selects the
         * chat toggle, the raise-hand toggle, a new poll or poll results.
         */
        var pollCallback: ((Int, String, Boolean) -> Unit)? = null
            private set

        /**
         * Checked by checkPermissionsAndStart and requested with request code 16. When scoped
         * storage is enforced, the write-storage entry is removed and read-storage is appended, so
         * the list keeps three entries either way.
         */
        val permissions: List<String> = mutableListOf(
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        ).apply {
            if (ScopedStorage.isEnforced()) {
                remove("android.permission.WRITE_EXTERNAL_STORAGE")
                add("android.permission.READ_EXTERNAL_STORAGE")
            }
        }

        /**
         * Carries only the session id, the deeplink flag, the existing-session marker, the tutor
         * flag and the trial flag. The app id, channel, token and duration extras that onCreate
         * also reads are not set here, so those fields get values only when the deeplink path
         * fetches the session.
         */
        fun buildIntent(
            context: Context,
            sessionId: Int? = -1,
            isDeeplink: Boolean,
            isExistingSession: String? = null,
            isTutor: Boolean,
            paramIsTrialClass: Boolean? = false
        ): Intent {
            return Intent(context, GoLiveActivity::class.java)
                .putExtra("PARAM_SESSION_ID", sessionId)
                .putExtra("PARAM_IS_DEEPLINK", isDeeplink)
                .putExtra("PARAM_IS_EXISTING_SESSION", isExistingSession)
                .putExtra("EXTRA_IS_TUTOR", isTutor)
                .putExtra("PARAM_IS_TRIAL_CLASS", paramIsTrialClass)
        }
    }

    @Inject
    lateinit var dataManager: AppPreferences

    @Inject
    lateinit var compositeDisposable: CompositeDisposable

    @Inject
    lateinit var schedulerProvider: ConnectivityHelper

    /**
     * Assigned in onCreate right after the online check; any code that runs before that assignment
     * would hit an uninitialized lateinit.
     */
    lateinit var goLiveViewModel: GoLiveViewModel<*>

    /**
     * 0 leaves rotation free, while 1 locks portrait and 2 locks landscape when validateAndStart
     * runs.
     */
    private var orientationMode: Int = 0
    private var popupMenu: PopupMenu? = null

    private var entityId: Int = -1
    private var entityType: Int = -1
    private var batchCode: String? = null

    private var isLandscape = false

    /**
     * Starts at 1 and is replaced by ChatSingleton's participant count and by AttendeeCountEvent.
     * updateAttendeeCount shows it minus one, floored at zero.
     */
    private var attendeeCount = 1

    private var tutorVideoGrid: VideoGridContainer? = null
    private var studentVideoGrid: StudentVideoGridContainer? = null
    /**
     * Filled by setupVideoProfile during init. onLocalVideoStats dereferences it with !!, so local
     * video stats must not arrive before init has run.
     */
    private var videoDimensions: VideoEncoderConfiguration.VideoDimensions? = null

    /**
     * Cancelled in onDestroy. The participant-connected announcement launches on a separate
     * Default-dispatcher scope, not on this one.
     */
    private val coroutineScope: CoroutineScope = MainScope()

    private var isAutoFocusEnabled = false

    private var isTrialClass: Boolean = false

    /**
     * Holds the poll parsed by the new-poll action. resetPollUi keeps it only while isPollPending
     * is true, so that a queued poll can be shown next.
     */
    var createdPoll: CreatedPollData? = null
    /**
     * Holds the answer chosen while offline; a later CONNECTED event resubmits it if the poll
     * timer is still running.
     */
    var selectedOption: OptionData? = null
    private var pollTimer: CountDownTimer? = null
    private var optionAdapter: PollOptionAdapter? = null
    private var isPollEnded = false

    var pollResults = ArrayList<PollResultData>()

    /**
     * True when a new poll arrived while another was on screen; resetPollUi then clears it and
     * calls showPoll for the queued poll.
     */
    var isPollPending = false
    /**
     * Set once results are displayed. From then on the poll's close button resets the poll UI
     * instead of collapsing it.
     */
    var isPollShown = false
    /**
     * Records whether the current answer reached ChatSingleton. When it is false and the timer is
     * still running, a reconnect resends selectedOption.
     */
    var isPollSubmitted = false

    /**
     * True from startPollCountdown until onFinish. While it is true, incoming new-poll actions are
     * ignored entirely.
     */
    private var isPollTimerRunning: Boolean = false

    /**
     * Set when the tutor drops with offline reason 1, so that reconnection keeps the tutor-network
     * snackbar up. The first decoded remote video clears it.
     */
    private var isTutorDisconnected = false
    private var isRemoteVideoAllowed = true

    /**
     * Passed to setRemoteVideoStreamType for every remote user except the tutor as seen by a
     * student.
     */
    private var videoStreamType: Int = AppConstants.YesNo.YES.value

    /**
     * Set when the tutor confirms the exit dialog, so a later SessionEndedEvent does not show the
     * ended-by-tutor dialog to the tutor.
     */
    private var isEndedByTutor = false
    private var isHandRaised = false

    private var isHostedOnWeb = false

    private var isDeeplink: Boolean = false
    /**
     * Cleared when the chat activity opens and set again when it returns RESULT_OK.
     */
    private var isChatResumed: Boolean = true
    private var isVideoMuted = false
    private var isAudioMuted = false
    private var exitDialogHolder: AlertDialog? = null
    private var finishDialog: AlertDialog? = null
    private var liveEndedDialog: AlertDialog? = null
    private var endedByTutorDialog: AlertDialog? = null
    private var isExistingSession: String? = null

    /**
     * This handler and runnable auto-hide the toolbar. Several callers pass them with !!, which
     * relies on onCreate having created them before startup reaches those calls.
     */
    private var hideHandler: Handler? = null
    private var hideRunnable: Runnable? = null

    /**
     * Drives the repeating running-service check that startPeriodicLoop starts; it has nothing to
     * do with the poll UI.
     */
    private var pollHandler: Handler? = null
    private var pollRunnable: Runnable? = null

    /**
     * A single lazily created instance, so the same runnable object can be posted on the poll
     * layout more than once.
     */
    private val resetPollRunnable: Runnable by lazy { Runnable { resetPollUi() } }

    private var isToolbarVisible = false
    private var snackbar: Snackbar? = null
    private var networkImage: ImageView? = null

    private var appId: String? = null

    private var rtcToken: String? = null
    private var rtmToken: String? = null

    private var channelName: String? = null
    private var uid: Int = -1

    private var liveSessionId: Int = -1
    private var title: String? = null
    private var tutorName: String? = null
    /**
     * Counted down one unit per second by startCountdownThread. A null value makes
     * validateAndStart finish the screen, zero or less shows the ended dialog, and 1 on a
     * multiple-course entity switches init to the count-up timer.
     */
    private var expectedDuration: Long? = null
    private lateinit var animator: ObjectAnimator
    /**
     * Interrupted in both onDestroy and closeLiveStream; the interrupt ends its sleep loop.
     */
    private var countdownThread: Thread? = null
    private var raiseHandTimer: Timer? = null

    /**
     * Both timestamps throttle work: the network indicator updates at most once per 10 s, and the
     * network-speed log is written at most once per 30 s.
     */
    private var lastVideoStatsTime: Long = System.currentTimeMillis()
    private var lastNetworkStatsTime: Long = System.currentTimeMillis()

    /**
     * Text of the last network snackbar shown. onNetworkQuality compares against it so the same
     * slow-network snackbar is not rebuilt on each report.
     */
    private var networkMessage: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
        )

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // The layout must be set before any findViewById call below. Injection must run before the
        // view model factory reads dataManager, compositeDisposable and schedulerProvider.
        setContentView(R.layout.activity_go_live)
        injectDependencies()

        // On devices of one specific brand only, startPeriodicLoop checks the running services
        // every 20 s for recording apps.
        if (Build.BRAND.contains("Gionee", ignoreCase = true)) {
            startPeriodicLoop()
        }

        if (isDeviceOnline()) {
            resumeLive()
            return
        }

        hideHandler = Handler()
        hideRunnable = Runnable { hideToolbar() }
        networkImage = findViewById(R.id.image_view_network_speed)
        goLiveViewModel = ViewModelProviders.of(
            this,
            GoLiveViewModelFactory(dataManager, compositeDisposable, schedulerProvider)
        ).get(GoLiveViewModel::class.java)

        // Built once and reused with different messages by both observers below; its OK button
        // finishes the screen.
        finishDialog = buildFinishDialog()

        // All three branches hide the progress bar and show finishDialog. The two known view-model
        // errors are mapped to localized strings, and any other text is shown as it arrived. A
        // null value crashes on the !!.
        goLiveViewModel.getSessionErrorLiveData().observe(this, Observer { error ->
            Log.d("GO_LIVE_ACTIVITY", error)
            val message = error!!
            if (message.contentEquals(goLiveViewModel.getSessionNotStartedError())) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                finishDialog?.setMessage(getString(R.string.tutor_not_started_session))
                finishDialog?.show()
            } else if (message.contentEquals(goLiveViewModel.getUnableToStartError())) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                finishDialog?.setMessage(getString(R.string.unable_to_start_live_session))
                finishDialog?.show()
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                finishDialog?.setMessage(message)
                finishDialog?.show()
            }
        })

        // Only the exact text "success" leads to init(). The unable-to-start error gets its
        // localized message, and any other text is shown raw in finishDialog.
        goLiveViewModel.getJoinSessionLiveData().observe(this, Observer { status ->
            val message = status!!
            if (message.contentEquals("success")) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                init()
            } else if (message.contentEquals(goLiveViewModel.getUnableToStartError())) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                finishDialog?.setMessage(getString(R.string.unable_to_start_live_session))
                finishDialog?.show()
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                finishDialog?.setMessage(message)
                finishDialog?.show()
            }
        })

        // Forwards non-null app-sharing data to the application-wide RxBus; null values are
        // dropped.
        goLiveViewModel.getAppSharingLiveData().observe(this, Observer { appSharingData: AppSharingData? ->
            if (appSharingData != null) {
                (application as ValmeraApplication).getRxBus().send(appSharingData)
            }
        })

        // Fires after endLiveSession completes. It dismisses every dialog, swaps the video for the
        // spinner, then after 2000 ms posts ChatMessage(isTrialClass) on the RxBus and finishes
        // the screen.
        goLiveViewModel.getSessionEndLiveData().observe(this, Observer {
            endedByTutorDialog?.dismiss()
            exitDialogHolder?.dismiss()
            finishDialog?.dismiss()
            liveEndedDialog?.dismiss()
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.live_video_parent_layout).visibility = View.GONE
            Handler(Looper.getMainLooper()).postDelayed({
                (application as ValmeraApplication).getRxBus().send(ChatMessage(isTrialClass))
                finish()
            }, 2000L)
        })

        // Missing extras fall back to null or -1. validateAndStart treats any of those values as a
        // reason to finish.
        appId = intent.getStringExtra("EXTRA_APP_ID")
        uid = intent.getIntExtra("EXTRA_USER_ID", -1)
        channelName = intent.getStringExtra("EXTRA_CHANNEL_NAME")
        rtcToken = intent.getStringExtra("EXTRA_RTC_TOKEN")
        rtmToken = intent.getStringExtra("EXTRA_RTM_TOKEN")
        liveSessionId = intent.getIntExtra("EXTRA_LIVE_SESSION_ID", -1)
        isTutor = intent.getBooleanExtra("EXTRA_IS_TUTOR", false)
        title = intent.getStringExtra("EXTRA_TITLE")
        tutorName = intent.getStringExtra("EXTRA_NAME")
        expectedDuration = intent.getLongExtra("EXTRA_DURATION", -1L)
        isExistingSession = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        // Passes display and camera options to setters inherited from AgoraBaseActivity; later
        // code reads them back through getAspectRatioShow and getFaceDetectionShow.
        setVideoShow(intent.getIntExtra("EXTRA_IS_LIVE_PRO", AppConstants.YesNo.NO.value))
        setAspectRatioShow(intent.getIntExtra("EXTRA_SHOW_ASPECT_RATIO", AppConstants.YesNo.YES.value))
        setFaceDetectionShow(intent.getIntExtra("EXTRA_SHOW_FACE_DETECTION", AppConstants.YesNo.YES.value))
        setCameraProfileMobile(intent.getStringExtra("EXTRA_CAMERA_PROFILE_MOBILE"))
        videoStreamType = intent.getIntExtra("EXTRA_LOW_QUALITY", AppConstants.YesNo.YES.value)
        orientationMode = intent.getIntExtra("EXTRA_ORIENTATION_MODE", 0)

        isDeeplink = intent.getBooleanExtra("PARAM_IS_DEEPLINK", false)
        // Used only on the deeplink path; -1 means no session can be fetched.
        val sessionId = intent.getIntExtra("PARAM_SESSION_ID", -1)
        isTutor = intent.getBooleanExtra("EXTRA_IS_TUTOR", false)
        isTrialClass = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)
        entityId = intent.getIntExtra("EXTRA_ENTITY_ID", -1)
        entityType = intent.getIntExtra("EXTRA_ENTITY_TYPE", -1)
        batchCode = intent.getStringExtra("EXTRA_BATCH_CODE")

        if (!isTutor) networkImage?.visibility = View.GONE
        // A normal launch validates right away. A deeplink with an id reuses the view model's
        // cached session if one exists, for instance after recreation, or fetches it and continues
        // in the observer. A deeplink with id -1 starts nothing.
        if (!isDeeplink) {
            if (validateAndStart()) checkPermissionsAndStart()
        } else if (sessionId != -1) {
            if (goLiveViewModel.getLiveSessionLiveData().value != null) {
                val model = goLiveViewModel.getLiveSessionLiveData().value
                applySession(sessionId, model?.data)
            } else {
                goLiveViewModel.fetchLiveSession(sessionId, isTutor, isExistingSession)
                goLiveViewModel.getLiveSessionLiveData().observe(this, Observer { model ->
                    val data = model.data
                    // applySession sets isHostedOnWeb again from the same data, so this assignment
                    // only matters if applySession ever runs without it.
                    isHostedOnWeb = if (data == null) false else data.isHostedOnWeb == 1
                    applySession(sessionId, data)
                })
            }
        }

        // Installs the static poll callback on every path that reaches the end of onCreate,
        // including a deeplink whose fetch is still pending.
        initPollController()

        // Only students get the floating overlay with their name and display id, which is why the
        // TutorOfflineEvent branch can cancel animator only for students.
        if (!isTutor) {
            startFloatingAnimation()
        }
    }

    /**
     * Hands the resumed state to AgoraBaseActivity: resumeLive when isDeviceOnline reports true,
     * otherwise checkSession.
     */
    override fun onResume() {
        super.onResume()
        if (isDeviceOnline()) resumeLive()
        else checkSession()
    }

    /**
     * Removes the pending recording-check and toolbar-hide callbacks, cancels the shared duration
     * timer and the coroutine scope, and interrupts the countdown thread before calling super.
     */
    override fun onDestroy() {
        pollRunnable?.let { pollHandler?.removeCallbacks(it) }
        hideRunnable?.let { hideHandler?.removeCallbacks(it) }
        durationTimer?.cancel()
        coroutineScope.cancel()
        val thread = countdownThread
        if (thread != null && thread.isAlive) {
            thread.interrupt()
        }
        super.onDestroy()
    }

    /**
     * Back never leaves directly; it opens the exit confirmation. Until validateAndStart has built
     * that dialog, pressing back does nothing.
     */
    override fun onBackPressed() {
        exitDialogHolder?.show()
    }

    /**
     * Orientation values 0, 2 and 6 switch the video grids side by side, and 1 stacks them; any
     * other value leaves the layout unchanged.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        println(newConfig.orientation)
        val orientation = newConfig.orientation
        if (orientation == 0 || orientation == 2 || orientation == 6) {
            setLandscapeLayout()
        } else if (orientation == 1) {
            setPortraitLayout()
        }
    }

    /**
     * 1313 is the request code used by openChat. RESULT_OK clears the unread dot and restores the
     * caption margins; RESULT_CANCELED ends the whole live session.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1313) {
            if (resultCode == RESULT_OK) {
                hideChatDot()
                resetTextShowMargins()
                isChatResumed = true
            } else if (resultCode == RESULT_CANCELED) {
                goLiveViewModel.endLiveSession(liveSessionId)
            }
        }
    }

    /**
     * Request 16 comes from requestPermissions. The loop stops at the first permission that needs
     * a rationale or is still denied, and either case shows a toast and finishes. isAllGranted
     * becomes true only if every entry passes, so an empty array from a cancelled request starts
     * nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 16) {
            var isAllGranted = false
            for (permission in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    showPermissionRequiredAndExit()
                    isAllGranted = false
                    break
                }
                if (!hasPermission(permission)) {
                    showEnablePermissionsAndExit()
                    isAllGranted = false
                    break
                }
                isAllGranted = true
            }
            if (isAllGranted) {
                retryJoin()
            }
        }
    }

    /**
     * Clears the stats manager after the finish request; getStatsManager may return null, in which
     * case the clear is skipped.
     */
    override fun finish() {
        super.finish()
        getStatsManager()?.clear()
    }

    /**
     * Only the listed engine error codes end the session. Each one is logged with its code and
     * posted as SessionEndedEvent with reason "RTC (code)"; for 17 the ended dialog shows its
     * message followed by " (RTC (17))".
     */
    override fun onRtcError(code: Int) {
        if (code == 17 || code == 123 || code == 134 || code == 101 || code == 102 || code == 109 || code == 110) {
            val params = Bundle()
            params.putInt("error_code", code)
            logRtcEvent(channelName, uid, "rtc_error", params)
            ChatSingleton.getInstance().getEventBus().post(SessionEndedEvent("RTC ($code)"))
        }
    }

    /**
     * For user type 0 a user is registered as soon as the engine reports them. User type 1 waits
     * until their first video frame decodes, and addParticipant acts only for the tutor in both
     * cases.
     */
    override fun onRemoteUserAdded(uid: Int) {
        if (getUserType() == 0) {
            addParticipant(uid)
        }
    }

    /**
     * Returns early when stats are disabled. Otherwise it writes delay, jitter buffer, loss and
     * the quality name into that uid's remote stats entry; a null stats manager crashes on the !!.
     */
    override fun onRemoteAudioStats(stats: IRtcEngineEventHandler.RemoteAudioStats?) {
        if (stats != null) {
            if (!getStatsManager()!!.isEnabled()) return
            val statsData = getStatsManager()?.getStatsData(stats.uid) as RemoteStatsData?
            statsData?.setNetworkDelay(stats.networkTransportDelay)
            statsData?.setJitterBufferDelay(stats.jitterBufferDelay)
            statsData?.setAudioLossRate(stats.audioLossRate)
            statsData?.setAudioQuality(getStatsManager()?.getQualityName(stats.quality))
        }
    }

    /**
     * Quality is stored per uid, in the tutor's own stats manager or in the remote one for
     * students. Then, at most once per 10 s, the indicator follows rx quality while video is muted
     * and tx quality otherwise. For example, tx 5 for a tutor shows the poor icon and an orange
     * slow-network snackbar unless that same message was the last one shown.
     */
    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        val manager = getStatsManager() ?: return
        if (!manager.isEnabled()) return
        val statsManager = if (isTutor) getStatsManager() else getRemoteStatsManager()
        val statsData = statsManager?.getStatsData(uid) as LocalStatsData?
        if (statsData != null) {
            statsData.setSendQuality(statsManager?.getQualityName(txQuality))
            statsData.setRecvQuality(statsManager?.getQualityName(rxQuality))
        }

        if (System.currentTimeMillis() - lastNetworkStatsTime > 10000L) {
            lastNetworkStatsTime = System.currentTimeMillis()
            when (if (isVideoMuted) rxQuality else txQuality) {
                1 -> {
                    networkImage?.setImageResource(R.drawable.ic_excellent)
                    dismissSnackbarAsync()
                }
                2 -> {
                    networkImage?.setImageResource(R.drawable.ic_average)
                    dismissSnackbarAsync()
                }
                3 -> {
                    networkImage?.setImageResource(R.drawable.ic_poor)
                    dismissSnackbarAsync()
                }
                4, 5, 6 -> {
                    networkImage?.setImageResource(R.drawable.ic_poor)
                    // Before Lollipop a toast stands in for the snackbar, and both roles get the
                    // tutor wording there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (isTutor && networkMessage != resources.getString(R.string.network_slow_error)) {
                            val message = resources.getString(R.string.network_slow_error)
                            showNetworkSnackbar(R.color.colorMandarinPearl, message)
                        } else if (!isTutor && networkMessage != resources.getString(R.string.network_slow_error_student)) {
                            val message = resources.getString(R.string.network_slow_error_student)
                            showNetworkSnackbar(R.color.colorDarkGray, message)
                        }
                    } else {
                        showToast(resources.getString(R.string.network_slow_error))
                    }
                }
                else -> {
                    networkImage?.setImageResource(R.drawable.ic_poor)
                }
            }
        }
    }

    /**
     * The engine may call this off the main thread, hence runOnUiThread. A student whose tutor uid
     * leaves with reason 0 or 1 posts TutorOfflineEvent, which shows the network snackbar for
     * reason 1 and cancels the floating animation otherwise.
     */
    override fun onUserOffline(uid: Int, reason: Int) {
        runOnUiThread {
            removeRemoteUser(uid)
            if ((reason == 0 || reason == 1) && !isTutor) {
                val manager = ChatSingleton.getInstance()
                if (uid == manager.getTutorUid()) {
                    manager.getEventBus().post(TutorOfflineEvent(reason))
                }
            }
        }
    }

    override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        }
    }

    /**
     * Grid and participant work runs on the UI thread. The flag reset and the snackbar dismissal
     * run on the callback thread, and dismissSnackbarAsync posts its own work to the UI thread.
     */
    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        runOnUiThread {
            addRemoteUser(uid)
            if (getUserType() == 1) {
                addParticipant(uid)
            }
        }
        isTutorDisconnected = false
        dismissSnackbarAsync()
    }

    /**
     * Session-wide RTC stats go into the local stats entry, which is stored under key 0.
     */
    override fun onRtcStats(stats: IRtcEngineEventHandler.RtcStats?) {
        if (stats != null) {
            if (!getStatsManager()!!.isEnabled()) return
            val statsData = getStatsManager()?.getStatsData(0) as LocalStatsData?
            statsData?.setLastMileDelay(stats.lastmileDelay)
            statsData?.setVideoSendBitrate(stats.txVideoKBitRate)
            statsData?.setVideoRecvBitrate(stats.rxVideoKBitRate)
            statsData?.setAudioSendBitrate(stats.txAudioKBitRate)
            statsData?.setAudioRecvBitrate(stats.rxAudioKBitRate)
            statsData?.setCpuAppUsage(stats.cpuAppUsage)
            statsData?.setCpuTotalUsage(stats.cpuTotalUsage)
            statsData?.setSendLossRate(stats.txPacketLossRate)
            statsData?.setRecvLossRate(stats.rxPacketLossRate)
        }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        Log.d("GO_LIVE_ACTIVITY", "User with uid $uid joined")
        ChatSingleton.getInstance().refreshParticipants()
    }

    /**
     * Width and height come from the configured encoder dimensions, not from the stats. Every 30 s
     * the send and receive quality strings recorded by onNetworkQuality are logged as
     * rtc_network_speed.
     */
    override fun onLocalVideoStats(stats: IRtcEngineEventHandler.LocalVideoStats?) {
        if (stats != null) {
            val statsData = getStatsManager()?.getStatsData(0) as LocalStatsData?
            statsData?.setWidth(videoDimensions!!.width)
            statsData?.setHeight(videoDimensions!!.height)
            statsData?.setFrameRate(stats.sentFrameRate)
            if (System.currentTimeMillis() - lastVideoStatsTime > 30000L) {
                lastVideoStatsTime = System.currentTimeMillis()
                val statsManager = if (isTutor) getStatsManager() else getRemoteStatsManager()
                val localStatsData = statsManager?.getStatsData(0) as LocalStatsData?
                if (localStatsData != null) {
                    val params = Bundle()
                    params.putString("send_network_quality", localStatsData.getSendQuality())
                    params.putString("recv_network_quality", localStatsData.getRecvQuality())
                    logRtcEvent(channelName, uid, "rtc_network_speed", params)
                }
            }
        }
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        Log.d("GO_LIVE_ACTIVITY", "User with uid $uid joined channel $channel")
    }

    override fun onTokenExpiring(token: String?) {}

    override fun onRemoteAudioMuted(uid: Int) {}

    /**
     * Converts each dp margin to pixels with the current density and truncates it. At density 2.0,
     * 20 dp becomes 40 px and 10.3 dp becomes 20 px. Views without margin params are left
     * unchanged.
     */
    fun setViewMargins(view: View, left: Float, top: Float, right: Float, bottom: Float) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val leftPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                left,
                resources.displayMetrics
            )
            val rightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                right,
                resources.displayMetrics
            )
            val bottomPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                bottom,
                resources.displayMetrics
            )
            val topPx =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, resources.displayMetrics)

            val p = view.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(leftPx.toInt(), topPx.toInt(), rightPx.toInt(), bottomPx.toInt())
            view.requestLayout()
        }
    }

    /**
     * The snackbar stays until dismissed, is pinned to the top centre of flSnackbarParent, slides
     * in and carries the radio icon. Storing the text in networkMessage is what lets
     * onNetworkQuality avoid repeating the same message.
     */
    fun showNetworkSnackbar(color: Int, message: String) {
        networkMessage = message
        snackbar = Snackbar.make(findViewById(R.id.flSnackbarParent), message, Snackbar.LENGTH_INDEFINITE)
            .setBackgroundTint(ContextCompat.getColor(this, color))
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        snackbar?.view?.layoutParams = params
        snackbar?.animationMode = Snackbar.ANIMATION_MODE_SLIDE
        snackbar?.let {
            it.setSnackbarIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_radio, null))
        }
        snackbar?.show()
    }

    fun Snackbar.setSnackbarIcon(drawable: Drawable?): Snackbar {
        // the icon is placed on the text view of the snackbar currently held by the activity
        val view = snackbar?.view?.findViewById<TextView>(R.id.snackbar_text) as TextView
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        view.compoundDrawablePadding =
            resources.getDimensionPixelOffset(R.dimen._8sdp)
        return this
    }

    /**
     * Posts to the UI thread, so engine callbacks on other threads can call it; it does nothing
     * unless a snackbar is currently shown.
     */
    fun dismissSnackbarAsync() {
        runOnUiThread {
            if (snackbar?.isShown == true) {
                snackbar?.dismiss()
            }
        }
    }

    /**
     * Finishes and returns false when any connection field is empty or -1. Otherwise it locks the
     * orientation, sets up role-specific controls and their listeners, and subscribes to the live
     * event bus. Both applySession and a normal launch call it, and only a true result leads to
     * the permission check.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun validateAndStart(): Boolean {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(channelName) || TextUtils.isEmpty(rtcToken) ||
            TextUtils.isEmpty(rtmToken) || uid == -1 || liveSessionId == -1
        ) {
            finish()
            return false
        }

        // A null duration finishes the screen and returns false. Zero or a negative value shows
        // the ended dialog, but setup still continues.
        expectedDuration?.let {
            if (it <= 0L) {
                showLiveEndedDialog()
            }
        } ?: return false.also { finish() }

        when (orientationMode) {
            1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // Seeds the attendee count from ChatSingleton; later AttendeeCountEvents replace it.
        attendeeCount = ChatSingleton.getInstance().getParticipantCount()

        ChatSingleton.getInstance().setTypeOfUserUsingFlag(isTutor)

        findViewById<TextView>(R.id.tvHeading).text = title
        // The message depends on the role. Confirming closes the stream and, for a tutor, also
        // suppresses the ended-by-tutor dialog.
        exitDialogHolder = buildErrorDialog(
            if (isTutor) getString(R.string.tutor_exit_message) else getString(R.string.student_exit_message)
        )
        (application as ValmeraApplication).liveSessionId = liveSessionId

        // Students start with only raise hand, chat and optionally aspect ratio. The mic, video
        // and camera-flip buttons appear later in startBroadcast.
        if (!isTutor) {
            findViewById<ImageView>(R.id.live_btn_mute_audio).visibility = View.GONE
            findViewById<ImageView>(R.id.live_btn_mute_video).visibility = View.GONE
            findViewById<ImageView>(R.id.ivMore).visibility = View.GONE
            findViewById<ImageView>(R.id.live_btn_raise_hand).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTextShow).visibility = View.GONE
            findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.GONE
            findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
            findViewById<TextView>(R.id.tvName).visibility = View.GONE

            if (ViewUtils.isTrue(getAspectRatioShow())) findViewById<ImageView>(R.id.ivAspectRatio).visibility = View.VISIBLE
            else findViewById<ImageView>(R.id.ivAspectRatio).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.live_btn_mute_audio).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.live_btn_mute_video).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivMore).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.GONE
            findViewById<ImageView>(R.id.live_btn_raise_hand).visibility = View.GONE
            findViewById<ImageView>(R.id.ivAspectRatio).visibility = View.GONE
        }

        // Both the end button and the back arrow go through onBackPressed, so each one shows the
        // same exit confirmation.
        findViewById<ImageView>(R.id.live_btn_end_session).setOnClickListener {
            showToolbar(hideHandler, hideRunnable)
            onBackPressed()
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            showToolbar(hideHandler, hideRunnable)
            onBackPressed()
        }

        // Both dialogs are built once with the current uid. Each click checks permission first,
        // then connection state, then whether the hand is already raised, and shows the stop or
        // request dialog to match. A null connection state crashes on the !!.
        val raiseHandDialogYes = buildRaiseHandDialog(getString(R.string.raise_hand_sure), true, uid)
        val raiseHandDialogNo = buildRaiseHandDialog(getString(R.string.raise_hand_stop), false, uid)
        findViewById<ImageView>(R.id.live_btn_raise_hand).setOnClickListener {
            Log.e("GO_LIVE_ACTIVITY", " live_btn_raise_hand click")
            val manager = ChatSingleton.getInstance()
            if (manager.isRaiseHandAllowed()) {
                showToolbar(hideHandler, hideRunnable)
                if (manager.getConnectionState()!!.contentEquals("CONNECTED")) {
                    if (isHandRaised) {
                        if (!raiseHandDialogNo.isShowing) raiseHandDialogNo.show()
                    } else if (!raiseHandDialogYes.isShowing) {
                        raiseHandDialogYes.show()
                    }
                } else {
                    showToast(getString(R.string.poor_network_connection))
                }
            } else {
                showToast(resources.getString(R.string.tutor_disabled_raise_hand))
            }
        }

        // Flips the flag first, so the toast, the icon and the engine call all reflect the new
        // state.
        findViewById<ImageView>(R.id.live_btn_mute_audio).setOnClickListener {
            showToolbar(hideHandler, hideRunnable)
            isAudioMuted = !isAudioMuted
            if (isAudioMuted) {
                showToast(R.string.mic_disabled)
                findViewById<ImageView>(R.id.live_btn_mute_audio).setImageResource(R.drawable.ic_mute_live_audio)
            } else {
                showToast(R.string.mic_enabled)
                findViewById<ImageView>(R.id.live_btn_mute_audio).setImageResource(R.drawable.ic_unmute_live_audio)
            }
            getRtcEngine()?.muteLocalAudioStream(isAudioMuted)
        }

        // isVideoMuted also decides whether onNetworkQuality reads rx or tx quality.
        findViewById<ImageView>(R.id.live_btn_mute_video).setOnClickListener {
            showToolbar(hideHandler, hideRunnable)
            isVideoMuted = !isVideoMuted
            if (isVideoMuted) {
                showToast(R.string.video_paused)
                findViewById<ImageView>(R.id.live_btn_mute_video).setImageResource(R.drawable.ic_mute_video)
            } else {
                showToast(R.string.video_resumed)
                findViewById<ImageView>(R.id.live_btn_mute_video).setImageResource(R.drawable.ic_unmute_video)
            }
            getRtcEngine()?.muteLocalVideoStream(isVideoMuted)
        }

        setupPopupMenu(findViewById<ImageView>(R.id.ivMore))
        findViewById<ImageView>(R.id.ivMore).setOnClickListener {
            popupMenu?.show()
        }

        findViewById<ImageView>(R.id.ivAspectRatio).setOnClickListener {
            toggleAspectRatio()
        }

        // Face auto-focus starts off, matching isAutoFocusEnabled. The single toggleAspectRatio
        // call flips the render mode once, which also sets the matching icon.
        getRtcEngine()?.setCameraAutoFocusFaceModeEnabled(false)
        toggleAspectRatio()

        findViewById<ImageView>(R.id.ivStudentCameraFlip).setOnClickListener {
            showToolbar(hideHandler, hideRunnable)
            getRtcEngine()?.switchCamera()
        }

        // Events are observed on the main thread, and the subscription is held by the injected
        // CompositeDisposable. Errors are only printed, so an error ends the subscription and
        // later events are no longer handled.
        compositeDisposable.add(
            ChatSingleton.getInstance().getEventBus().toObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ event: LiveEvent? ->
                    if (event != null) {
                        when (event) {
                            is TutorOfflineEvent -> {
                                // Runs only for students. Reason 1 shows the tutor-network
                                // snackbar and marks the tutor as disconnected; any other or
                                // missing reason stops the floating animation.
                                if (!isTutor) {
                                    val reason = event.getReason()
                                    if (reason == null || reason != 1) {
                                        animator.cancel()
                                    } else {
                                        val message = resources.getString(R.string.network_issue_tutor_end_error)
                                        showNetworkSnackbar(R.color.colorDarkGray, message)
                                        isTutorDisconnected = true
                                    }
                                }
                            }
                            is ParticipantConnectedEvent -> {
                                Log.e("GO_LIVE_ACTIVITY", " OnParticipantConnected")
                                ChatSingleton.getInstance().notifyParticipantConnected(dataManager.getUserId().toString())
                            }
                            is ConnectionStateEvent -> {
                                // On reconnect the participant announcement goes out on a
                                // background dispatcher. An answer stored while offline is
                                // resubmitted if the poll is still running and unsent; otherwise
                                // the stored choice is dropped. The tutor-network snackbar stays
                                // while the tutor is still marked disconnected.
                                if (event.getState() == "CONNECTED") {
                                    Log.i("GO_LIVE_ACTIVITY", " sendParticipantConnectedEvent")
                                    CoroutineScope(Dispatchers.Default).launch {
                                        sendParticipantConnected()
                                    }
                                    if (isPollTimerRunning && !isPollSubmitted) {
                                        createdPoll?.let { poll ->
                                            selectedOption?.let { option ->
                                                submitPollAnswer(poll, option)
                                            }
                                        }
                                    } else {
                                        selectedOption = null
                                    }
                                    if (isTutorDisconnected) {
                                        val message = resources.getString(R.string.network_issue_tutor_end_error)
                                        showNetworkSnackbar(R.color.colorDarkGray, message)
                                    } else {
                                        dismissSnackbarAsync()
                                    }
                                }
                            }
                            is ChatMessageEvent -> showChatDot()
                            is PrivateMessageEvent -> showChatDot()
                            is OrientationChangedEvent -> handleOrientationChange()
                            is SessionEndedEvent -> {
                                dismissSnackbarAsync()
                                showEndedByTutorDialog(event.getReason())
                            }
                            is AttendeeCountEvent -> {
                                attendeeCount = event.getCount()
                                updateAttendeeCount()
                            }
                            is RaiseHandAcceptedEvent -> {
                                if (!isTutor) {
                                    startBroadcast()
                                }
                            }
                            is RaiseHandInvitationEvent -> {
                                if (event.getInvitation() != null) {
                                    if (!event.getInvitation()?.content.isNullOrEmpty()) {
                                        restartRaiseHandTimer()
                                    }
                                }
                            }
                            is HandLoweredEvent -> {
                                isHandRaised = false
                                runOnUiThread {
                                    findViewById<ImageView>(R.id.live_btn_raise_hand).setImageResource(R.drawable.ic_hand_raise)
                                }
                            }
                            is StopBroadcastEvent -> {
                                val userId = event.getUserId()
                                if (userId != null && userId == uid.toString()) {
                                    stopBroadcast()
                                }
                            }
                            is HandRaisedEvent -> {
                                isHandRaised = true
                                findViewById<ImageView>(R.id.live_btn_raise_hand).setImageResource(R.drawable.ic_hand_raised)
                            }
                            is UserJoinedEvent -> {
                                if (event.getUserId() != null) {
                                    val userId = event.getUserId()
                                    if (userId == null || userId != uid) {
                                        goLiveViewModel.fetchUserMeta(event.getUserId()!!)
                                    }
                                }
                            }
                            is RemoteVideoAllowedEvent -> {
                                if (!isTutor) {
                                    isRemoteVideoAllowed = event.isAllowed()
                                }
                            }
                            is RaiseHandPermissionEvent -> {
                                if (!isTutor) {
                                    ChatSingleton.getInstance().setRaiseHandAllowed(event.isAllowed())
                                }
                            }
                        }
                    }
                }, { it.printStackTrace() })
        )

        // Taps on the main area or the bottom bar bring the toolbar back and restart its 2.5 s
        // auto-hide.
        findViewById<RelativeLayout>(R.id.rlMain).setOnClickListener {
            showToolbar(hideHandler, hideRunnable)
        }

        findViewById<LinearLayout>(R.id.bottom_container).setOnClickListener {
            showToolbar(hideHandler, hideRunnable)
        }

        // A usable session goes on to the permission check; otherwise the screen has been finished.
        return true
    }

    /**
     * Not cancelable, so OK is the only way out, and OK closes the stream. A failure while showing
     * the dialog is printed and swallowed.
     */
    fun showLiveEndedDialog() {
        val dialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.live_class_has_been_ended))
            .setPositiveButton(getString(R.string.okay)) { dialog, _ ->
                dialog.dismiss()
                closeLiveStream()
            }
            .setCancelable(false).create()
        liveEndedDialog = dialog

        try {
            if (!dialog.isShowing)
                liveEndedDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The dialog is created only on the first call, so the reason from the first call stays in its
     * message and later reasons are not shown. With reason "RTC (17)" the text reads as the ended
     * message followed by " (RTC (17))".
     */
    fun showEndedByTutorDialog(reason: String?) {
        if (isEndedByTutor) return
        var message = getString(R.string.live_session_ended_by_tutor)
        if (!TextUtils.isEmpty(reason)) {
            message = "$message ($reason)"
        }
        if (endedByTutorDialog == null) {
            endedByTutorDialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.okay)) { dialog, _ ->
                    dialog.dismiss()
                    closeLiveStream()
                }
                .setCancelable(false).create()
        }
        if (endedByTutorDialog?.isShowing == false) {
            endedByTutorDialog?.show()
        }
    }

    /**
     * Shown by updateCountdown when the countdown reaches zero. It cannot be cancelled, the
     * negative action does nothing, and the positive action closes the stream.
     */
    fun showTimeExceededDialog() {
        val title = getString(R.string.time_exceed_warning)
        val message = getString(R.string.live_class_ended)
        val buttonText = getString(R.string.end_session)
        val dialog = ConfirmDialog(
            this, 1, R.drawable.ic_timeelapse_dialog, title, message, buttonText,
            object : ConfirmDialog.ConfirmationDialogListener {
                override fun onPositiveClick(requestCode: Int) {
                    closeLiveStream()
                }

                override fun onNegativeClick(requestCode: Int) {}
            }, false, "", false
        )
        dialog.setCancelable(false)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * OK logs the end click to analytics, marks a tutor's own exit so the ended-by-tutor dialog is
     * skipped, and closes the stream. Cancel only dismisses the dialog.
     */
    fun buildErrorDialog(message: String): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                cleverTapEventRegister("Live Class end click", liveSessionId, batchCode)
                if (isTutor) {
                    isEndedByTutor = true
                }
                dialog.dismiss()
                closeLiveStream()
            }
            .setNegativeButton(getString(R.string.cancel_caps)) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
    }

    /**
     * Has no message of its own; the observers in onCreate set one before each show.
     */
    fun buildFinishDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                finish()
            }
            .setCancelable(false)
            .create()
    }

    /**
     * Confirming a raise asks ChatSingleton to send the request. Confirming a stop calls
     * stopBroadcast, which also lowers the hand and notifies ChatSingleton.
     */
    fun buildRaiseHandDialog(message: String, toRaise: Boolean, userId: Int): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
                if (toRaise) {
                    ChatSingleton.getInstance().requestRaiseHand()
                } else {
                    stopBroadcast()
                }
            }
            .setNegativeButton(getString(R.string.cancel_caps)) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
    }

    /**
     * The RTC listener is unregistered before leaving, so no engine callbacks reach the screen
     * during teardown. isClosing stops the duration timer on its next tick. endLiveSession leads
     * to the session-end observer, which finishes the screen 2 s later.
     */
    fun closeLiveStream(reason: Int? = null) {
        isClosing = true
        unregisterRtcListener(this)
        getRtcEngine()?.leaveChannel()
        RtcEngine.destroy()
        val manager = ChatSingleton.getInstance()
        manager.leaveRtmChannel()
        manager.logoutRtm()
        setSessionEnded(true)
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        (application as ValmeraApplication).liveSessionId = -1
        goLiveViewModel.endLiveSession(liveSessionId, reason)
        val thread = countdownThread
        if (thread != null && thread.isAlive) {
            thread.interrupt()
        }
    }

    /**
     * Sends ACTION, sessionId and batchCode when present to AnalyticsTracker. Any exception is
     * logged and not rethrown, so the exit flow continues.
     */
    fun cleverTapEventRegister(action: String, sessionId: Int, batchCode: String?) {
        try {
            val params = HashMap<String, Any>()
            params["ACTION"] = action
            if (batchCode != null) {
                params["batchCode"] = batchCode
            }
            params["sessionId"] = sessionId
            AnalyticsTracker.trackEvent(params, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Fades the bars in over 500 ms. If they were already visible, the pending hide is cancelled,
     * and with recursive true a new hide is posted for 2500 ms later. With recursive false, as at
     * the five-minute warning, the bars stay up until another call reposts the hide.
     */
    fun showToolbar(handler: Handler?, runnable: Runnable?, recursive: Boolean = true) {
        if (isToolbarVisible && runnable != null && handler != null) handler.removeCallbacks(runnable)
        isToolbarVisible = true
        findViewById<RelativeLayout>(R.id.llToolbar).animate().alpha(1f).duration = 500
        findViewById<LinearLayout>(R.id.bottom_container).animate().alpha(1f).duration = 500

        findViewById<LinearLayout>(R.id.bottom_container).visibility = View.VISIBLE
        // Only a student of user type 1 with a raised hand broadcasts video, so only then is
        // camera flip offered.
        if (isHandRaised && getUserType() == 1) {
            findViewById<ImageView>(R.id.ivStudentCameraFlip).animate().alpha(1f).duration = 500
            findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.VISIBLE
        }

        if (recursive && runnable != null && handler != null) handler.postDelayed(runnable, 2500L)
    }

    /**
     * Runs from hideRunnable. Besides fading the bars, it closes the popup menu so the menu never
     * floats over hidden controls.
     */
    fun hideToolbar() {
        isToolbarVisible = false
        findViewById<RelativeLayout>(R.id.llToolbar).animate().alpha(0f).duration = 500
        findViewById<LinearLayout>(R.id.bottom_container).animate().alpha(0f).duration = 500
        popupMenu?.dismiss()
        findViewById<LinearLayout>(R.id.bottom_container).visibility = View.INVISIBLE
        if (isHandRaised) {
            findViewById<ImageView>(R.id.ivStudentCameraFlip).animate().alpha(0f).duration = 500
            findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.GONE
        }
    }

    fun showChatDot() {
        findViewById<ImageView>(R.id.ivChat).setImageResource(R.drawable.ic_chat)
    }

    fun hideChatDot() {
        findViewById<ImageView>(R.id.ivChat).setImageResource(R.drawable.ic_chat_without_dot)
    }

    /**
     * java.util.Timer runs on its own thread, so the toast goes through runOnUiThread. Cancelling
     * inside the task stops that timer's thread once the toast is posted.
     */
    fun restartRaiseHandTimer() {
        Log.d("GO_LIVE_ACTIVITY", "Restarting timer")
        raiseHandTimer?.cancel()
        raiseHandTimer = Timer()
        raiseHandTimer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    showToast(getString(R.string.new_raise_hand_request))
                }
                raiseHandTimer?.cancel()
                raiseHandTimer?.purge()
            }
        }, 2000L)
    }

    /**
     * Sends a PARTICIPANT_CONNECTED message with a random id, the current time and the user id as
     * JSON. Nothing is sent while ChatSingleton has no RTM client.
     */
    fun sendParticipantConnected() {
        val clsPlusRtmModel = ClsPlusRtmModel()
        clsPlusRtmModel.setMessageId(UUID.randomUUID().toString())
        clsPlusRtmModel.setTimestamp(System.currentTimeMillis())
        clsPlusRtmModel.setType("PARTICIPANT_CONNECTED")
        clsPlusRtmModel.setUserId(dataManager.getUserId().toString())

        val manager = ChatSingleton.getInstance()
        val rtmMessage: RtmMessage? = manager.getRtmManager()?.getRtmClient()?.createMessage()
        val text = Gson().toJson(clsPlusRtmModel)
        rtmMessage?.text = text
        rtmMessage?.let {
            manager.sendChannelMessage(it)
        }
    }

    fun injectDependencies() {
        getActivityComponent().inject(this)
    }

    /**
     * The first check is posted at once. The finally block reposts every 20 s even after an
     * exception, and onDestroy removes the pending post.
     */
    fun startPeriodicLoop() {
        pollHandler = Handler()
        pollRunnable = object : Runnable {
            override fun run() {
                try {
                    checkScreenRecording()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    pollHandler?.postDelayed(this, 20000L)
                }
            }
        }
        pollRunnable?.let { pollHandler?.post(it) }
    }

    /**
     * Scans up to 64 running services. Any class name containing the lowercase text "record" shows
     * a toast and finishes; the loop does not stop, so several matches show several toasts.
     */
    fun checkScreenRecording() {
        val activityManager = getSystemService("activity") as ActivityManager
        val runningServices = activityManager.getRunningServices(64)
        for (index in 0 until runningServices.size) {
            val className = runningServices[index].service.className
            if (className.contains("record")) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.kindly_avoid_recording_video_to_continue_watching),
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    /**
     * Hides the poll and restores the duration text. createdPoll survives only when a queued poll
     * is pending, and in that case showPoll runs at the end with it.
     */
    fun resetPollUi() {
        findViewById<View>(R.id.includePollLayout)?.visibility = View.GONE
        findViewById<TextView>(R.id.tvDuration)?.visibility = View.VISIBLE
        optionAdapter = null
        if (!isPollPending) createdPoll = null
        selectedOption = null
        pollTimer?.cancel()
        isPollEnded = false
        isPollShown = false
        if (isPollPending) {
            isPollPending = false
            showPoll()
        }
    }

    /**
     * Moves the selection mark to the tapped option and submits at once, so a later tap sends a
     * new answer. After the poll has ended it only shows the time-over toast.
     */
    fun onOptionSelected(data: OptionData) {
        if (!isPollEnded) {
            optionAdapter?.currentList?.forEach {
                it.isSelected = it.index == data.index
            }
            optionAdapter?.notifyDataSetChanged()
            createdPoll?.let { poll ->
                submitPollAnswer(poll, data)
            }
        } else {
            showToast(R.string.time_over_poll)
        }
    }

    /**
     * While connected, the answer goes to ChatSingleton with a null option index sent as an empty
     * string. While offline the option is remembered, so a CONNECTED event can resubmit it while
     * the timer runs.
     */
    fun submitPollAnswer(poll: CreatedPollData, option: OptionData) {
        if (isNetworkConnected()) {
            val submitPollData = SubmitPollData(
                poll.pollId, poll.sessionId, dataManager.getUserId().toString(), option.index ?: ""
            )
            ChatSingleton.getInstance().submitPoll(submitPollData)
            isPollSubmitted = true
        } else {
            selectedOption = option
            isPollSubmitted = false
        }
    }

    /**
     * Ticks every second with the whole seconds left; a 30000 ms poll starts near 30 and counts
     * down. onFinish clears the running flag, shows the time-over text in red and switches the
     * close icon.
     */
    fun startPollCountdown(timeInMs: Long) {
        pollTimer = object : CountDownTimer(timeInMs, 1000L) {
            override fun onFinish() {
                isPollTimerRunning = false
                val timerView = findViewById<View>(R.id.includePollLayout).findViewById<AppCompatTextView>(R.id.timer_tv)
                if (timerView != null) {
                    timerView.text = getString(R.string.time_over_poll)
                    timerView.setTextColor(ContextCompat.getColor(this@GoLiveActivity, R.color.color_FF4058))
                    findViewById<View>(R.id.includePollLayout).findViewById<AppCompatImageView>(R.id.close_iv)
                        .setImageResource(R.drawable.ic_close)
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                findViewById<View>(R.id.includePollLayout)?.findViewById<AppCompatTextView>(R.id.timer_tv)?.text =
                    getString(R.string.time_left_poll, millisUntilFinished / 1000)
            }
        }
        isPollTimerRunning = true
        pollTimer?.start()
    }

    /**
     * Returns at once when there is no poll. A missing duration means 60 seconds, so 30 becomes
     * 30000 ms. The countdown starts before the layout is looked up, so it runs even when the
     * layout is absent.
     */
    fun showPoll() {
        val poll = createdPoll ?: return
        val duration = poll.duration
        startPollCountdown((duration ?: 60) * 1000L)
        val pollLayout = findViewById<View>(R.id.includePollLayout) ?: return
        pollLayout.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
        ViewCompat.setElevation(findViewById<RelativeLayout>(R.id.llToolbar).rootView, 10f)
        ViewCompat.setElevation(findViewById<LinearLayout>(R.id.bottom_container).rootView, 10f)
        ViewCompat.setElevation(pollLayout, 8f)

        // A blank question hides both the divider and the question text; the close button's expand
        // branch below handles this case too.
        if (poll.question.isNullOrBlank()) {
            pollLayout.findViewById<View>(R.id.divider).visibility = View.GONE
            pollLayout.findViewById<AppCompatTextView>(R.id.question_tv).visibility = View.GONE
        } else {
            pollLayout.findViewById<AppCompatTextView>(R.id.question_tv).text = poll.question
        }

        // A new adapter per poll, with options sorted by their index string, routes taps to
        // onOptionSelected.
        optionAdapter = PollOptionAdapter(::onOptionSelected)
        pollLayout.findViewById<RecyclerView>(R.id.option_rv).adapter = optionAdapter
        optionAdapter?.submitList(poll.optionList?.sortedBy { it.index })

        // Once results are shown, close resets the poll on the next frame. Before that, it
        // collapses the options group, or expands either the options alone (no question) or the
        // whole group, and swaps the arrow icon to match.
        pollLayout.findViewById<AppCompatImageView>(R.id.close_iv).setOnClickListener {
            if (isPollShown) {
                findViewById<View>(R.id.includePollLayout)?.postDelayed(resetPollRunnable, 0L)
            } else {
                if (pollLayout.findViewById<RecyclerView>(R.id.option_rv).visibility == View.VISIBLE) {
                    pollLayout.findViewById<Group>(R.id.max_group).visibility = View.GONE
                    pollLayout.findViewById<AppCompatImageView>(R.id.close_iv).setImageResource(R.drawable.ic_poll_up)
                } else {
                    if (poll.question.isNullOrBlank()) {
                        pollLayout.findViewById<RecyclerView>(R.id.option_rv).visibility = View.VISIBLE
                    } else {
                        pollLayout.findViewById<Group>(R.id.max_group).visibility = View.VISIBLE
                    }
                    pollLayout.findViewById<AppCompatImageView>(R.id.close_iv).setImageResource(R.drawable.ic_poll_down)
                }
            }
        }
    }

    /**
     * Empty results are padded with 0% entries indexed "0", "1" and so on, one per option. Each
     * option is then relabelled "A.", "B.", ... in list order and takes the percent whose index
     * string matches. Three options with no results become A., B., C. at 0%, and voting is turned
     * off.
     */
    fun showPollResults(results: ArrayList<PollResultData>) {
        if (results.size == 0) {
            createdPoll?.optionList?.let { options ->
                var index = 0
                for (option in options) {
                    results.add(PollResultData(index.toString(), 0f))
                    index++
                }
            }
        }
        var letter = 'A'
        val options = createdPoll?.optionList
        if (options != null) {
            for (option in options) {
                option.name = "$letter."
                val result = results.firstOrNull { it.index == option.index }
                if (result != null) {
                    option.percent = result.percent
                }
                letter++
            }
            optionAdapter?.setVotingEnabled(false)
            optionAdapter?.submitList(options.sortedBy { it.index })
            optionAdapter?.notifyDataSetChanged()
        }
        isPollShown = true
    }

    /**
     * Replaces any earlier callback. Every branch that touches views does so inside runOnUiThread
     * or sends through ChatSingleton, so callers on any thread are handled.
     */
    fun initPollController() {
        pollCallback = { action: Int, result: String, enabled: Boolean ->
            var rtmMessage: RtmMessage? = null
            when (action) {
                // Updates the local chat setting and broadcasts ALLOW_CHAT_MESSAGES or
                // STOP_CHAT_MESSAGES on the RTM channel; nothing is sent without an RTM client.
                98 -> {
                    val manager = ChatSingleton.getInstance()
                    manager.getChatSettings().setChatAllowed(enabled)
                    val clsPlusRtmModel = ClsPlusRtmModel()
                    clsPlusRtmModel.setMessageId(UUID.randomUUID().toString())
                    clsPlusRtmModel.setTimestamp(System.currentTimeMillis())
                    manager.getRtmManager()?.getRtmClient()?.let {
                        rtmMessage = it.createMessage()
                    }
                    if (enabled) {
                        clsPlusRtmModel.setType("ALLOW_CHAT_MESSAGES")
                    } else {
                        clsPlusRtmModel.setType("STOP_CHAT_MESSAGES")
                    }
                    val text = Gson().toJson(clsPlusRtmModel)
                    rtmMessage?.text = text
                    rtmMessage?.let { manager.sendChannelMessage(it) }
                }
                // Same pattern for raising hands: stores the flag in ChatSingleton and broadcasts
                // ALLOW_RAISE_HAND or STOP_RAISE_HAND.
                99 -> {
                    val manager = ChatSingleton.getInstance()
                    manager.setRaiseHandAllowed(enabled)
                    val clsPlusRtmModel = ClsPlusRtmModel()
                    clsPlusRtmModel.setMessageId(UUID.randomUUID().toString())
                    clsPlusRtmModel.setTimestamp(System.currentTimeMillis())
                    manager.getRtmManager()?.getRtmClient()?.let {
                        rtmMessage = it.createMessage()
                    }
                    if (enabled) {
                        clsPlusRtmModel.setType("ALLOW_RAISE_HAND")
                    } else {
                        clsPlusRtmModel.setType("STOP_RAISE_HAND")
                    }
                    val text = Gson().toJson(clsPlusRtmModel)
                    rtmMessage?.text = text
                    rtmMessage?.let { manager.sendChannelMessage(it) }
                }
                // New poll: dropped while a countdown runs. Otherwise the submitted flag resets
                // and the JSON is parsed into createdPoll.
                185 -> {
                    if (!isPollTimerRunning) {
                        isPollSubmitted = false
                        createdPoll = Gson().fromJson(result, CreatedPollData::class.java)
                        // options without text are labelled A, B, C...
                        var letter = 'A'
                        createdPoll?.optionList?.let { options ->
                            for (option in options) {
                                if (option.text == "") {
                                    option.text = letter.toString()
                                }
                                letter++
                            }
                        }
                        runOnUiThread {
                            val pollLayout = findViewById<View>(R.id.includePollLayout)
                            // If a poll is already visible, the new one is queued through
                            // isPollPending and the reset runs on the next frame, which then shows
                            // it. Old results are discarded so they are not applied to the new
                            // poll.
                            if (pollLayout != null && pollLayout.visibility == View.VISIBLE) {
                                findViewById<View>(R.id.includePollLayout).findViewById<AppCompatImageView>(R.id.close_iv)
                                    .setImageResource(R.drawable.ic_poll_down)
                                isPollPending = true
                                findViewById<View>(R.id.includePollLayout)?.postDelayed(resetPollRunnable, 0L)
                                pollResults = ArrayList()
                            } else {
                                isPollPending = false
                                findViewById<View>(R.id.includePollLayout).findViewById<AppCompatImageView>(R.id.close_iv)
                                    .setImageResource(R.drawable.ic_poll_down)
                                showPoll()
                            }
                        }
                    }
                }
                // Results are parsed as a list of PollResultData and rendered on the UI thread.
                186 -> {
                    runOnUiThread {
                        pollResults = Gson().fromJson(result, object : TypeToken<ArrayList<PollResultData>>() {}.type)
                        showPollResults(pollResults)
                    }
                }
            }
        }
    }

    /**
     * Turns beauty effects off and binds each grid to its stats manager, the tutor grid to local
     * stats and the student grid to remote stats. Students start muted as audience, while tutors
     * broadcast right away.
     */
    fun setupLocalVideoFeed() {
        getRtcEngine()?.setBeautyEffectOptions(false, CameraConfigurationUtils.getBeautyOptions())
        tutorVideoGrid = findViewById(R.id.live_video_grid_layout_tutor)
        tutorVideoGrid?.setIsTutorLayout(true)
        tutorVideoGrid?.setStatsManager(getStatsManager())
        studentVideoGrid = findViewById(R.id.live_video_grid_layout_students)
        studentVideoGrid?.setIsTutorLayout(false)
        studentVideoGrid?.setStatsManager(getRemoteStatsManager())
        if (!isTutor) {
            networkImage?.visibility = View.GONE
            getRtcEngine()?.muteLocalAudioStream(true)
            stopBroadcast()
        } else {
            startBroadcast()
        }
    }

    /**
     * A student sees the tutor in the tutor grid. Every other remote user gets the configured
     * stream type and appears in the student grid only for user type 1; otherwise that grid is
     * hidden.
     */
    fun addRemoteUser(uid: Int) {
        val surfaceView = getRemoteSurface(uid, false)

        if (!isTutor && uid == ChatSingleton.getInstance().getTutorUid()) {
            setRemoteVideoVisible(uid, false)
            tutorVideoGrid?.addUserVideo(uid, surfaceView, false)
        } else {
            getRtcEngine()?.setRemoteVideoStreamType(uid, videoStreamType)
            if (getUserType() == 1) {
                studentVideoGrid?.visibility = View.VISIBLE
                studentVideoGrid?.addStudentVideo(uid, surfaceView, false)
            } else {
                studentVideoGrid?.visibility = View.GONE
            }
        }
    }

    /**
     * The tutor also drops the user from ChatSingleton's active participants, matching on the uid
     * as a string. The surface is removed before the grid entry.
     */
    fun removeRemoteUser(uid: Int) {
        println("User id remove remote user $uid")
        if (isTutor) {
            val participants = ChatSingleton.getInstance().getAllActiveParticipants()
            participants.firstOrNull { it.getUid() == uid.toString() }?.let {
                participants.remove(it)
            }
        }
        removeRemoteSurface(uid, false)

        if (!isTutor && uid == ChatSingleton.getInstance().getTutorUid()) {
            tutorVideoGrid?.removeUserVideo(uid, false)
        } else if (getUserType() == 1) {
            studentVideoGrid?.removeStudentVideo(uid, false)
        } else {
            studentVideoGrid?.visibility = View.GONE
        }
    }

    /**
     * Only the tutor tracks participants. A uid already present, compared as a string, is not
     * added a second time.
     */
    fun addParticipant(uid: Int) {
        if (isTutor) {
            val participants = ChatSingleton.getInstance().getAllActiveParticipants()
            if (participants.none { it.getUid() == uid.toString() }) {
                participants.add(Participant(uid.toString(), false))
            }
        }
    }

    /**
     * Takes the broadcaster role, and the local preview uses key 0. A student of user type 1 gets
     * video with camera-flip and video controls; other types send audio only, with local video
     * disabled. Either way the hand is marked raised and the mic button appears.
     */
    fun startBroadcast() {
        getRtcEngine()?.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
        val surfaceView = getRemoteSurface(0, true)
        if (isTutor) {
            tutorVideoGrid?.addUserVideo(0, surfaceView, true)
        } else {
            if (getUserType() == 1) {
                studentVideoGrid?.visibility = View.VISIBLE
                studentVideoGrid?.addStudentVideo(0, surfaceView, true)
                findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.live_btn_mute_video).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.live_btn_mute_video).setImageResource(R.drawable.ic_unmute_video)
            } else {
                studentVideoGrid?.visibility = View.GONE
                getRtcEngine()?.enableLocalVideo(false)
                getRtcEngine()?.enableAudio()
            }
            isHandRaised = true
            findViewById<ImageView>(R.id.live_btn_raise_hand).setImageResource(R.drawable.ic_hand_raised)
            findViewById<ImageView>(R.id.live_btn_mute_audio).setImageResource(R.drawable.ic_unmute_live_audio)
            findViewById<ImageView>(R.id.live_btn_mute_audio).visibility = View.VISIBLE
        }
    }

    /**
     * Returns to the audience role and removes the local preview under key 0. A student's hand is
     * lowered, ChatSingleton is told via stopRaiseHand, and the mic, video and flip buttons are
     * hidden.
     */
    fun stopBroadcast() {
        getRtcEngine()?.setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
        removeRemoteSurface(0, true)
        if (isTutor) {
            tutorVideoGrid?.removeUserVideo(0, true)
        } else {
            if (getUserType() == 1) {
                studentVideoGrid?.removeStudentVideo(0, true)
            } else {
                studentVideoGrid?.visibility = View.GONE
            }
            isHandRaised = false
            findViewById<ImageView>(R.id.live_btn_raise_hand).setImageResource(R.drawable.ic_hand_raise)
            ChatSingleton.getInstance().stopRaiseHand(uid)
            findViewById<ImageView>(R.id.live_btn_mute_audio).visibility = View.GONE
            findViewById<ImageView>(R.id.live_btn_mute_video).visibility = View.GONE
            findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.GONE
        }
    }

    /**
     * Moves the name and id overlay along a 359° arc inside a 1000 by 1000 px box every 30 s,
     * restarting forever. It runs only on Lollipop or later, which is when animator gets
     * initialized.
     */
    fun startFloatingAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<TextView>(R.id.tvUserName)?.text = dataManager.getUserName()
            findViewById<TextView>(R.id.tvUserID)?.text = dataManager.getUserDisplayId()
            findViewById<LinearLayout>(R.id.llFloatingView)?.visibility = View.VISIBLE
            val path = Path()
            path.arcTo(0f, 0f, 1000f, 1000f, 0f, 359f, true)
            animator = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.llFloatingView), View.X, View.Y, path).apply {
                duration = 30000
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
            }
            animator.start()
        }
    }

    /**
     * Sleeps 1 s, then decrements and renders on the UI thread; 3600 shows 00:59:59 after the
     * first second. An interrupt ends the loop through the catch. The !! needs expectedDuration to
     * be set, which validateAndStart ensures.
     */
    fun startCountdownThread() {
        var remainingSeconds = expectedDuration!!
        countdownThread = Thread {
            try {
                while (true) {
                    Thread.sleep(1000L)
                    runOnUiThread {
                        remainingSeconds -= 1L
                        updateCountdown(remainingSeconds)
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        countdownThread?.start()
    }

    /**
     * Ticks at a fixed 1 s rate from time zero. Because each tick calls showToolbar, which cancels
     * and reposts the 2.5 s hide, the toolbar stays visible while this timer runs.
     */
    fun startDurationTimer() {
        isClosing = false
        durationTimer = Timer()
        durationTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (isClosing) {
                    durationTimer?.cancel()
                    durationTimer?.purge()
                } else {
                    runOnUiThread {
                        val elapsedTime = getElapsedTime()
                        findViewById<TextView>(R.id.tvDuration).text = elapsedTime
                        findViewById<TextView>(R.id.tvTextShow).visibility = View.GONE
                        findViewById<TextView>(R.id.tvDuration).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
                        showToolbar(hideHandler, hideRunnable)
                    }
                }
            }
        }, 0L, 1000L)
    }

    /**
     * 3,725,000 ms gives 1 hour, 125,000 ms left, 2 minutes and 5 seconds, so the result is "01 :
     * 02: 05". From 100 hours on, the three-digit hour count makes it return an empty string.
     */
    fun getElapsedTime(): String {
        val elapsed = System.currentTimeMillis() - startTimeMillis
        val hours = (elapsed / 3600000).toInt()
        // more than two digits of hours cannot be shown
        if (hours.toString().length > 2) {
            return ""
        }
        val remaining = elapsed - 3600000 * hours
        val minutes = remaining.toInt() / 60000
        val seconds = (remaining - 60000 * minutes).toInt() / 1000
        val formatter: NumberFormat = DecimalFormat("00")
        var secondsText = seconds.toString()
        var minutesText = minutes.toString()
        var hoursText = hours.toString()
        if (seconds.toString().length == 1) {
            secondsText = formatter.format(seconds)
        }
        if (minutes.toString().length == 1) {
            minutesText = formatter.format(minutes)
        }
        if (hours.toString().length == 1) {
            hoursText = formatter.format(hours)
        }
        return "$hoursText : $minutesText: $secondsText"
    }

    /**
     * 3725 seconds gives 5 seconds, 62 total minutes, 2 minutes and 1 hour, so the result is
     * "01:02:05".
     */
    fun formatDuration(totalSeconds: Long): String {
        val seconds = totalSeconds % 60
        val totalMinutes = totalSeconds / 60
        val minutes = totalMinutes % 60
        val hours = totalMinutes / 60
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * For a 3600 countdown: at 3595, five seconds in, the going-live caption gives way to the name
     * and time. At 300 the end warning replaces them and the toolbar stays pinned. At 295 the
     * normal view returns, and at 0 the time-exceeded dialog opens.
     */
    fun updateCountdown(remainingSeconds: Long) {
        findViewById<TextView>(R.id.tvDuration).text = formatDuration(remainingSeconds)
        val duration = expectedDuration
        if (duration != null && remainingSeconds == duration - 5L) {
            findViewById<TextView>(R.id.tvTextShow).visibility = View.GONE
            findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDuration).visibility = View.VISIBLE
            showToolbar(hideHandler!!, hideRunnable!!)
        } else if (remainingSeconds == 300L) {
            showToolbar(hideHandler!!, hideRunnable!!, false)
            findViewById<TextView>(R.id.tvTextShow).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvName).visibility = View.GONE
            findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
            findViewById<TextView>(R.id.tvTextShow).text = getString(R.string.live_class_end)
        } else if (remainingSeconds == 295L) {
            showToolbar(hideHandler!!, hideRunnable!!)
            findViewById<TextView>(R.id.tvTextShow).visibility = View.GONE
            findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDuration).visibility = View.VISIBLE
        } else if (remainingSeconds == 0L) {
            findViewById<TextView>(R.id.tvName).visibility = View.GONE
            findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
            try {
                showTimeExceededDialog()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
    }

    /**
     * Items use ids 0 for auto-focus, 1 for camera switch and 2 for face detection. Item 2 is
     * added only for a tutor whose face-detection option is on, and the toggle methods later look
     * items up by these positions.
     */
    fun setupPopupMenu(view: View) {
        popupMenu = PopupMenu(this, view)
        popupMenu?.setOnMenuItemClickListener { item ->
            popupMenu?.dismiss()
            onPopupItemSelected(item, popupMenu!!)
        }

        popupMenu?.menu?.add(
            0,
            0,
            0,
            ContextCompat.getDrawable(this, R.drawable.ic_turn_on_focus)?.let {
                buildMenuTitle(it, getString(R.string.turn_on_auto_focus))
            }
        )

        popupMenu?.menu?.add(
            0,
            1,
            0,
            ContextCompat.getDrawable(this, R.drawable.ic_rotate)?.let {
                buildMenuTitle(it, getString(R.string.rotate_camera))
            }
        )
        if (ViewUtils.isTrue(getFaceDetectionShow()) && isTutor) {
            popupMenu?.menu?.add(
                0,
                2,
                0,
                ContextCompat.getDrawable(this, R.drawable.ic_face_detection)?.let {
                    buildMenuTitle(it, getString(R.string.turn_on_face_detection))
                }
            )
        }
    }

    /**
     * The first of the three leading spaces is replaced by the icon through an ImageSpan, so
     * "Rotate" renders as the icon, two spaces, then "Rotate".
     */
    fun buildMenuTitle(drawable: Drawable, text: String): CharSequence {
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val sb = SpannableString("   ".plus(text))
        sb.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    /**
     * Returns true for the three known ids and false for any other.
     */
    fun onPopupItemSelected(item: MenuItem, popupMenu: PopupMenu): Boolean {
        when (item.itemId) {
            0 -> {
                showToolbar(hideHandler, hideRunnable)
                if (isAutoFocusEnabled) disableAutoFocus(popupMenu)
                else enableAutoFocus(popupMenu)
            }
            1 -> {
                showToolbar(hideHandler, hideRunnable)
                getRtcEngine()?.switchCamera()
            }
            // Face detection is toggled in the menu only when the engine returns 0, which keeps
            // the label in step with the engine.
            2 -> {
                val isEnabled = isFaceDetectionEnabled
                val engine = getRtcEngine()
                if (engine != null && engine.enableFaceDetection(!isEnabled) == 0) {
                    toggleFaceDetection(popupMenu)
                }
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Flips the flag and relabels item 2 with the opposite action, so when detection is on the
     * menu offers to turn it off.
     */
    fun toggleFaceDetection(popupMenu: PopupMenu) {
        isFaceDetectionEnabled = !isFaceDetectionEnabled
        val message = if (isFaceDetectionEnabled) {
            getString(R.string.turn_off_face_detection)
        } else {
            getString(R.string.turn_on_face_detection)
        }
        popupMenu.menu.getItem(2).title = ContextCompat.getDrawable(this, R.drawable.ic_face_detection)?.let {
            buildMenuTitle(it, message)
        }
    }

    /**
     * Changes neither the flag nor the label when the camera lacks face auto-focus; only a toast
     * is shown.
     */
    fun enableAutoFocus(popupMenu: PopupMenu) {
        val engine = getRtcEngine()
        if (engine?.isCameraAutoFocusFaceModeSupported == true) {
            isAutoFocusEnabled = true
            showToast(getString(R.string.auto_focus_enabled))
            getRtcEngine()?.setCameraAutoFocusFaceModeEnabled(true)
            popupMenu.menu.getItem(0).title = ContextCompat.getDrawable(this, R.drawable.ic_turn_off_focus)?.let {
                buildMenuTitle(it, getString(R.string.turn_off_auto_focus))
            }
        } else {
            showToast(getString(R.string.camera_do_not_support_this_feature))
        }
    }

    fun disableAutoFocus(popupMenu: PopupMenu) {
        val engine = getRtcEngine()
        if (engine?.isCameraAutoFocusFaceModeSupported == true) {
            isAutoFocusEnabled = false
            showToast(getString(R.string.auto_focus_disabled))
            getRtcEngine()?.setCameraAutoFocusFaceModeEnabled(false)
            popupMenu.menu.getItem(0).title = ContextCompat.getDrawable(this, R.drawable.ic_turn_on_focus)?.let {
                buildMenuTitle(it, getString(R.string.turn_on_auto_focus))
            }
        } else {
            showToast(getString(R.string.camera_do_not_support_this_feature))
        }
    }

    /**
     * The mode alternates between 1 and 2 and is saved only when the engine accepts it by
     * returning 0. The icon follows the saved mode, so a rejected change keeps the old icon: mode
     * 2 shows the fit icon and anything else the fill icon.
     */
    fun toggleAspectRatio() {
        val mode = if (getRenderMode() == 1) 2 else 1
        val engine = getRtcEngine()
        if (engine != null && engine.setRemoteRenderMode(getRemoteUid(), mode, getMirrorMode()) == 0) {
            setRenderMode(mode)
        }

        if (getRenderMode() == 2) {
            findViewById<ImageView>(R.id.ivAspectRatio).setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_fit_ratio, this))
        } else {
            findViewById<ImageView>(R.id.ivAspectRatio).setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_fill_ratio, this))
        }
    }

    /**
     * Picks encoder dimensions by the selector's index; a null selector crashes on the !!.
     */
    fun setupVideoProfile() {
        videoDimensions = CameraConfigurationUtils.getVideoDimensions()[getVideoProfileSelector()!!.getSelectedIndex()]
    }

    /**
     * Stops at the first missing permission. Either retryJoin runs right away, or the result comes
     * back in onRequestPermissionsResult with code 16.
     */
    fun checkPermissionsAndStart() {
        var isAllGranted = true

        for (permission in permissions) {
            if (!hasPermission(permission)) {
                isAllGranted = false
                break
            }
        }

        if (isAllGranted) {
            retryJoin()
        } else {
            requestPermissions()
        }
    }

    fun requestPermissions() {
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 16)
    }

    fun showPermissionRequiredAndExit() {
        Toast.makeText(
            this,
            getString(R.string.permission_required_to_go_live),
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    fun showEnablePermissionsAndExit() {
        Toast.makeText(
            this,
            getString(R.string.enable_permissions_from_settings),
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    /**
     * An existing session marked "1" skips the server join and starts at once. Any other value
     * asks the view model to join, and its observer calls init on "success".
     */
    fun retryJoin() {
        if (isExistingSession == "1") {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            showToolbar(hideHandler!!, hideRunnable!!)
            init()
        } else {
            goLiveViewModel.joinLiveSession(liveSessionId)
        }
    }

    /**
     * The RTC engine is created before ChatSingleton and the video feed because both use it, and
     * the channel is joined only after the grids and profile are ready. A tutor first sees the
     * going-live caption and then either a count-up timer (multiple-course with duration 1) or the
     * countdown. A student just gets the toolbar.
     */
    fun init() {
        if (TextUtils.isEmpty(appId)) {
            finish()
            return
        }
        initRtcEngine(appId!!)
        ChatSingleton.getInstance().initialize(appId!!, uid, this)
        setupLocalVideoFeed()
        setupVideoProfile()
        joinChannel(channelName!!, rtcToken!!, uid)
        setupChatButton(channelName!!, uid)
        ChatSingleton.getInstance().getRTMToken(rtmToken!!, uid, channelName!!, false)
        loadUserIdentity()
        loadUserProfile()
        if (isTutor) {
            findViewById<TextView>(R.id.tvName).text = tutorName
            findViewById<TextView>(R.id.tvTextShow).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvName).visibility = View.GONE
            findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
            findViewById<TextView>(R.id.tvTextShow).text = getString(R.string.going_live_now)
            if (entityType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                if (expectedDuration == 1L) {
                    startTimeMillis = System.currentTimeMillis()
                    startDurationTimer()
                } else {
                    startCountdownThread()
                }
            } else {
                startCountdownThread()
            }
        } else {
            showToolbar(hideHandler!!, hideRunnable!!)
        }

        ChatSingleton.getInstance().setToken(rtmToken)

        if (isTutor) {
            goLiveViewModel.fetchStudents(entityType, entityId, batchCode)
            // The student map is filled from the fetch only while it is empty, so entries added
            // earlier are not overwritten.
            goLiveViewModel.getStudentsLiveData().observe(this, Observer { students ->
                val manager = ChatSingleton.getInstance()
                if (manager.getStudentsMap().isEmpty()) {
                    for (student: StudentBaseModel in students) {
                        manager.getStudentsMap()[student.id.toString()] = student
                    }
                }
            })
            // Each fetched profile adds or replaces one student entry and posts
            // StudentsUpdatedEvent so that listeners refresh.
            goLiveViewModel.getStudentMetaLiveData().observe(this, Observer { data: MetaData? ->
                if (data != null) {
                    val model = StudentBaseModel(data.userId, data.name, data.imageUrl)
                    val manager = ChatSingleton.getInstance()
                    manager.getStudentsMap()[data.userId.toString()] = model
                    manager.getEventBus().post(StudentsUpdatedEvent())
                }
            })
        }
    }

    fun loadUserIdentity() {
        ChatSingleton.getInstance().setUserName(dataManager.getUserName())
    }

    fun loadUserProfile() {
        ChatSingleton.getInstance().setUserProfileImage(dataManager.getUserProfileImage())
    }

    /**
     * Opening chat first shrinks the caption margins and clears the unread dot.
     */
    fun setupChatButton(channelName: String, userId: Int) {
        findViewById<ImageView>(R.id.ivChat).setOnClickListener {
            showToolbar(hideHandler, hideRunnable)
            updateTextShowMargins()
            hideChatDot()
            openChat(channelName, userId)
        }
    }

    /**
     * 1313 is the request code that onActivityResult checks. The orientation mode and RTM token
     * are passed along so the chat screen can work with the same session.
     */
    fun openChat(targetName: String, userId: Int) {
        isChatResumed = false
        val intent = Intent(this, MessageActivity::class.java)
        intent.putExtra("chatMode", false)
        intent.putExtra("targetName", targetName)
        intent.putExtra("userId", userId)
        intent.putExtra("isTutor", isTutor)
        intent.putExtra("orientationMode", orientationMode)
        intent.putExtra("rtmToken", rtmToken)
        startActivityForResult(intent, 1313)
    }

    /**
     * Keeps the caption clear of the chat pane. In landscape on an 800 dp-wide screen the right
     * margin becomes 420 dp; in portrait on an 800 dp-tall screen the bottom margin becomes 410
     * dp.
     */
    fun updateTextShowMargins() {
        if (isLandscape) {
            val displayMetrics = resources.displayMetrics
            val width = displayMetrics.widthPixels / displayMetrics.density
            setViewMargins(findViewById<TextView>(R.id.tvTextShow), 20f, 10f, width / 2 + 20f, 100f)
        } else {
            val displayMetrics = resources.displayMetrics
            val height = displayMetrics.heightPixels / displayMetrics.density
            setViewMargins(findViewById<TextView>(R.id.tvTextShow), 20f, 10f, 20f, height / 2 + 10f)
        }
    }

    fun resetTextShowMargins() {
        setViewMargins(findViewById<TextView>(R.id.tvTextShow), 20f, 10f, 20f, 100f)
    }

    /**
     * A count of 5 shows "4", and 0 or 1 shows "0".
     */
    fun updateAttendeeCount() {
        findViewById<TextView>(R.id.tvAttendiesCount).text = Math.max(0, attendeeCount - 1).toString()
    }

    /**
     * title.toString() turns a null title into the text "null".
     */
    fun updateSessionInfo() {
        ChatSingleton.getInstance().setSessionInfo(
            title.toString(),
            resources.getString(R.string.valmera_org_id),
            liveSessionId.toString()
        )
    }

    /**
     * Lays the tutor and student grids side by side at equal weight and full height; the portrait
     * variant below stacks them at equal height.
     */
    fun setLandscapeLayout() {
        isLandscape = true
        applyLandscapeLayout(findViewById<VideoGridContainer>(R.id.live_video_grid_layout_tutor))
        applyLandscapeLayout(findViewById<StudentVideoGridContainer>(R.id.live_video_grid_layout_students))
    }

    fun setPortraitLayout() {
        isLandscape = false
        applyPortraitLayout(findViewById<VideoGridContainer>(R.id.live_video_grid_layout_tutor))
        applyPortraitLayout(findViewById<StudentVideoGridContainer>(R.id.live_video_grid_layout_students))
    }

    fun applyLandscapeLayout(view: View) {
        findViewById<LinearLayout>(R.id.linear_layout_container).orientation = LinearLayout.HORIZONTAL
        val params = view.layoutParams as LinearLayout.LayoutParams
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        params.width = 0
        params.weight = 1f
        view.layoutParams = params
        view.requestLayout()
    }

    fun applyPortraitLayout(view: View) {
        findViewById<LinearLayout>(R.id.linear_layout_container).orientation = LinearLayout.VERTICAL
        val params = view.layoutParams as LinearLayout.LayoutParams
        params.height = 0
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.weight = 1f
        view.layoutParams = params
        view.requestLayout()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun handleOrientationChange() {
    }

    /**
     * Copies the fetched session into the same fields the launch extras fill. Missing values fall
     * back to null, -1 or the default option. Then either the normal start runs or the screen
     * finishes when a connection field is missing.
     */
    fun applySession(liveSessionId: Int, session: LiveSession?) {
        appId = session?.appId
        uid = session?.uid ?: -1
        channelName = session?.channelName
        rtcToken = session?.agoraId
        rtmToken = session?.chatId
        this.liveSessionId = liveSessionId
        title = session?.title
        tutorName = session?.tutorName
        expectedDuration = session?.expectedDuration
        isHostedOnWeb = if (session == null) false else session.isHostedOnWeb == 1
        setVideoShow(session?.showVideo ?: AppConstants.YesNo.NO.value)
        setAspectRatioShow(session?.showAspectRatio ?: AppConstants.YesNo.YES.value)
        setFaceDetectionShow(session?.showFaceDetection ?: AppConstants.YesNo.YES.value)
        setCameraProfileMobile(session?.cameraProfileMobile)
        videoStreamType = session?.lowQuality ?: AppConstants.YesNo.YES.value
        orientationMode = session?.orientationMode ?: 0
        entityId = session?.entityId ?: -1
        entityType = session?.entityType ?: -1
        batchCode = session?.batchCode
        ChatSingleton.getInstance().setTutorId(session?.tutorUserId ?: -1)
        updateSessionInfo()
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(rtcToken) &&
            !TextUtils.isEmpty(rtmToken) && uid != -1 && this.liveSessionId != -1
        ) {
            // validateAndStart repeats this field check and also checks the duration before the
            // permission step.
            if (validateAndStart()) checkPermissionsAndStart()
        } else {
            finish()
        }
    }
}
