/* Part of the Agora RTM stand-in (see RtmClient): call invitations between logged-in users. */
package io.agora.rtm;

public class RtmCallManager {
    private final RtmClient client;
    RtmCallEventListener listener;

    RtmCallManager(RtmClient client) {
        this.client = client;
    }

    public void setEventListener(RtmCallEventListener listener) {
        this.listener = listener;
    }

    public LocalInvitation createLocalInvitation(String calleeId) {
        return new LocalInvitation(calleeId);
    }

    /** Fails when the callee is not logged in. */
    public void sendLocalInvitation(LocalInvitation invitation, ResultCallback<Void> callback) {
        RtmCallManager callee = calleeOf(invitation);
        if (callee == null) {
            client.fail(callback, "The peer is offline");
            return;
        }
        RemoteInvitation remote = new RemoteInvitation(client, invitation);
        client.deliver(() -> {
            if (callee.listener != null) callee.listener.onRemoteInvitationReceived(remote);
        });
        client.succeed(callback, null);
    }

    public void cancelLocalInvitation(LocalInvitation invitation, ResultCallback<Void> callback) {
        RtmCallManager callee = calleeOf(invitation);
        RemoteInvitation remote = new RemoteInvitation(client, invitation);
        if (callee != null) {
            client.deliver(() -> {
                if (callee.listener != null) callee.listener.onRemoteInvitationCanceled(remote);
            });
        }
        client.succeed(callback, null);
    }

    public void acceptRemoteInvitation(RemoteInvitation invitation, ResultCallback<Void> callback) {
        RtmCallManager caller = invitation.caller.getRtmCallManager();
        client.deliver(() -> {
            // The response is always empty here, while the SDK hands the caller whatever response
            // the callee set on the remote invitation.
            if (caller.listener != null) caller.listener.onLocalInvitationAccepted(invitation.local, "");
        });
        client.succeed(callback, null);
    }

    private RtmCallManager calleeOf(LocalInvitation invitation) {
        RtmClient callee = client.peer(invitation.getCalleeId());
        return callee == null ? null : callee.getRtmCallManager();
    }
}
