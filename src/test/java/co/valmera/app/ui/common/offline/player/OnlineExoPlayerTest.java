/*
 * Robolectric tests that drive OnlineExoPlayerActivity against a local backend, signed in as user
 * 2, and check what the player screen shows and what reaches the backend. Before each test, setUp
 * starts the backend and routes RxJava's computation scheduler to a TestScheduler. As a result,
 * the one-second watch timer moves only when a test advances `clock`, and tearDown undoes both.
 * The helpers build content models, launch the screen through `createIntent`, wait for the blank
 * cover to go, pick popup-menu entries and read stored subscriber events by type. The tests cover
 * the player controls, picture-in-picture, formats, hosted URLs, free samples, watch limits,
 * reports, cast and device restrictions, and blocked apps.
 */
package co.valmera.app.ui.common.offline.player;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.valmera.app.data.model.videostore.content.ContentBaseModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.testing.TestMedia;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineExoPlayerTest {

    /**
     * Started in setUp and stopped in tearDown; tests read its store to check the view, count and
     * stats records the screen sends.
     */
    private BackendServer backend;
    /** The player's one-second watch timer runs on this clock. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 2);
        // Set before any activity is built, so every Schedulers.computation() lookup the screen
        // makes during the test returns `clock`; without it the watch timer would run on real time
        // and the limit tests could not step it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        TestMedia.installVideoDecoder();
    }

    @After
    public void tearDown() {
        backend.stop();
        // Clears the handler so `clock` does not leak into later tests.
        RxJavaPlugins.reset();
    }

    /**
     * Id 7 and course 1 are fixed, which is why viewAndCountReportsReachBackend expects contentId
     * 7 in the view report.
     */
    private ContentBaseModel content(String url) {
        ContentBaseModel content = new ContentBaseModel();
        content.setId(7);
        content.setCourseId(1);
        content.setName("Lesson 1");
        content.setUrl(url);
        return content;
    }

    /** Content that may be watched for 3 of its 60 seconds. */
    private ContentBaseModel limited(String url) {
        ContentBaseModel content = content(url);
        content.setVideoMaxDuration(60_000L);
        // With 3000 ms available, the limit is reached on the third advanced second of `clock`,
        // the point that watchTimeLimitEndsPlayback checks.
        content.setVideoDurationAvailable(3000L);
        return content;
    }

    /**
     * setup() carries the activity through create, start, resume and visible; `format` is passed
     * as given, and tests use null or "mp4".
     */
    private ActivityController<OnlineExoPlayerActivity> play(ContentBaseModel content, String format) {
        return Robolectric.buildActivity(OnlineExoPlayerActivity.class,
                OnlineExoPlayerActivity.Companion.createIntent(app(), content, -1, format, true)).setup();
    }

    /**
     * Points the player at the local backend, so media loads without the network.
     */
    private String media(String file) {
        return backend.baseUrl() + "media/" + file;
    }

    /**
     * Returns runUntil's outcome, so a screen whose blank cover never hides fails the assertTrue
     * at the call site instead of hanging.
     */
    private static boolean ready(Activity activity) {
        return TestMedia.runUntil(() -> activity.findViewById(R.id.blank_view).getVisibility() == View.GONE);
    }

    /** Opens a popup menu of the controls and picks the entry; answers the entries it showed. */
    private static List<String> pick(Activity activity, int button, String entry) {
        activity.findViewById(button).performClick();
        // Reads the app's most recent popup window, so the click above must be the one that opened
        // it.
        ViewGroup menu = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_container);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView item = (TextView) menu.getChildAt(i);
            entries.add(item.getText().toString());
            // Keeps looping after a match so the full list of entries is returned; if no entry
            // matches, nothing is clicked.
            if (entry.equals(item.getText().toString())) item.performClick();
        }
        return entries;
    }

    /**
     * Tests treat type 1 as the view report sent on exit and type 2 as the count report sent while
     * watching.
     */
    private List<JsonObject> events(int eventType) {
        return backend.store().where("subscriberEvents", e -> e.get("eventType").getAsInt() == eventType);
    }

    @Test
    public void watchCourseVideo() {
        ContentBaseModel content = content(media("lesson.m3u8"));
        content.setLastSeek(1000L);
        // Built with create() alone so the start position can be read before playback starts:
        // lastSeek 1000 gives a current position of 1000.
        ActivityController<OnlineExoPlayerActivity> screen = Robolectric.buildActivity(OnlineExoPlayerActivity.class,
                OnlineExoPlayerActivity.Companion.createIntent(app(), content, -1, null, true)).create();
        OnlineExoPlayerActivity activity = screen.get();
        SimpleExoPlayer player = TestMedia.playerOf(activity.findViewById(R.id.player_view));
        assertEquals(1000, player.getCurrentPosition());
        // The remaining lifecycle steps are run by hand so the check above sees the state right
        // after create.
        screen.start().postCreate(null).resume().visible();
        assertTrue(ready(activity));

        ImageView rewind = activity.findViewById(R.id.exo_rew);
        // A press and release on rewind; the assertion checks that the icon has switched to
        // ic_rewind_blank afterwards.
        rewind.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        rewind.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(R.drawable.ic_rewind_blank, shadowOf(rewind.getDrawable()).getCreatedFromResId());

        // The quality menu lists the two renditions largest first; picking "160 x 90" must leave
        // an override on renderer 0 whose selected format is 160 wide.
        assertEquals(Arrays.asList("320 x 180", "160 x 90"), pick(activity, R.id.ll_quality, "160 x 90"));
        DefaultTrackSelector selector = (DefaultTrackSelector) player.getTrackSelector();
        TrackGroupArray groups = selector.getCurrentMappedTrackInfo().getTrackGroups(0);
        DefaultTrackSelector.SelectionOverride quality = selector.getParameters().getSelectionOverride(0, groups);
        assertEquals(160, groups.get(quality.groupIndex).getFormat(quality.tracks[0]).width);

        // Seven speed entries; choosing "2X" sets playback speed to 2.0 and relabels the control.
        assertEquals(7, pick(activity, R.id.ll_speed, "2X").size());
        assertEquals(2f, player.getPlaybackParameters().speed, 0f);
        assertEquals("Speed 2X", text(activity, R.id.tv_speed));

        // Full screen asks for landscape and turns the label into its exit wording.
        activity.findViewById(R.id.ll_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Exit full screen", text(activity, R.id.tv_fullscreen_state));

        activity.findViewById(R.id.iv_back).performClick();
        screen.pause().stop().destroy();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default passed here is true, so the assertion passes only if the result intent
        // really carries PARAM_SAMPLING_ENABLED as false.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("PARAM_SAMPLING_ENABLED", true));
        // one view report, though the screen is destroyed after its exit
        assertEquals(1, events(1).size());
    }

    @Test
    public void leavingTheScreenContinuesInPictureInPicture() {
        ActivityController<OnlineExoPlayerActivity> screen = play(content(media("lesson.m3u8")), null);
        // The feature is enabled after setup and before userLeaving, so the decision to enter
        // picture-in-picture is made on leaving and playback must continue.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        screen.userLeaving().pause();
        assertTrue(screen.get().isInPictureInPictureMode());
        assertTrue(((PlayerView) screen.get().findViewById(R.id.player_view)).getPlayer().getPlayWhenReady());
    }

    @Test
    public void mp4FormatPlaysAsProgressiveVideo() {
        OnlineExoPlayerActivity activity = play(content(media("clip.mp4")), "mp4").get();
        TestMedia.playerOf(activity.findViewById(R.id.player_view));
        assertTrue(ready(activity));
        // one track: no quality menu
        assertEquals(View.GONE, activity.findViewById(R.id.ll_quality).getVisibility());
    }

    @Test
    public void hostedVideoPlaysTheUrlTheBackendGives() {
        // For hosted content the url is a name, and the backend resolves it to a media URL; here
        // that is lesson.m3u8.
        ContentBaseModel hosted = content("algebra-lesson-1");
        hosted.setHost(true);
        PlayerView view = play(hosted, null).get().findViewById(R.id.player_view);
        assertEquals(media("lesson.m3u8"), view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());

        // The same model is reused with a name the backend does not know, so the screen must give
        // up with a toast and finish.
        hosted.setUrl("no-such-video");
        OnlineExoPlayerActivity unknown = play(hosted, null).get();
        assertTrue(unknown.isFinishing());
        assertEquals("Error. Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeSampleFromLink() {
        // URL-safe Base64 without line wraps keeps the media URL to a single path segment; the
        // link then carries it, a title and the free seconds (2).
        String url = Base64.encodeToString(media("lesson.m3u8").getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.co/video/sample/" + url + "/Free lesson/2"));
        ActivityController<OnlineExoPlayerActivity> screen = Robolectric.buildActivity(OnlineExoPlayerActivity.class, link).create();
        OnlineExoPlayerActivity activity = screen.get();
        SimpleExoPlayer player = TestMedia.playerOf(activity.findViewById(R.id.player_view));
        assertTrue(texts(activity).contains("Free lesson"));
        // In sample mode the seek bar, both time labels and the quality and speed menus are
        // hidden, and only the time-left label shows.
        for (int id : new int[]{R.id.exo_progress, R.id.exo_position, R.id.exo_duration, R.id.ll_quality, R.id.ll_speed}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_left_time).getVisibility());

        // the 2 free seconds (not 2 ms) run out inside the 4 s video
        screen.start().postCreate(null).resume().visible();
        assertTrue(TestMedia.runUntil(activity::isFinishing));
        // Stopping between 2000 and 4000 ms shows the 2 was read as seconds: 2 ms would stop near
        // 0 and no limit would run to the 4000 ms end.
        assertTrue(player.getCurrentPosition() >= 2000 && player.getCurrentPosition() < 4000);
        assertEquals(2, shadowOf(activity).getResultIntent().getLongExtra("PARAM_SAMPLING_DURATION", 0));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("PARAM_SAMPLING_ENABLED", false));
    }

    @Test
    public void watchTimeLimitEndsPlayback() {
        ContentBaseModel content = limited(media("lesson.m3u8"));
        ActivityController<OnlineExoPlayerActivity> screen = play(content, null);
        OnlineExoPlayerActivity activity = screen.get();

        // Two seconds leave the 3000 ms allowance unreached, so no limit dialog yet; the third
        // second reaches it.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MessageDialog"));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        androidx.appcompat.app.AlertDialog limit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        // leaving and coming back does not play on past the limit
        screen.pause().stop().start().resume();
        assertFalse(((PlayerView) activity.findViewById(R.id.player_view)).getPlayer().getPlayWhenReady());
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        // Both the view report and the stored video stats record exactly the 3000 ms allowed.
        assertEquals(3000, events(1).get(0).get("watchedMillis").getAsLong());
        assertEquals(3000, backend.store().all("videoStats").get(0).getAsJsonObject().get("watchedDuration").getAsLong());
    }

    @Test
    public void pausedFromThePlayerControlsTheWatchTimeStops() {
        ContentBaseModel content = limited(media("lesson.m3u8"));
        OnlineExoPlayerActivity activity = play(content, null).get();
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        // One second is counted, then pausing stops the timer; if the next 5 seconds were counted
        // too, the total of 6 would pass the 3-second limit and the dialog would appear.
        activity.findViewById(R.id.exo_pause).performClick();
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MessageDialog"));
    }

    @Test
    public void newIntentPlaysTheNewVideoInItsFormatAlone() {
        ContentBaseModel content = limited(media("lesson.m3u8"));
        ActivityController<OnlineExoPlayerActivity> screen = play(content, null);
        OnlineExoPlayerActivity activity = screen.get();
        // The first player is captured so the test can check it is released once the new intent
        // arrives.
        SimpleExoPlayer first = TestMedia.playerOf(activity.findViewById(R.id.player_view));
        assertTrue(ready(activity));

        ContentBaseModel clip = limited(media("clip.mp4"));
        // The new intent carries an mp4 clip, so the screen must build a second player in that
        // format; the first player drops to idle.
        screen.newIntent(OnlineExoPlayerActivity.Companion.createIntent(app(), clip, -1, "mp4", true));
        SimpleExoPlayer second = TestMedia.playerOf(activity.findViewById(R.id.player_view));
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        assertTrue(TestMedia.runUntil(() -> second.getPlaybackState() == Player.STATE_READY));
        assertEquals(media("clip.mp4"), second.getCurrentMediaItem().playbackProperties.uri.toString());
        // one watch timer, counting the new video's seconds from zero
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MessageDialog"));
    }

    @Test
    public void unsupportedStreamShowsAnErrorAndCloses() {
        // An HLS playlist requested as mp4 cannot be played, so the screen shows its error toast
        // and finishes.
        OnlineExoPlayerActivity activity = play(content(media("lesson.m3u8")), "mp4").get();
        assertTrue(TestMedia.runUntil(activity::isFinishing));
        assertEquals("Error, please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewAndCountReportsReachBackend() {
        ContentBaseModel content = content(media("lesson.m3u8"));
        // With a maximum count of 3 set, the screen sends count reports while playing.
        content.setVideoMaxCount(3);
        ActivityController<OnlineExoPlayerActivity> screen = play(content, null);

        // Five seconds of playing produce the first count report.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(1, events(2).size());
        // paused on the fifth second: no more count reports
        screen.pause();
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        screen.resume();
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(1, events(2).size());

        // Back sends the single view report, with contentId 7 and isUnlimited true, and two video
        // stats records are stored.
        screen.get().onBackPressed();
        JsonObject view = events(1).get(0);
        assertEquals(7, view.get("contentId").getAsInt());
        assertTrue(view.get("isUnlimited").getAsBoolean());
        assertEquals(2, backend.store().all("videoStats").size());
    }

    @Test
    public void castingForbiddenByOrganisation() {
        // Organisation 101 is marked as forbidding screen casting before the screen opens.
        backend.store().byId("organizations", 101).addProperty("restrictScreenCast", true);
        ActivityController<OnlineExoPlayerActivity> screen = play(content(media("lesson.m3u8")), null);
        // A second display counts as casting; the pause and resume that follow make the screen
        // check again and block playback with a dialog.
        int cast = ShadowDisplayManager.addDisplay("w480dp-h800dp");
        screen.pause().resume();
        AlertDialog restriction = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restriction.isShowing());
        assertFalse(((PlayerView) screen.get().findViewById(R.id.player_view)).getPlayer().getPlayWhenReady());

        // Removing the display dismisses the restriction dialog.
        ShadowDisplayManager.removeDisplay(cast);
        idle();
        assertFalse(restriction.isShowing());
    }

    @Test
    public void deviceNotSecureShowsNoPlayer() {
        // With these build tags the screen shows the device_not_secure text and never attaches a
        // player.
        ShadowBuild.setTags("test-keys");
        ContentBaseModel hosted = limited("algebra-lesson-1");
        hosted.setHost(true);
        ActivityController<OnlineExoPlayerActivity> screen = play(hosted, null);
        OnlineExoPlayerActivity activity = screen.get();
        assertTrue(texts(activity).contains(activity.getString(R.string.device_not_secure)));
        PlayerView view = activity.findViewById(R.id.player_view);
        assertNull(view.getPlayer());

        // secure again: the hosted video plays, with its speeds
        ShadowBuild.setTags("release-keys");
        // Pause and resume re-run the device check, and the hosted name is now resolved to a
        // playable URL.
        screen.pause().resume();
        assertEquals(media("lesson.m3u8"), TestMedia.playerOf(view).getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(ready(activity));
        assertEquals(7, pick(activity, R.id.ll_speed, "1X NORMAL").size());

        // not secure, then secure once more: the player is built again, and the old one and its timer let go
        Player first = view.getPlayer();
        ShadowBuild.setTags("test-keys");
        screen.pause().resume();
        ShadowBuild.setTags("release-keys");
        screen.pause().resume();
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MessageDialog"));
    }

    @Test
    public void blockedRecorderAppStopsPlayback() {
        // The blocked list is stored as a JSON array, but only the first package is installed, so
        // the warning must name that one alone, after the string prefix.
        app().getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).edit()
                .putString("packages", "[\"com.example.recorder\",\"com.example.other\"]").apply();
        PackageInfo recorder = new PackageInfo();
        recorder.packageName = "com.example.recorder";
        shadowOf(app().getPackageManager()).installPackage(recorder);
        OnlineExoPlayerActivity activity = play(content(media("lesson.m3u8")), null).get();
        idle();

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.please_uninstall_following_apps) + "com.example.recorder",
                shadowOf(warning).getMessage().toString());
        // Confirming the warning closes the player screen.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
