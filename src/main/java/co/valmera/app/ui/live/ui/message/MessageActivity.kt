/*
 * Hosts a full-screen live-session panel with Chat, Room and, for tutors, Settings pages in a
 * tabbed pager, and sizes the panel to half the screen from the intent's orientation mode. It
 * subscribes to the live session's event bus. Attendee counts update the Room tab title, a session
 * end shows a non-cancelable dialog, and connection states drive a colored banner that hides
 * itself only after a connected state. setupContent builds the dialog and the banner handler
 * before the subscription starts, and onDestroy disposes the subscription and any pending banner
 * hide.
 */
package co.valmera.app.ui.live.ui.message

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import androidx.fragment.app.FragmentPagerAdapter as n_2
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.custom.NonSwipableViewPager
import co.valmera.mark.R
import com.google.android.material.tabs.TabLayout
import app.main.core.ui.live.ChatSingleton as LiveSessionManager
import app.main.core.ui.live.events.ConnectionStateEvent as ConnectionStateChanged
import app.main.core.ui.live.events.LiveEvent
import app.main.core.ui.live.events.AttendeeCountEvent as RoomCountChanged
import app.main.core.ui.live.events.SessionEndedEvent as SessionEnded
import lib.app.core.ui.live.panels.message.MessageFragment
import lib.app.core.ui.live.panels.room.RoomFragment
import lib.app.core.ui.session.settings.view.fragment.SettingsFragment
import app.ui.date.ErrorLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class MessageActivity : BaseActivity() {

    /**
     * Built once in setupContent and reused for every SessionEnded event.
     */
    private var sessionEndedDialog: AlertDialog? = null
    private var handler: Handler? = null
    private var hideBannerRunnable: Runnable? = null
    /**
     * Set true on every showConnectionState call; nothing here sets it back to false.
     */
    private var bannerVisible: Boolean = false
    private var userId: Int = 0
    private var targetName: String? = null
    private var rtmToken: String? = null
    private val emptyString: String = ""
    private var disposables = CompositeDisposable()
    /**
     * Holds the count from getParticipantCount and from RoomCountChanged events, shown in the Room
     * tab title; it starts at 1 until setupContent reads the manager.
     */
    private var roomId: Int = 1

    override fun getBaseViewModel(): Any? { return null }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_message)
        // Mode 1 locks portrait and 2 locks landscape, but the lock applies only below API 26; any
        // other value, including the default 0, sizes the panel from the current configuration.
        val orientation = intent.getIntExtra("orientationMode", 0)
        when (orientation) {
            1 -> {
                if (Build.VERSION.SDK_INT < 26) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                setHalfHeightLayout()
            }
            2 -> {
                if (Build.VERSION.SDK_INT < 26) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                setLayoutWidth()
            }
            else -> {
                val orientation = this.resources.configuration.orientation
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setLayoutWidth()
                } else {
                    setHalfHeightLayout()
                }
            }
        }
        setupContent()
    }

    private fun setupContent(){
        // A no-argument Handler binds to the calling thread's looper, the main thread here, so the
        // delayed banner hide runs on the UI thread.
        handler = Handler()
        hideBannerRunnable = Runnable{ this.hideInternetBanner() }
        userId = intent.getIntExtra("userId",0)
        targetName = intent.getStringExtra("targetName")
        rtmToken = intent.getStringExtra("rtmToken")
        val isTutor = intent.getBooleanExtra("isTutor", false)
        roomId = LiveSessionManager.get.getParticipantCount()
        // Must exist before subscribeToEvents runs, since onMessageEvent dereferences it with !!.
        sessionEndedDialog = createSessionEndedDialog()
        // At startup the banner appears only when the session is not already connected.
        if (!(LiveSessionManager.get.connectionState as java.lang.String).contentEquals("CONNECTED")) {
            showConnectionState(handler, hideBannerRunnable, LiveSessionManager.get.connectionState)
        }
        subscribeToEvents()
        findViewById<NonSwipableViewPager>(R.id.view_pager_message).apply {
            // With at most three pages, a limit of 3 keeps every page's fragment alive while
            // switching tabs.
            offscreenPageLimit = 3
            adapter = MessagePagerAdapter(supportFragmentManager, userId.toString(), targetName, roomId, isTutor)
        }
        // setupWithViewPager creates one tab per adapter page from getPageTitle, so icons and the
        // tab listener can only be attached after this call.
        findViewById<TabLayout>(R.id.tab_layout_message).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager_message))

        val selectedColor = ContextCompat.getColor(this, R.color.intercom_composer_blue)
        val unselectedColor = ContextCompat.getColor(this, R.color.gray100)
        // Tab 0 starts selected and the listener reacts only to later changes, so its icon is
        // tinted here by hand.
        setupTabIcons(selectedColor)
        findViewById<TabLayout>(R.id.tab_layout_message).addOnTabSelectedListener(TabColorListener(unselectedColor,selectedColor,this))

        // Tapping the banner retries the connection once it has been aborted
        findViewById<TextView>(R.id.tv_internet_banner).setOnClickListener {
            // The retry drops the current connection before requesting a new RTM token with the
            // stored token, user id and target name; nothing happens if the intent carried no
            // targetName.
            if ((LiveSessionManager.get.connectionState as java.lang.String).contentEquals("ABORTED") && targetName != null) {
                LiveSessionManager.get.disconnect()
                LiveSessionManager.get.getRTMToken(rtmToken, userId, targetName!!, true)
            }
        }
        findViewById<ImageView>(R.id.message_cancel).setOnClickListener {
            this.onBackPressed()
        }
    }
    private fun setupTabIcons(selectedColor: Int) {
        findViewById<TabLayout>(R.id.tab_layout_message).getTabAt(0)?.setIcon(R.drawable.ic_chat_grey)
        findViewById<TabLayout>(R.id.tab_layout_message).getTabAt(0)?.icon?.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
        // For a non-tutor the pager has one page, so getTabAt(1) is null and the safe calls skip
        // it.
        findViewById<TabLayout>(R.id.tab_layout_message).getTabAt(1)?.setIcon(R.drawable.ic_peoples_grey)
    }
    private fun setHalfHeightLayout() {
        // Half the physical screen height from system metrics, e.g. a screen 1920 px tall gives a
        // 960 px panel.
        val deviceHeight = Resources.getSystem().displayMetrics.heightPixels / 2
        findViewById<RelativeLayout>(R.id.ll_message_main).layoutParams.height = deviceHeight
    }

    private fun setLayoutWidth() {
        val deviceWidth = Resources.getSystem().displayMetrics.widthPixels / 2
        val deviceHeight = Resources.getSystem().displayMetrics.heightPixels / 2
        // Takes the larger half-dimension, so the width does not depend on how the device is held:
        // 1080x1920 gives half-width 540 and half-height 960, so the width is 960.
        if (deviceHeight > deviceWidth) {
            findViewById<RelativeLayout>(R.id.ll_message_main).layoutParams.width = deviceHeight
        } else {
            findViewById<RelativeLayout>(R.id.ll_message_main).layoutParams.width = deviceWidth
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                // In landscape the panel fills the height and takes half the current screen width,
                // e.g. 2340 px wide gives 1170.
                findViewById<RelativeLayout>(R.id.ll_message_main).layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                val h = Resources.getSystem().displayMetrics.widthPixels / 2
                findViewById<RelativeLayout>(R.id.ll_message_main).layoutParams.width = h
            }
            else -> {
                // Every other orientation fills the width and takes half the screen height.
                findViewById<RelativeLayout>(R.id.ll_message_main).layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                val h = Resources.getSystem().displayMetrics.heightPixels / 2
                findViewById<RelativeLayout>(R.id.ll_message_main).layoutParams.height = h
            }
        }
    }
    /**
     * Back and the close icon both finish with RESULT_OK; only confirming the session-ended dialog
     * finishes with RESULT_CANCELED.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    private fun finishWithCancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun subscribeToEvents() {
        // The bus is subscribed on the io scheduler and observed on the main thread, so
        // onMessageEvent can update views directly. An error is logged, and since RxJava ends a
        // stream on error, no further events arrive after it.
        disposables.add(LiveSessionManager.get.getEventBus().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ event ->
                    onMessageEvent(event)
                }, { error ->
                    ErrorLogger.logException(Exception(error.message))
                }))
    }

    private fun onMessageEvent(event: LiveEvent) {
        when (event) {
            is RoomCountChanged -> {
                roomId = event.getCount()
                updateRoomTabTitle()
            }
            is SessionEnded -> {
                // The isShowing check keeps a second SessionEnded from re-showing an open dialog,
                // so the message stays that of the first event.
                if (!sessionEndedDialog!!.isShowing) {
                    setSessionEndedMessage(sessionEndedDialog, event.getReason())
                    sessionEndedDialog?.show()
                }
            }
            is ConnectionStateChanged -> {
                showConnectionState(handler, hideBannerRunnable, event.getState())
            }

        }
    }

    private fun updateRoomTabTitle() {
        val clpTitle = getString(R.string.channel_title)
        // Formats channel_title with the label "Room" and the current count; tab 1 exists only for
        // tutors, and otherwise the safe call does nothing.
        val roomTitle = String.format(clpTitle, "Room", roomId)
        findViewById<TabLayout>(R.id.tab_layout_message).getTabAt(1)?.text = roomTitle
    }

    override fun onDestroy() {
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        // Removing the pending hide keeps the runnable from touching views after the activity is
        // destroyed.
        hideBannerRunnable?.let { handler?.removeCallbacks(it) }
        setResult(0)
        super.onDestroy()
    }

    // Shows the connection banner; only the connected state hides it again after a delay
    private fun showConnectionState(handler: Handler?, hideBannerRunnable: Runnable?, newState: String) {
        // A banner already shown may have a hide queued; cancelling it stops an earlier CONNECTED
        // timer from hiding a newer state.
        if (bannerVisible && hideBannerRunnable != null && handler != null) {
            handler.removeCallbacks(hideBannerRunnable)
        }
        // Only CONNECTED keeps this true; every other state, including unknown ones, leaves the
        // banner up until a later state changes it.
        var hideInFuture = true
        bannerVisible = true
        when (newState) {
            "CONNECTED" -> {
                findViewById<TextView>(R.id.tv_internet_banner).text = getString(R.string.connected)
                findViewById<TextView>(R.id.tv_internet_banner).setBackgroundColor(ContextCompat.getColor(this, R.color.ForestGreen))
            }
            "CONNECTING" -> {
                hideInFuture = false
                findViewById<TextView>(R.id.tv_internet_banner).text = getString(R.string.connecting)
                findViewById<TextView>(R.id.tv_internet_banner).setBackgroundColor(ContextCompat.getColor(this, R.color.orange1))
            }
            "DISCONNECTED" -> {
                hideInFuture = false
                findViewById<TextView>(R.id.tv_internet_banner).text = getString(R.string.no_internet1)
                findViewById<TextView>(R.id.tv_internet_banner).setBackgroundColor(ContextCompat.getColor(this, R.color.ayp_red))
            }
            "RECONNECTING" -> {
                hideInFuture = false
                findViewById<TextView>(R.id.tv_internet_banner).text = getString(R.string.reconnecting)
                findViewById<TextView>(R.id.tv_internet_banner).setBackgroundColor(ContextCompat.getColor(this, R.color.orange1))
            }
            "ABORTED" -> {
                hideInFuture = false
                findViewById<TextView>(R.id.tv_internet_banner).text = getString(R.string.disconnected_tap_to_refresh)
                findViewById<TextView>(R.id.tv_internet_banner).setBackgroundColor(ContextCompat.getColor(this, R.color.ayp_red))
            }
            else -> {
                // An unrecognised state shows the banner with whatever text and color it last had.
                hideInFuture = false
            }
        }
        findViewById<TextView>(R.id.tv_internet_banner).visibility = View.VISIBLE
        if (hideInFuture && hideBannerRunnable != null && handler != null) {
            // 2500 ms after a connected state the handler runs hideInternetBanner.
            handler.postDelayed(hideBannerRunnable, 2500)
        }
    }

    private fun createSessionEndedDialog(): AlertDialog {
        // Non-cancelable, so the OK button is the only way to dismiss it.
        return AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.okay)) { _, _ -> onSessionEndConfirmed() }
                .setCancelable(false)
                .create()
    }

    private fun setSessionEndedMessage(alertDialog: AlertDialog?, message: String?) {
        var sessionEndedMessage = getString(R.string.live_session_ended_by_tutor)
        // A non-empty reason is appended in parentheses, e.g. reason "timeout" yields the base
        // text followed by " (timeout)"; a null or empty reason keeps the base text.
        if (!TextUtils.isEmpty(message)) sessionEndedMessage += " ($message)"
        alertDialog?.setMessage(sessionEndedMessage)
    }

    /**
     * Resets the application's live session id to -1 before closing with RESULT_CANCELED.
     */
    private fun onSessionEndConfirmed() {
        (application as ValmeraApplication).liveSessionId = -1
        finishWithCancel()
    }

    private fun hideInternetBanner() {
        findViewById<TextView>(R.id.tv_internet_banner).visibility = View.GONE
    }
    class MessagePagerAdapter(fm: FragmentManager, private val userId: String, private val channelName: String?, private val roomId: Int, private val isTutor: Boolean) : n_2(fm) {

        /**
         * Tutors get three pages (Chat, Room, Settings); everyone else gets only the Chat page.
         */
        override fun getCount(): Int { return if (isTutor) 3 else 1 }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                // The Chat page receives the user id and target name as string arguments.
                0 -> MessageFragment.getInstance(Bundle().apply {
                    putString("userId", userId)
                    putString("channelName", channelName)
                })
                1 -> {
                    val roomFragment = RoomFragment.newInstance(Bundle())
                    roomFragment
                }
                else -> {
                    // Requires isChatAllowed to hold a value when the Settings page is first
                    // built; otherwise !! throws.
                    val isChatAllowed = LiveSessionManager.get.isChatAllowed.value!!
                    SettingsFragment.newInstance(isChatAllowed, true, LiveSessionManager.get.channelName(), true)
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return "Chat"
                1 -> return "Room"
            }
            // Every position from 2 on is titled Settings.
            return "Settings"
        }
    }
}
