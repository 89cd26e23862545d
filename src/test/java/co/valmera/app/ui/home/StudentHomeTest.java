/*
 * Robolectric tests of the student home screen, each run against a fresh BackendServer that setUp
 * starts and tearDown stops, so store edits made in one test never reach another. Most tests log a
 * user in and build StudentHomeActivity through open(), then drive it by bottom tab, menu item,
 * deeplink extras or event-bus message. They check visible text, started intents or the backend
 * store. User 2 belongs to batch math10 and has the seeded reports, while user 4 is the one asked
 * for batch codes and offered the share milestone.
 */
package co.valmera.app.ui.home;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.ui.home.ParentHomeTest.intent;
import static co.valmera.app.ui.home.ParentHomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import app.core.common.ui.shared.store.StoreFragment;
import app.core.main.ui.common.helpers.dialogs.RenameDialog;
import app.ui.date.AppConstants.BottomTabOption;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.testing.TestMedia;
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity;
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity;
import co.valmera.app.ui.common.surveymonkey.SMSurveyActivity;
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity;
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment;
import co.valmera.app.ui.student.home.StudentHomeActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import shared.app.core.utils.DeeplinkNavigator;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StudentHomeTest {

    /**
     * Fresh per test; its store() is edited directly to set up cases and read back what the app
     * wrote.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Logs in before building the activity so the screen loads that user's data on start; extras
     * are passed as alternating keys and values, e.g. "type", "BATCH_ATTENDANCE" gives
     * type=BATCH_ATTENDANCE.
     */
    private StudentHomeActivity open(int userId, String... extras) {
        TestApp.loginAs(backend, userId);
        return TestApp.open(StudentHomeActivity.class, intent(StudentHomeActivity.class, extras));
    }

    /**
     * Selects by the tab's menu item id; idle() lets the pager switch and the page load finish
     * before the caller asserts.
     */
    private static void select(StudentHomeActivity home, BottomTabOption tab) {
        home.binding.bottomView.setSelectedItemId(tab.getValue());
        idle();
    }

    /**
     * Null when no batch-code dialog is showing, since it is looked up by RenameDialog.TAG in the
     * activity's fragment manager.
     */
    private static RenameDialog batchCodeDialog(StudentHomeActivity home) {
        return (RenameDialog) home.getSupportFragmentManager().findFragmentByTag(RenameDialog.TAG);
    }

    /**
     * Types the code and presses the positive button, then idles so the join request and any
     * navigation it starts complete before the caller checks.
     */
    private static void submit(RenameDialog dialog, String code) {
        Dialog shown = dialog.requireDialog();
        ((EditText) shown.findViewById(R.id.et_rename_input)).setText(code);
        shown.findViewById(R.id.btn_rename_positive).performClick();
        idle();
    }

    @Test
    public void studentHomeShowsItsTabsWithTheNewBadgeOnItsOwnTab() {
        StudentHomeActivity home = open(2);

        // Five pages: index 3 is the dashboard that the Reports tab shows, and index 4 is the
        // store.
        assertEquals(5, home.getPagerAdapter().getCount());
        assertTrue(home.getPagerAdapter().getItem(3) instanceof StudentDashboardFragment);
        assertTrue(home.getPagerAdapter().getItem(4) instanceof StoreFragment);
        // Child 0 of the bottom view holds one view per menu item; item 4, the store, is expected
        // to carry the new badge and item 0 not.
        ViewGroup items = (ViewGroup) ((ViewGroup) home.binding.bottomView.getChildAt(0));
        assertNotNull(items.getChildAt(4).findViewById(R.id.tv_new_badge));
        assertNull(items.getChildAt(0).findViewById(R.id.tv_new_badge));

        // Each tab is checked after its own select(): batches shows the floating button, the store
        // lists a course with its price, and reports shows user 2's seeded counts.
        select(home, BottomTabOption.BATCHES);
        assertEquals(View.VISIBLE, home.binding.fab.getVisibility());
        select(home, BottomTabOption.STORE);
        assertTrue(texts(home).contains("Algebra Basics\n\u20b9999"));
        select(home, BottomTabOption.REPORTS);
        assertTrue(texts(home).containsAll(java.util.List.of("Tests attempted: 4", "Classes attended: 1 of 2")));
    }

    @Test
    public void aStoreCourseOpensItsCoursePage() {
        StudentHomeActivity home = open(2);
        select(home, BottomTabOption.STORE);
        // Clicks the first row of the store page's list through the ListView shadow, which fires
        // the list's item-click listener.
        shadowOf((ListView) home.getPagerAdapter().getItem(4).requireView().findViewById(R.id.lv_home_list)).performItemClick(0);
        Intent course = started(home, OnlineBatchDetailActivity.class);
        // The -1 default makes a missing course id fail the check rather than pass by chance.
        assertEquals(1, course.getIntExtra("PARAM_COURSE_ID", -1));
        // Opening the captured intent checks that the course page loads that course's title.
        assertTrue(texts(TestApp.open(OnlineBatchDetailActivity.class, course)).contains("Algebra Basics"));
    }

    @Test
    public void attendanceNotificationOpensTheBatchsAttendance() {
        // A notification payload: its type plus a JSON object string carrying the batch code.
        StudentHomeActivity home = open(2, "type", "BATCH_ATTENDANCE", "param_json_object", "{\"batchCode\":\"math10\"}");
        Intent batch = started(home, StudentBatchDetailsActivity.class);
        assertEquals("math10", batch.getStringExtra("PARAM_BATCH_CODE"));
        assertEquals("StudentAttendanceFragment", batch.getStringExtra("param_open_tab"));
    }

    @Test
    public void batchCodeFromTheDialogJoinsTheBatch() {
        // A non-empty OPEN_BATCH_REQUEST value pre-fills the code dialog.
        StudentHomeActivity home = open(4, "OPEN_BATCH_REQUEST", "SCI10");
        RenameDialog dialog = batchCodeDialog(home);
        assertEquals("SCI10", ((EditText) dialog.requireDialog().findViewById(R.id.et_rename_input)).getText().toString());
        submit(dialog, "SCI10");
        // The code typed as SCI10 reaches the batch page lowercased as sci10, and batch 2 in the
        // store then lists student 4.
        assertEquals("sci10", started(home, StudentBatchDetailsActivity.class).getStringExtra("PARAM_BATCH_CODE"));
        assertTrue(backend.store().byId("batches", 2).getAsJsonArray("studentIds").toString().contains("4"));

        // An empty OPEN_BATCH_REQUEST still shows the dialog; an unknown code keeps the user on
        // home with an error naming that code.
        home = open(4, "OPEN_BATCH_REQUEST", "");
        submit(batchCodeDialog(home), "nope1");
        assertTrue(texts(home).contains("No batch with code nope1"));
    }

    @Test
    public void batchLinkOpensTheBatchOrAsksForTheCodeOfAnotherOne() {
        // User 2 already belongs to math10, so the link opens the batch straight away on the tab
        // given by PARAM_BATCH_TAB_NAME.
        StudentHomeActivity home = open(2, "PARAM_TAB_NAME", "SCREEN_BATCHES", "PARAM_BATCH_CODE", "math10", "PARAM_BATCH_TAB_NAME", "VIDEOS");
        assertEquals("VIDEOS", started(home, StudentBatchDetailsActivity.class).getStringExtra("param_open_tab"));

        // User 4 has not joined sci10 in this fresh backend, so nothing starts and the code dialog
        // opens pre-filled with the link's code.
        home = open(4, "PARAM_TAB_NAME", "SCREEN_BATCHES", "PARAM_BATCH_CODE", "sci10", "PARAM_BATCH_TAB_NAME", "VIDEOS");
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("sci10", ((EditText) batchCodeDialog(home).requireDialog().findViewById(R.id.et_rename_input)).getText().toString());
    }

    @Test
    public void tabDeeplinkToTheRunningHomeOpensThatTab() {
        TestApp.loginAs(backend, 2);
        // Built through a controller rather than open() so a second intent can be delivered to
        // this same instance with newIntent().
        ActivityController<StudentHomeActivity> home = Robolectric.buildActivity(StudentHomeActivity.class, intent(StudentHomeActivity.class)).setup();
        idle();
        // The navigator starts a StudentHomeActivity intent for SCREEN_REPORTS; handing that
        // intent back to the running instance plays its delivery to a home already open.
        DeeplinkNavigator.INSTANCE.navigate(home.get(), new DeeplinkModel("SCREEN_REPORTS", null, null, null), null);
        home.newIntent(started(home.get(), StudentHomeActivity.class));
        idle();
        // SCREEN_REPORTS must land on the dashboard page, the one the Reports tab shows.
        assertTrue(home.get().getPagerAdapter().getItem(home.get().binding.viewPagerHome.getCurrentItem()) instanceof StudentDashboardFragment);
    }

    @Test
    public void openSurveyIsShownUntilTheUserHasSeenIt() {
        // Marks survey 41 as open so the home screen launches it on load.
        backend.store().byId("surveys", 41).addProperty("open", 1);
        Intent survey = started(open(2), SMSurveyActivity.class);
        assertEquals("home-feedback-1", survey.getStringExtra("PARAM_SURVEY_MONKEY_HASH"));
        assertNotNull(ValmeraApplication.getSurveyFragment());

        // Running the survey screen once marks it as seen, so the next home start launches
        // nothing.
        Robolectric.buildActivity(SMSurveyActivity.class, survey).setup();
        assertNull(shadowOf(open(2)).getNextStartedActivity());
    }

    @Test
    public void milestoneOffersToShareTheAppOnce() {
        // User 4's first home start shows the share dialog with the milestone title.
        open(4);
        Dialog sharing = ShadowDialog.getLatestDialog();
        assertEquals("One week of learning!", ((TextView) sharing.findViewById(R.id.tv_share_title)).getText().toString());

        sharing.dismiss();
        // The latest dialog is still the dismissed one, so the second start showed no new offer.
        open(4);
        assertEquals(sharing, ShadowDialog.getLatestDialog());
    }

    @Test
    public void toolbarRefreshReloadsTheBatchesPage() {
        StudentHomeActivity home = open(2);
        select(home, BottomTabOption.BATCHES);
        // Renamed in the store only after the page has loaded, so the new name can only arrive
        // through the refresh.
        backend.store().byId("batches", 2).addProperty("name", "Class 10 Science (new)");

        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_home_refresh));
        idle();
        // Each row joins the batch name and the tutor line with a newline in one text.
        assertTrue(texts(home).contains("Class 10 Science (new)\nTutor: Asha Tutor"));
    }

    @Test
    public void chatsRefreshShowsANewMessageAfterTheSearchWasCleared() {
        StudentHomeActivity home = open(2);
        select(home, BottomTabOption.CHATS);
        JsonObject message = new JsonObject();
        message.addProperty("conversationId", 1);
        message.addProperty("senderName", "Asha Tutor");
        message.addProperty("text", "Test on Monday");
        // Inserted after the chats page has loaded, so the row reaches the screen through the
        // refresh.
        backend.store().insert("messages", message);

        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_home_refresh));
        // The row pairs the conversation's name with the last message prefixed by its sender; the
        // check runs through TestMedia.runUntil rather than a single idle().
        assertTrue(TestMedia.runUntil(() -> texts(home).contains("Asha Tutor\nAsha Tutor: Test on Monday")));
    }

    @Test
    public void blockedAppsAreSavedForTheVideoPlayer() {
        open(2);
        // Opening home alone stores the blocked package list as a JSON array string under packages
        // in the blocked_packages preferences.
        String saved = app().getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).getString("packages", null);
        assertEquals("[\"com.example.screenrecorder\",\"com.example.screenmirror\"]", saved);
    }

    @Test
    public void socketMessageBadgesChatsAndPullRefreshFetchesTheHomeData() {
        StudentHomeActivity home = open(2);
        // A chat message event on the app's event bus must show a badge on the chats tab without
        // switching tabs.
        app().getEventBus().send(new GlobalSocketEvent("chat", "message"));
        idle();
        assertTrue(home.binding.bottomView.getBadge(BottomTabOption.CHATS.getValue()).isVisible());

        // A deeplink row queued for user 2; the pull refresh fetches it, and SCREEN_MATERIAL is
        // expected to open FreeResourcesActivity.
        JsonObject pushed = new JsonObject();
        pushed.addProperty("userId", 2);
        pushed.addProperty("screen", "SCREEN_MATERIAL");
        backend.store().insert("homeDeeplinks", pushed);
        home.onPullRefresh();
        idle();
        started(home, FreeResourcesActivity.class);
    }

    @Test
    public void searchAndSwipeGoToTheProfilePage() {
        // Pointing home tab 44 at SCREEN_PROFILE changes what page 3 holds: a searchable page with
        // an inner pager and a swipe-refresh layout.
        backend.store().byId("homeTabs", 44).addProperty("screen", "SCREEN_PROFILE");
        StudentHomeActivity home = open(2);
        select(home, BottomTabOption.PROFILE);
        View page = home.getPagerAdapter().getItem(3).requireView();

        // Searching perf moves the inner pager to index 3, and turning swipe off disables the
        // page's swipe-refresh layout.
        home.onSearchQuery("perf");
        assertEquals(3, ((ViewPager) page.findViewById(R.id.vp_searchable)).getCurrentItem());
        home.setSwipeEnabled(false);
        assertFalse(page.findViewById(R.id.srl_searchable).isEnabled());
    }

    @Test
    public void recreatedHomeReusesItsRestoredPages() {
        TestApp.loginAs(backend, 2);
        ActivityController<StudentHomeActivity> home = Robolectric.buildActivity(StudentHomeActivity.class, intent(StudentHomeActivity.class)).setup();
        idle();
        home.recreate();
        idle();
        // After recreate() the adapter must hand out the fragment the fragment manager restored,
        // which is already added, not a new detached one.
        assertTrue(home.get().getPagerAdapter().getItem(0).isAdded());
    }
}
