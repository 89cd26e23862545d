/*
 * Robolectric tests of a live class as seen by the student, user 2, each against a fresh
 * BackendServer. attend() marks session 1 live and has a LivePeer play the tutor, user 1,
 * broadcasting on channel class-1 before the activity opens. The tests then act on the screen and
 * use that peer to send class messages or accept a raised hand, checking views, dialogs, toasts
 * and the store. Permissions are granted in setUp before any activity is built, and tearDown ends
 * the activity's lifecycle before it stops the backend.
 */
package co.valmera.app.ui.live;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.ui.live.LivePeer.dialogMessage;
import static co.valmera.app.ui.live.LivePeer.drawableOf;
import static co.valmera.app.ui.live.LivePeer.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.main.core.ui.live.ChatSingleton;
import app.main.core.ui.live.events.ConnectionStateEvent;
import co.valmera.app.testing.TestApp;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoLiveStudentTest {

    /**
     * A poll for session 1 with three options and a 60 second duration, sent as the message of a
     * POLL_CREATED class message.
     */
    private static final String POLL = "{\"pollId\":1,\"sessionId\":1,\"question\":\"What is x if 2x + 1 = 7?\",\"duration\":60,"
            + "\"optionList\":[{\"index\":\"0\",\"text\":\"2\"},{\"index\":\"1\",\"text\":\"3\"},{\"index\":\"2\",\"text\":\"\"}]}";

    private BackendServer backend;
    private ActivityController<GoLiveActivity> controller;
    /**
     * Set by attend(); stays null in tests that only call open().
     */
    private LivePeer tutor;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Null when a test failed before an activity was built; the lifecycle is ended in
        // Android's order before the backend stops.
        if (controller != null) controller.pause().stop().destroy();
        backend.stop();
    }

    /** Session 1 is live with the tutor broadcasting; the student opens it the way a deeplink does. */
    private GoLiveActivity attend() {
        // Status and start time are written before the activity fetches the session.
        JsonObject session = backend.store().byId("liveSessions", 1);
        session.addProperty("status", "live");
        session.addProperty("startedAt", System.currentTimeMillis());
        // The tutor peer joins the message channel and starts video before the student opens the
        // class, so the screen finds a tutor stream on joining.
        tutor = new LivePeer(1, "class-1");
        tutor.broadcast("class-1");
        return open();
    }

    private GoLiveActivity open() {
        TestApp.loginAs(backend, 2);
        // The arguments match the tutor tests except the fifth, false here and true there.
        controller = Robolectric.buildActivity(GoLiveActivity.class,
                GoLiveActivity.Companion.buildIntent(app(), 1, true, null, false, false)).setup();
        idle();
        return controller.get();
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active Wi-Fi network in state CONNECTED; disconnected sets the active
        // network to null.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private int answers() {
        return backend.store().all("livePollAnswers").size();
    }

    @Test
    public void studentAttendsRaisesHandAndSeesClassEnd() {
        GoLiveActivity activity = attend();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.live_video_grid_layout_tutor)).getChildCount());
        assertTrue(texts(activity).containsAll(Arrays.asList("Ravi Student", "ID 2")));
        ImageView ratio = activity.findViewById(R.id.ivAspectRatio);
        // Only a change of the aspect-ratio icon is checked, not which drawable it becomes.
        int before = drawableOf(ratio);
        ratio.performClick();
        assertTrue(drawableOf(ratio) != before);

        activity.findViewById(R.id.live_btn_raise_hand).performClick();
        // Raising a hand asks first; the positive button sends the invitation, whose content is
        // the student's name.
        assertEquals("Raise your hand to speak?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ravi Student", tutor.invitations.get(0).getContent());
        assertEquals(R.drawable.ic_hand_raised, drawableOf(activity.findViewById(R.id.live_btn_raise_hand)));
        // Once the tutor peer accepts through its call manager, the student gets a tile in the
        // student grid and a camera-flip button.
        tutor.rtm.getRtmCallManager().acceptRemoteInvitation(tutor.invitations.get(0), null);
        idle();
        ViewGroup students = activity.findViewById(R.id.live_video_grid_layout_students);
        assertEquals(1, students.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivStudentCameraFlip).getVisibility());

        tutor.send("CHAT", "Welcome");
        assertEquals(R.drawable.ic_chat, drawableOf(activity.findViewById(R.id.ivChat)));
        // Called directly with uid 1, the tutor's id, to play the tutor dropping off.
        activity.onUserOffline(1, 1);
        idle();
        assertTrue(texts(activity).contains("The tutor's network has a problem, please wait"));

        tutor.send("SESSION_ENDED", null);
        assertEquals("The live class was ended by the tutor", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // The activity finishes after a delay, so the main looper clock is moved on 2 seconds
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioOnlyClassBroadcastsAudioOnceHandAccepted() {
        // showVideo 0 makes the class audio-only: after the hand is accepted the student gets the
        // mute button but no video tile or camera flip.
        backend.store().byId("liveSessions", 1).addProperty("showVideo", 0);
        GoLiveActivity activity = attend();
        activity.findViewById(R.id.live_btn_raise_hand).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        tutor.rtm.getRtmCallManager().acceptRemoteInvitation(tutor.invitations.get(0), null);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.live_video_grid_layout_students).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivStudentCameraFlip).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_btn_mute_audio).getVisibility());
    }

    @Test
    public void raiseHandRefusedWhileTutorStoppedIt() {
        GoLiveActivity activity = attend();
        // While raising hands is stopped, the button only shows a toast and no invitation reaches
        // the tutor.
        tutor.send("STOP_RAISE_HAND", null);
        activity.findViewById(R.id.live_btn_raise_hand).performClick();
        assertEquals("The tutor has turned raising hands off", ShadowToast.getTextOfLatestToast());
        assertTrue(tutor.invitations.isEmpty());
    }

    @Test
    public void studentAnswersLivePoll() {
        GoLiveActivity activity = attend();
        tutor.send("POLL_CREATED", POLL);
        View poll = activity.findViewById(R.id.includePollLayout);
        assertEquals(View.VISIBLE, poll.getVisibility());
        // A 60 second poll is expected to show 59 s left once it is on screen.
        assertTrue(texts(activity).containsAll(Arrays.asList("59 s left", "What is x if 2x + 1 = 7?", "2", "3", "C")));

        ImageView toggle = poll.findViewById(R.id.close_iv);
        // The first tap collapses the poll to its header and switches the icon to ic_poll_up; the
        // second tap expands the options again.
        toggle.performClick();
        assertEquals(View.GONE, poll.findViewById(R.id.max_group).getVisibility());
        assertEquals(R.drawable.ic_poll_up, drawableOf(toggle));
        idle();
        toggle.performClick();
        idle();
        assertEquals(View.VISIBLE, poll.findViewById(R.id.option_rv).getVisibility());

        RecyclerView options = poll.findViewById(R.id.option_rv);
        // Tapping the second row answers option index 1; with one answer out of one, B shows 100%
        // and A 0%.
        options.getChildAt(1).performClick();
        idle();
        assertEquals("1", backend.store().all("livePollAnswers").get(0).getAsJsonObject().get("optionIndex").getAsString());
        assertTrue(texts(activity).containsAll(Arrays.asList("A. 2", "0%", "B. 3", "100%", "C. C")));

        // Once answered, the same toggle hides the whole poll.
        toggle.performClick();
        idle();
        assertEquals(View.GONE, poll.getVisibility());
    }

    @Test
    public void pollAnswerChosenOfflineIsSentOnReconnect() {
        GoLiveActivity activity = attend();
        tutor.send("POLL_CREATED", POLL);
        // With the network down the tapped answer is held and nothing reaches the store.
        setNetwork(false);
        ((RecyclerView) activity.findViewById(R.id.option_rv)).getChildAt(0).performClick();
        idle();
        assertEquals(0, answers());

        setNetwork(true);
        // The held answer is sent after the network is back and a CONNECTED event has been posted
        // on ChatSingleton's bus.
        ChatSingleton.getInstance().getEventBus().post(new ConnectionStateEvent("CONNECTED"));
        idle();
        assertEquals(1, answers());
    }

    @Test
    public void joiningBeforeTutorStartsIsRefused() {
        // Without attend() session 1 is not live, so the student is refused and the screen closes
        // after the dialog.
        GoLiveActivity activity = open();
        assertEquals("The tutor has not started this live class yet", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
