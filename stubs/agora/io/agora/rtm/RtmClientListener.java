/* Part of the Agora RTM stand-in (see RtmClient). */
package io.agora.rtm;

public interface RtmClientListener {
    /** state: one of RtmStatusCode.ConnectionState; reason: RtmStatusCode.ConnectionChangeReason. */
    void onConnectionStateChanged(int state, int reason);
}
