/* Part of the Agora RTC stand-in (see RtcEngine): the constants the app uses. */
package io.agora.rtc;

public class Constants {
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int VIDEO_MIRROR_MODE_AUTO = 0;
    /** onUserOffline reasons. */
    public static final int USER_OFFLINE_QUIT = 0;
    public static final int USER_OFFLINE_BECOME_AUDIENCE = 2;
    /** Network qualities. */
    public static final int QUALITY_EXCELLENT = 1;
    public static final int QUALITY_DOWN = 6;
}
