/*
 * Robolectric tests of the live-class chat panel against an in-process test backend. Each test
 * logs in as the tutor (user 1) or the student (user 2) and builds GoLiveActivity for session 1.
 * It then clicks the chat icon, takes the intent GoLiveActivity started for a result, and builds
 * MessageActivity from it. A LivePeer on channel "class-1" plays the other participant: it records
 * what it receives and sends its own messages. The activity controllers and the peer are kept in
 * fields so tearDown can close whatever a test opened, and some assertions read the global
 * ChatSingleton state.
 */
package co.valmera.app.ui.live.ui.message;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;

import app.main.core.ui.live.ChatSingleton;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.live.GoLiveActivity;
import co.valmera.app.ui.live.LivePeer;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import io.agora.rtm.RtmClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * Started fresh in setUp and stopped in tearDown; every login and store lookup in a test goes
     * through this instance.
     */
    private BackendServer backend;
    /**
     * Set by tutorPanel or studentPanel; left null in a test that never opens a class, which
     * tearDown checks for.
     */
    private ActivityController<GoLiveActivity> live;
    private ActivityController<MessageActivity> panel;
    /**
     * The other side of the class, created by the panel helpers, whose received messages and
     * accept flag the tests assert on.
     */
    private LivePeer peer;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // Granted before any activity is built, so permission checks in the live screens find them
        // already granted.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // The panel is closed before the class screen, the reverse of the order they were opened
        // in.
        if (panel != null) panel.pause().stop().destroy();
        if (live != null) live.pause().stop().destroy();
        backend.stop();
    }

    /** The tutor hosts session 1 with a student in it, and opens the chat panel from the class. */
    private MessageActivity tutorPanel() {
        // Among the buildIntent arguments, only the fifth differs from studentPanel: true here,
        // false there. The tutor then sees three tabs and the student one.
        TestApp.loginAs(backend, 1);
        live = Robolectric.buildActivity(GoLiveActivity.class,
                GoLiveActivity.Companion.buildIntent(app(), 1, true, null, true, false)).setup();
        idle();
        // Created after idle() so user 2 joins a class that is already set up.
        peer = new LivePeer(2, "class-1");
        return openPanel();
    }

    /** The tutor (a peer) is live in session 1; the student attends and opens the chat panel. */
    private MessageActivity studentPanel() {
        // Marks session 1 live in the store before the student opens it; the peer here is the
        // tutor, user 1.
        backend.store().byId("liveSessions", 1).addProperty("status", "live");
        peer = new LivePeer(1, "class-1");
        TestApp.loginAs(backend, 2);
        live = Robolectric.buildActivity(GoLiveActivity.class,
                GoLiveActivity.Companion.buildIntent(app(), 1, true, null, false, false)).setup();
        idle();
        return openPanel();
    }

    private MessageActivity openPanel() {
        live.get().findViewById(R.id.ivChat).performClick();
        // Consumes the started intent, so a second call would return the next one; the panel must
        // ask for request code 1313.
        ShadowActivity.IntentForResult request = shadowOf(live.get()).getNextStartedActivityForResult();
        assertEquals(1313, request.requestCode);
        // Built from the captured intent, so the panel gets exactly the extras GoLiveActivity
        // sent.
        panel = Robolectric.buildActivity(MessageActivity.class, request.intent).setup();
        idle();
        return panel.get();
    }

    private static String tabTitle(Activity activity, int index) {
        // String.valueOf turns a tab with no text into "null" rather than throwing.
        return String.valueOf(((TabLayout) activity.findViewById(R.id.tab_layout_message)).getTabAt(index).getText());
    }

    private static void showPage(Activity activity, int index) {
        ((ViewPager) activity.findViewById(R.id.view_pager_message)).setCurrentItem(index);
        idle();
    }

    @Test
    public void tutorTurnsChatAndRaiseHandOffForEveryone() {
        MessageActivity activity = tutorPanel();
        // Page 2 is the Settings tab, as chatPanelChatsAcceptsRaisedHandAndClosesWithOk asserts.
        showPage(activity, 2);
        ((SwitchCompat) activity.findViewById(R.id.switch_allow_chat)).setChecked(false);
        ((SwitchCompat) activity.findViewById(R.id.switch_allow_raise_hand)).setChecked(false);
        // Runs the switch listeners' queued work so both stop messages reach the peer before the
        // checks.
        idle();
        assertTrue(peer.receivedType("STOP_CHAT_MESSAGES"));
        assertTrue(peer.receivedType("STOP_RAISE_HAND"));
        assertFalse(ChatSingleton.getInstance().isChatAllowed.getValue());
    }

    @Test
    public void chatPanelChatsAcceptsRaisedHandAndClosesWithOk() {
        MessageActivity activity = tutorPanel();
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tab_layout_message)).getTabCount());
        assertEquals("Settings", tabTitle(activity, 2));

        ((EditText) activity.findViewById(R.id.et_live_chat)).setText("Hello class");
        activity.findViewById(R.id.btn_live_chat_send).performClick();
        idle();
        // The peer must have received a CHAT message, and its recorded traffic must contain the
        // typed text.
        assertTrue(peer.receivedType("CHAT") && peer.received.toString().contains("Hello class"));
        peer.send("CHAT", "Hi");
        assertTrue(texts(activity).containsAll(java.util.Arrays.asList("You: Hello class", "Peer 2: Hi")));

        // A third member joins; with the tutor, peer 2 and member 4 the room tab reads "Room (3)".
        new LivePeer(4, "class-1");
        assertEquals("Room (3)", tabTitle(activity, 1));
        // The peer raises a hand; on the room page the action button accepts it, which sets
        // peer.accepted.
        peer.raiseHand("1");
        showPage(activity, 1);
        assertTrue(texts(activity).contains("Ravi Student"));
        activity.findViewById(R.id.btn_member_action).performClick();
        idle();
        assertTrue(peer.accepted);

        // Closing with the cancel control still returns RESULT_OK and finishes the panel.
        activity.findViewById(R.id.message_cancel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void abortedConnectionReconnectsOnBannerTap() {
        MessageActivity activity = tutorPanel();
        // A second RTM login as user 1 on the same app id is expected to drop the panel's
        // connection, so the banner offers a reconnect.
        RtmClient.createInstance(app(), "valmera-live", (state, reason) -> { }).login("token", "1", null);
        idle();
        TextView banner = activity.findViewById(R.id.tv_internet_banner);
        assertEquals("Disconnected: tap to reconnect", banner.getText().toString());
        banner.performClick();
        idle();
        assertEquals("Connected", banner.getText().toString());
        assertEquals("CONNECTED", ChatSingleton.getInstance().getConnectionState());
    }

    @Test
    public void sessionEndedInPanelEndsTheClass() {
        MessageActivity activity = tutorPanel();
        // Error code 17 goes to the class screen, and the panel shows the ending dialog with that
        // code in its message.
        live.get().onRtcError(17);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The live class was ended by the tutor (RTC (17))", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // After confirming, the app keeps no live session id and reports -1.
        assertEquals(-1, app().getLiveSessionId());

        // Replays the panel's canceled result into GoLiveActivity; only after that does the store
        // mark the session "ended".
        shadowOf(live.get()).receiveResult(activity.getIntent(), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("ended", backend.store().byId("liveSessions", 1).get("status").getAsString());
    }

    @Test
    public void studentChatIsBlockedWhileTutorStopsChat() {
        MessageActivity activity = studentPanel();
        // The student panel has one tab, against three for the tutor.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tab_layout_message)).getTabCount());
        EditText input = activity.findViewById(R.id.et_live_chat);
        assertTrue(input.isEnabled());
        // A null payload is enough; the message type alone turns input off and swaps the hint.
        peer.send("STOP_CHAT_MESSAGES", null);
        assertFalse(input.isEnabled());
        assertEquals("The tutor has turned chat off", input.getHint().toString());
    }
}
