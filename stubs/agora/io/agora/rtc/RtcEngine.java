/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc:full-sdk), which is not served here and needs Agora's video
 * service, a camera and a microphone: only the members the app calls. No media flows. Engines of one app
 * process that join the same channel meet in an in-process registry: a broadcaster's arrival (its first audio
 * and video), a mute, a switch back to audience and a departure reach the other engines' event handlers, on the
 * main thread as the SDK's callbacks come from outside the caller's stack. While in a channel, the engine reports
 * the network quality every 2 s from the device's connectivity. Device features (camera switch, face focus,
 * beauty, render modes) are accepted and have nothing to act on.
 */
package io.agora.rtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class RtcEngine {

    /** Channel name → the engines in it, per app process (its application context). */
    private static final Map<Context, Map<String, List<RtcEngine>>> CHANNELS = new WeakHashMap<>();

    private final Context app;
    private final IRtcEngineEventHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String channel;
    private int uid;
    private int role = Constants.CLIENT_ROLE_AUDIENCE;
    private boolean localVideo = true;
    private final Runnable qualityReport = new Runnable() {
        @Override
        public void run() {
            if (channel == null) return;
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            int quality = info != null && info.isConnected() ? Constants.QUALITY_EXCELLENT : Constants.QUALITY_DOWN;
            handler.onNetworkQuality(0, quality, quality);
            main.postDelayed(this, 2000L);
        }
    };

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        this.app = context.getApplicationContext();
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(context, handler);
    }

    /** Each engine leaves its channel in leaveChannel(); nothing more is held. */
    public static void destroy() {
    }

    private List<RtcEngine> members() {
        synchronized (CHANNELS) {
            Map<String, List<RtcEngine>> channels = CHANNELS.get(app);
            if (channels == null) CHANNELS.put(app, channels = new HashMap<>());
            List<RtcEngine> list = channels.get(channel);
            if (list == null) channels.put(channel, list = new ArrayList<>());
            return list;
        }
    }

    private List<RtcEngine> others() {
        List<RtcEngine> others = new ArrayList<>(members());
        others.remove(this);
        return others;
    }

    private boolean isPublishing() {
        return channel != null && role == Constants.CLIENT_ROLE_BROADCASTER;
    }

    /** What the others get when this engine starts broadcasting, and this one's first local frame. */
    private void appear() {
        if (localVideo) main.post(() -> handler.onFirstLocalVideoFrame(640, 360, 0));
        for (RtcEngine other : others()) other.seePublisher(this);
    }

    private void seePublisher(RtcEngine publisher) {
        int id = publisher.uid;
        boolean video = publisher.localVideo;
        main.post(() -> {
            handler.onUserJoined(id, 0);
            handler.onFirstRemoteAudioDecoded(id, 0);
            if (video) handler.onFirstRemoteVideoDecoded(id, 640, 360, 0);
        });
    }

    private void disappear(int reason) {
        for (RtcEngine other : others()) other.main.post(() -> other.handler.onUserOffline(uid, reason));
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        if (channel != null) return -17;
        this.channel = channelName;
        this.uid = uid;
        for (RtcEngine other : others()) {
            if (other.isPublishing()) seePublisher(other);
        }
        members().add(this);
        main.post(() -> handler.onJoinChannelSuccess(channelName, uid, 0));
        if (isPublishing()) appear();
        main.post(qualityReport);
        return 0;
    }

    public int leaveChannel() {
        if (channel == null) return 0;
        if (isPublishing()) disappear(Constants.USER_OFFLINE_QUIT);
        members().remove(this);
        main.removeCallbacks(qualityReport);
        channel = null;
        return 0;
    }

    public int setClientRole(int role) {
        boolean was = isPublishing();
        this.role = role;
        if (!was && isPublishing()) appear();
        if (was && !isPublishing()) disappear(Constants.USER_OFFLINE_BECOME_AUDIENCE);
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        if (isPublishing()) {
            for (RtcEngine other : others()) other.main.post(() -> other.handler.onUserMuteAudio(uid, muted));
        }
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    /** Off: the engine broadcasts audio only. */
    public int enableLocalVideo(boolean enabled) {
        localVideo = enabled;
        return 0;
    }

    public int enableAudio() {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public boolean isCameraAutoFocusFaceModeSupported() {
        return true;
    }

    public int setCameraAutoFocusFaceModeEnabled(boolean enabled) {
        return 0;
    }

    public int enableFaceDetection(boolean enabled) {
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        return 0;
    }

    public int setRemoteVideoStreamType(int uid, int streamType) {
        return 0;
    }

    public int setRemoteRenderMode(int uid, int renderMode, int mirrorMode) {
        return 0;
    }
}
