package app.main.core.ui.live

import io.agora.rtc.video.BeautyOptions
import io.agora.rtc.video.VideoEncoderConfiguration.VideoDimensions

/** The camera settings of a live class: the video profiles ("360p", "480p", "720p") and the beauty filter. */
object CameraConfigurationUtils {

    val PROFILE_NAMES = listOf("360p", "480p", "720p")

    /** The dimensions of each profile, in the order of [PROFILE_NAMES]. */
    @JvmStatic
    fun getVideoDimensions(): Array<VideoDimensions> =
        arrayOf(VideoDimensions(640, 360), VideoDimensions(640, 480), VideoDimensions(1280, 720))

    /** A light filter: normal contrast, lightening 0.7, smoothness 0.5, redness 0.1. */
    @JvmStatic
    fun getBeautyOptions(): BeautyOptions = BeautyOptions(1, 0.7f, 0.5f, 0.1f)
}
