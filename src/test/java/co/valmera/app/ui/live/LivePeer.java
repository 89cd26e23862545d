/*
 * A peer logs in to RTM under its user id and joins the named channel when built, recording each
 * channel message in received and each invitation to it in invitations. send() and raiseHand() act
 * toward the app under test, broadcast() adds RTC video, and the static helpers read or press the
 * latest dialog or read an image's drawable resource. Every acting call ends with idle() so the
 * app has handled the effect before the test asserts.
 */
package co.valmera.app.ui.live;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtm.LocalInvitation;
import io.agora.rtm.RemoteInvitation;
import io.agora.rtm.RtmCallEventListener;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmMessage;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Another device in a live class, played by the test through the Agora stand-ins: its RTM messages and RTC video. */
public final class LivePeer implements RtmChannelListener, RtmCallEventListener {
    /**
     * A string because RTM uses string ids; broadcast() parses it back to an int for the RTC uid.
     */
    final String userId;
    final RtmClient rtm;
    final RtmChannel channel;
    /**
     * Raw JSON text of each channel message in arrival order; receivedType() searches it.
     */
    public final List<String> received = new ArrayList<>();
    /**
     * Invitations sent to this peer, i.e. hands raised by the app; a test accepts one through
     * rtm's call manager.
     */
    final List<RemoteInvitation> invitations = new ArrayList<>();
    /**
     * Set when an invitation this peer sent has been accepted.
     */
    public boolean accepted;
    /**
     * Null until broadcast() is called.
     */
    RtcEngine rtc;

    public LivePeer(int userId, String channelName) {
        this.userId = String.valueOf(userId);
        rtm = RtmClient.createInstance(app(), "valmera-live", (state, reason) -> { });
        // The call listener is set before login and the channel listener at creation, so this
        // peer's callbacks are in place when it joins.
        rtm.getRtmCallManager().setEventListener(this);
        rtm.login("token", this.userId, null);
        channel = rtm.createChannel(channelName, this);
        channel.join(null);
        idle();
    }

    /** Sends a class message of [type] with [message] (chat text, a user id, or a poll as JSON). */
    public void send(String type, String message) {
        JsonObject model = new JsonObject();
        model.addProperty("type", type);
        model.addProperty("userId", userId);
        // The user name is Peer plus the id, the same text raiseHand() puts into an invitation.
        model.addProperty("userName", "Peer " + userId);
        model.addProperty("message", message);
        RtmMessage rtmMessage = rtm.createMessage();
        rtmMessage.setText(model.toString());
        channel.sendMessage(rtmMessage, null);
        idle();
    }

    /** Raises a hand to the tutor [tutorId]. */
    public void raiseHand(String tutorId) {
        LocalInvitation invitation = rtm.getRtmCallManager().createLocalInvitation(tutorId);
        invitation.setContent("Peer " + userId);
        rtm.getRtmCallManager().sendLocalInvitation(invitation, null);
        idle();
    }

    /** Joins the class's video as a broadcaster. */
    void broadcast(String channelName) {
        rtc = RtcEngine.create(app(), "valmera-live", new IRtcEngineEventHandler() { });
        // Broadcaster role so the app receives this peer's video; the uid is the numeric user id,
        // e.g. 2 for peer 2.
        rtc.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        rtc.joinChannel("token", channelName, "", Integer.parseInt(userId));
        idle();
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_…) of the alert dialog shown last. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an AndroidX or a framework alert dialog; any other dialog type
        // fails the cast.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** The drawable resource an image view shows. */
    static int drawableOf(ImageView view) {
        // Reads the resource id Robolectric recorded when the drawable was created, so it only
        // identifies drawables loaded from resources.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    public boolean receivedType(String type) {
        // Substring match on compact JSON, e.g. SESSION_ENDED matches "type":"SESSION_ENDED" only
        // with no spaces around the colon.
        for (String text : received) if (text.contains("\"type\":\"" + type + "\"")) return true;
        return false;
    }

    @Override
    public void onMessageReceived(RtmMessage message, RtmChannelMember fromMember) {
        received.add(message.getText());
    }

    @Override
    public void onMemberJoined(RtmChannelMember member) {
    }

    @Override
    public void onMemberLeft(RtmChannelMember member) {
    }

    @Override
    public void onLocalInvitationAccepted(LocalInvitation invitation, String response) {
        accepted = true;
    }

    @Override
    public void onRemoteInvitationReceived(RemoteInvitation invitation) {
        invitations.add(invitation);
    }

    @Override
    public void onRemoteInvitationCanceled(RemoteInvitation invitation) {
    }
}
