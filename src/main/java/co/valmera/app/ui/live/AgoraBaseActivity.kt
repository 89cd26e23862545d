package co.valmera.app.ui.live

import android.os.Bundle
import android.view.SurfaceView
import android.view.ViewGroup
import app.main.core.ui.live.CameraConfigurationUtils
import app.main.core.ui.live.stats.StatsManager
import app.ui.date.AppConstants
import co.valmera.app.ui.base.BaseActivity
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoEncoderConfiguration
import shared.app.core.utils.AnalyticsTracker

/**
 * Base of the live class screen: the RTC engine (initRtcEngine, then joinChannel), whose callbacks reach the
 * screen's open on… methods until unregisterRtcListener; the video views; the stats; and the class's video settings.
 * While the screen is in the class's channel the device is "online" in the class: coming back to it resumes the
 * class (resumeLive) instead of starting it again.
 */
abstract class AgoraBaseActivity : BaseActivity() {

    var isTutor: Boolean = false
    var isFaceDetectionEnabled: Boolean = false

    private var rtcEngine: RtcEngine? = null
    private var rtcListener: AgoraBaseActivity? = null
    private var isInChannel = false
    private var isSessionEnded = false
    private var videoShow = AppConstants.YesNo.NO.value
    private var aspectRatioShow = AppConstants.YesNo.YES.value
    private var faceDetectionShow = AppConstants.YesNo.YES.value
    private var videoProfileSelector: VideoProfileSelector? = null
    private var renderMode = Constants.RENDER_MODE_HIDDEN
    private var remoteUid = 0
    private val statsManager = StatsManager()
    private val remoteStatsManager = StatsManager()
    private val surfaces = HashMap<String, SurfaceView>()

    private val rtcHandler = object : IRtcEngineEventHandler() {
        override fun onError(err: Int) {
            rtcListener?.onRtcError(err)
        }

        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            isInChannel = true
            rtcListener?.onJoinChannelSuccess(channel, uid, elapsed)
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            rtcListener?.onUserJoined(uid, elapsed)
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            if (uid == remoteUid) remoteUid = 0
            remoteStatsManager.remove(uid)
            rtcListener?.onUserOffline(uid, reason)
        }

