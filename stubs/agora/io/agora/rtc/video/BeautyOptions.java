/* Part of the Agora RTC stand-in (see RtcEngine): the beauty filter's settings, which it has nothing to apply to. */
package io.agora.rtc.video;

public class BeautyOptions {

    public BeautyOptions(int lighteningContrastLevel, float lighteningLevel, float smoothnessLevel, float rednessLevel) {
    }
}
