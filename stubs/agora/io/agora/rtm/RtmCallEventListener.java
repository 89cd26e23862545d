/* Part of the Agora RTM stand-in (see RtmClient): what happens to call invitations. */
package io.agora.rtm;

public interface RtmCallEventListener {
    void onLocalInvitationAccepted(LocalInvitation invitation, String response);

    void onRemoteInvitationReceived(RemoteInvitation invitation);

    void onRemoteInvitationCanceled(RemoteInvitation invitation);
}