        override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
            rtcListener?.onFirstLocalVideoFrame(width, height, elapsed)
        }

        override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
            if (remoteUid == 0) remoteUid = uid
            rtcListener?.onFirstRemoteVideoDecoded(uid, width, height, elapsed)
        }

        override fun onFirstRemoteAudioDecoded(uid: Int, elapsed: Int) {
            rtcListener?.onRemoteUserAdded(uid)
        }

        override fun onUserMuteAudio(uid: Int, muted: Boolean) {
            if (muted) rtcListener?.onRemoteAudioMuted(uid)
        }

        override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
            rtcListener?.onNetworkQuality(uid, txQuality, rxQuality)
        }

        override fun onTokenPrivilegeWillExpire(token: String?) {
            rtcListener?.onTokenExpiring(token)
        }

        override fun onRemoteAudioStats(stats: RemoteAudioStats?) {
            rtcListener?.onRemoteAudioStats(stats)
        }

        override fun onRtcStats(stats: RtcStats?) {
            rtcListener?.onRtcStats(stats)
        }

        override fun onLocalVideoStats(stats: LocalVideoStats?) {
            rtcListener?.onLocalVideoStats(stats)
        }
    }

    /** Whether this screen is in the class's channel. */
    fun isDeviceOnline(): Boolean = isInChannel

    /** The screen is back in front while in the class: the engine's callbacks reach it again. */
    fun resumeLive() {
        if (!isSessionEnded) rtcListener = this
    }

    /** Back in front outside the class: a class that has ended closes the screen. */
    fun checkSession() {
        if (isSessionEnded) finish()
    }

    fun setSessionEnded(ended: Boolean) {
        isSessionEnded = ended
        if (ended) isInChannel = false
    }

    fun isNetworkConnected(): Boolean = isNetworkAvailable()

    fun getRtcEngine(): RtcEngine? = rtcEngine

    fun initRtcEngine(appId: String) {
        rtcEngine = RtcEngine.create(this, appId, rtcHandler)
        rtcListener = this
    }

    /** Joins with the video profile of the session's camera profile. */
    fun joinChannel(channelName: String, token: String, uid: Int) {
        val dimensions = CameraConfigurationUtils.getVideoDimensions()[videoProfileSelector?.getSelectedIndex() ?: 0]
        rtcEngine?.setVideoEncoderConfiguration(VideoEncoderConfiguration(dimensions))
        rtcEngine?.joinChannel(token, channelName, "", uid)
    }

    fun unregisterRtcListener(listener: AgoraBaseActivity) {
        if (rtcListener === listener) rtcListener = null
    }

    /** The class's video mode: 1 (YES) when students broadcast video too, 0 when they broadcast audio only. */
    fun getUserType(): Int = videoShow

    fun setVideoShow(flag: Int) {
        videoShow = flag
    }

    fun getAspectRatioShow(): Int = aspectRatioShow

    fun setAspectRatioShow(flag: Int) {
        aspectRatioShow = flag
    }

    fun getFaceDetectionShow(): Int = faceDetectionShow

    fun setFaceDetectionShow(flag: Int) {
        faceDetectionShow = flag
    }

    fun setCameraProfileMobile(profile: String?) {
        videoProfileSelector = VideoProfileSelector(profile)
    }

    fun getVideoProfileSelector(): VideoProfileSelector? = videoProfileSelector

    /** This device's stats. */
    fun getStatsManager(): StatsManager? = statsManager

    /** The stats of the others. */
    fun getRemoteStatsManager(): StatsManager? = remoteStatsManager

    fun logRtcEvent(channel: String?, uid: Int, event: String, params: Bundle) {
        params.putString("channel", channel)
        params.putInt("uid", uid)
        AnalyticsTracker.logEvent(this, event, params)
    }

    /** The video view of a user ([isLocal]: this device's camera), made on first use. */
    fun getRemoteSurface(uid: Int, isLocal: Boolean): SurfaceView =
        surfaces.getOrPut("$uid/$isLocal") { SurfaceView(this) }

    fun removeRemoteSurface(uid: Int, isLocal: Boolean) {
        surfaces.remove("$uid/$isLocal")?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    /** Whether a remote user's video is drawn over the other videos (false: it is the one beneath). */
    fun setRemoteVideoVisible(uid: Int, visible: Boolean) {
        surfaces["$uid/false"]?.setZOrderMediaOverlay(visible)
    }

    fun getRenderMode(): Int = renderMode

    fun setRenderMode(mode: Int) {
        renderMode = mode
    }

    /** The remote user whose video was shown first (the tutor, for a student); 0 before any. */
    fun getRemoteUid(): Int = remoteUid

    fun getMirrorMode(): Int = Constants.VIDEO_MIRROR_MODE_AUTO

    open fun onRtcError(code: Int) {}

    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}

    open fun onUserJoined(uid: Int, elapsed: Int) {}

    open fun onUserOffline(uid: Int, reason: Int) {}

    /** A remote user's audio reached this device. */
    open fun onRemoteUserAdded(uid: Int) {}

    open fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {}

    open fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {}

    open fun onRemoteAudioMuted(uid: Int) {}

    open fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {}

    open fun onTokenExpiring(token: String?) {}

    open fun onRemoteAudioStats(stats: IRtcEngineEventHandler.RemoteAudioStats?) {}

    open fun onRtcStats(stats: IRtcEngineEventHandler.RtcStats?) {}

    open fun onLocalVideoStats(stats: IRtcEngineEventHandler.LocalVideoStats?) {}
}

/** Picks the video profile ([CameraConfigurationUtils.PROFILE_NAMES]) of a camera profile name; "480p" by default. */
class VideoProfileSelector(private val profile: String?) {
    fun getSelectedIndex(): Int = CameraConfigurationUtils.PROFILE_NAMES.indexOf(profile).takeIf { it >= 0 } ?: 1
}
