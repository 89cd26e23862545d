package co.valmera.app.data.model.liveClasses

/**
 * A live class session, as the user joins it: the RTC/RTM app id, the user's uid, the channel with its RTC token
 * (agoraId) and RTM token (chatId), the class's details, its remaining time in seconds (expectedDuration; 1 for a
 * class of no set length) and its video settings (YesNo flags).
 */
open class LiveSession {
    var appId: String? = null
    var uid: Int? = null
    var channelName: String? = null
    var agoraId: String? = null
    var chatId: String? = null
    var title: String? = null
    var tutorName: String? = null
    var tutorUserId: Int? = null
    var expectedDuration: Long? = null
    var isHostedOnWeb: Int? = null
    var showVideo: Int? = null
    var showAspectRatio: Int? = null
    var showFaceDetection: Int? = null
    var cameraProfileMobile: String? = null
    var lowQuality: Int? = null
    var orientationMode: Int? = null
    var entityId: Int? = null
    var entityType: Int? = null
    var batchCode: String? = null
}
