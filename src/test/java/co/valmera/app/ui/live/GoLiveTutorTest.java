/*
 * Robolectric tests of a live class run by the tutor, user 1, each against a fresh BackendServer.
 * host() opens GoLiveActivity for a session id, status() reads that session's state back from the
 * store, and a LivePeer plays a student who joins the channel and broadcasts. The tests cover
 * going live, the tutor's media controls, the countdown warning and end, network quality, the
 * elapsed timer of a class without a set length, and a start with no session.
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
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import co.valmera.app.testing.TestApp;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoLiveTutorTest {

    private BackendServer backend;
    /**
     * Kept so tearDown can end the activity's lifecycle; set by host() and by
     * startWithoutSessionDetailsCloses.
     */
    private ActivityController<GoLiveActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        backend.stop();
    }

    /** The tutor opens the live class [sessionId] the way a deeplink does. */
    private GoLiveActivity host(int sessionId) {
        TestApp.loginAs(backend, 1);
        controller = Robolectric.buildActivity(GoLiveActivity.class,
                GoLiveActivity.Companion.buildIntent(app(), sessionId, true, null, true, false)).setup();
        idle();
        return controller.get();
    }

    private String status(int sessionId) {
        return backend.store().byId("liveSessions", sessionId).get("status").getAsString();
    }

    @Test
    public void tutorHostsLiveClass() {
        GoLiveActivity activity = host(1);
        assertEquals("live", status(1));
        assertTrue(texts(activity).containsAll(java.util.Arrays.asList("Algebra: live doubt class", "Going live now")));
        // The tutor's window is expected to carry FLAG_SECURE.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        LivePeer student = new LivePeer(2, "class-1");
        // The attendee count already reads 1 once the peer has joined the message channel, before
        // it broadcasts any video.
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvAttendiesCount)).getText().toString());
        student.broadcast("class-1");
        ViewGroup students = activity.findViewById(R.id.live_video_grid_layout_students);
        assertEquals(View.VISIBLE, students.getVisibility());
        assertEquals(1, students.getChildCount());

        ImageView mic = activity.findViewById(R.id.live_btn_mute_audio);
        mic.performClick();
        assertEquals("Microphone off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_mute_live_audio, drawableOf(mic));
        activity.findViewById(R.id.live_btn_mute_video).performClick();
        assertEquals("Video paused", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.ivMore).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 is clicked through the listener held by the popup's shadow; its title then offers
        // turning face focus off.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(0));
        assertEquals("Face focus on", ShadowToast.getTextOfLatestToast());
        assertTrue(more.getMenu().findItem(0).getTitle().toString().endsWith("Turn off face focus"));

        activity.findViewById(R.id.live_btn_end_session).performClick();
        assertEquals("Do you want to end this live class for everyone?", dialogMessage());
        // Confirming ends the session in the store and sends SESSION_ENDED on the channel, where
        // the student peer records it.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ended", status(1));
        assertTrue(student.receivedType("SESSION_ENDED"));
        // Finishing is delayed, so the main looper clock is advanced 2 seconds first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fiveMinuteWarningThenTimeExceededEndsClass() {
        GoLiveActivity activity = host(1);
        // 300 seconds left is 5 minutes, the point where the warning text appears.
        activity.updateCountdown(300L);
        assertTrue(texts(activity).contains("The live class ends in 5 minutes"));

        // Zero seconds left shows a confirmation dialog, and its positive button ends the session.
        activity.updateCountdown(0L);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        assertEquals("ended", status(1));
    }

    /** The screen's clock is Robolectric's (instrumented), so that 10 s pass between two ratings. */
    @Test
    @Config(instrumentedPackages = "co.valmera.app.ui.live")
    public void networkQualityShowsIconAndSlowNetworkSnackbar() {
        GoLiveActivity activity = host(1);
        ImageView quality = activity.findViewById(R.id.image_view_network_speed);
        // Starts from the average icon so that the next rating visibly changes it.
        quality.setImageResource(R.drawable.ic_average);
        // 11 seconds passes the 10 between two ratings, so one new rating runs; with the default
        // network it is excellent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(R.drawable.ic_excellent, drawableOf(quality));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the next rating is poor and the slow-network snackbar appears.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(R.drawable.ic_poor, drawableOf(quality));
        assertTrue(texts(activity).contains("Your network is slow: students may not see you well"));
    }

    @Test
    public void classOfNoSetLengthCountsUpElapsedTime() throws Exception {
        GoLiveActivity activity = host(2);
        TextView elapsed = activity.findViewById(R.id.tvDuration);
        // Polls in real time for up to 50 × 100 ms, about 5 seconds, until the timer writes its
        // first text; idle() runs whatever the main looper queued meanwhile.
        for (int i = 0; i < 50 && elapsed.getText().length() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        // Elapsed time must read under 10 seconds in the form 00 : 00: 0d, for example 00 : 00:
        // 03.
        assertTrue(elapsed.getText().toString().matches("00 : 00: 0\\d"));
        // Closing with a null argument still ends session 2 in the store.
        activity.closeLiveStream(null);
        assertEquals("ended", status(2));
    }

    @Test
    public void startWithoutSessionDetailsCloses() {
        TestApp.loginAs(backend, 1);
        // Session id -1 with no session details makes the activity finish during setup.
        controller = Robolectric.buildActivity(GoLiveActivity.class,
                GoLiveActivity.Companion.buildIntent(app(), -1, false, null, true, false)).setup();
        assertTrue(controller.get().isFinishing());
    }
}
