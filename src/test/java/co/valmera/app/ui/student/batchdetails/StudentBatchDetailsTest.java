/*
 * Robolectric tests of the student's batch details screen, logged in as user 2 unless a test
 * switches user. The tabs come from the backend's "batchTabs" records, so several tests edit the
 * store before opening a batch. The intent extras "param_open_tab" and "PARAM_THREE" pick the
 * starting page and a video to play. Small helpers build the batch intent, read tab titles, turn
 * pages and click rows by their text. Announcement and timing screens are checked by feeding their
 * results back with receiveResult.
 */
package co.valmera.app.ui.student.batchdetails;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RatingBar;

import androidx.viewpager.widget.ViewPager;

import co.valmera.app.data.model.notices.history.NoticeHistoryItem;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment;
import co.valmera.app.ui.student.attendance.feedback.PostFeedbackFragment;
import co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity;
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity;
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudentBatchDetailsTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // Every test starts as user 2; a test that needs another user calls loginAs again before
        // opening a screen.
        TestApp.loginAs(backend, 2);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static StudentBatchDetailsActivity open(Intent intent) {
        return TestApp.open(StudentBatchDetailsActivity.class, intent);
    }

    private static Intent batch(String code) {
        // The batch code is the only extra needed; without it the screen finishes at once, as the
        // first test checks.
        return new Intent(app(), StudentBatchDetailsActivity.class).putExtra("PARAM_BATCH_CODE", code);
    }

    private static List<String> tabs(Activity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        // String.valueOf keeps a tab with null text as "null", so the list size always equals the
        // tab count.
        for (int i = 0; i < tabLayout.getTabCount(); i++) titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        return titles;
    }

    private static void showPage(Activity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(position);
        idle();
    }

    @Test
    public void aStudentOpensABatchWithItsTabsInTheServersOrder() {
        StudentBatchDetailsActivity activity = open(batch("math10"));
        assertTrue(texts(activity).containsAll(List.of("Class 10 Maths", "Mathematics")));
        // Tab titles keep the server's labels and casing, so math10 gives these four mixed-case
        // titles and sci10 eight upper-case ones.
        assertEquals(List.of("OVERVIEW", "Attendance", "Notices", "Tests"), tabs(activity));
        TabLayout bar = activity.findViewById(R.id.tab_layout);
        // Both the selected and the unselected tab text colour must differ from the bar's fill
        // colour.
        int background = ((MaterialShapeDrawable) bar.getBackground()).getFillColor().getDefaultColor();
        assertNotEquals(background, bar.getTabTextColors().getColorForState(new int[] {android.R.attr.state_selected}, 0));
        assertNotEquals(background, bar.getTabTextColors().getDefaultColor());
        assertTrue(texts(activity).contains("Monday, 10:00 AM - 11:00 AM · Mathematics · Asha Tutor"));

        assertEquals(List.of("OVERVIEW", "ATTENDANCE", "HOMEWORK", "ANNOUNCEMENTS", "TESTS", "VIDEOS", "STUDY MATERIAL", "LIVE"),
                tabs(open(batch("sci10"))));

        activity.onBackPressed();
        // Leaving with back returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(open(new Intent(app(), StudentBatchDetailsActivity.class)).isFinishing());
    }

    @Test
    public void aDeeplinkOpensAGivenTabAndAVideo() {
        StudentBatchDetailsActivity attendance = open(batch("sci10").putExtra("param_open_tab", StudentAttendanceFragment.TAG));
        // The attendance fragment's tag opens page 1.
        assertEquals(1, ((ViewPager) attendance.findViewById(R.id.view_pager)).getCurrentItem());

        StudentBatchDetailsActivity videos = open(batch("sci10").putExtra("param_open_tab", "videos")
                .putExtra("PARAM_THREE", "https%3A%2F%2Fyoutu.be%2Fabc123"));
        assertEquals(5, ((ViewPager) videos.findViewById(R.id.view_pager)).getCurrentItem());
        Intent player = shadowOf(videos).getNextStartedActivity();
        assertEquals("co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity", player.getComponent().getClassName());
        assertEquals("https://youtu.be/abc123", player.getStringExtra("PARAM_VIDEO_ID"));

        // As user 3 the same deeplink, even with a plain URL, starts no player and stays on page
        // 0.
        TestApp.loginAs(backend, 3);
        StudentBatchDetailsActivity parent = open(batch("sci10").putExtra("param_open_tab", "videos")
                .putExtra("PARAM_THREE", "https://youtu.be/abc123"));
        assertNull(shadowOf(parent).getNextStartedActivity());
        assertEquals(0, ((ViewPager) parent.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void theAnnouncementsTabOpensUnderItsServerLabel() {
        // In math10 the announcements fragment sits on page 2, under the server label "Notices".
        StudentBatchDetailsActivity notices = open(batch("math10").putExtra("param_open_tab", "AnnouncementHistoryFragment"));
        assertEquals(2, ((ViewPager) notices.findViewById(R.id.view_pager)).getCurrentItem());

        StudentBatchDetailsActivity activity = open(batch("math10"));
        // The overview's announcements button finds the same page 2 here, while in sci10 it lands
        // on page 3.
        activity.findViewById(R.id.btn_overview_announcements).performClick();
        idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void aHomeworkRowOpensTheHomework() {
        // Activating batchTabs record 4 adds a math10 page at index 4 whose list holds the
        // homework row.
        backend.store().byId("batchTabs", 4).addProperty("isActive", 1);
        StudentBatchDetailsActivity activity = open(batch("math10"));
        showPage(activity, 4);
        clickRow(activity, "Quadratic equations worksheet");
        Intent homework = shadowOf(activity).getNextStartedActivity();
        // math10 is batch 1, and that id travels to the homework screen.
        assertEquals(1, homework.getIntExtra("PARAM_BATCH_ID", 0));
        StudentHomeworkDetailActivity screen = TestApp.open(StudentHomeworkDetailActivity.class, homework);
        assertTrue(texts(screen).contains("Quadratic equations worksheet"));
    }

    @Test
    public void theVideosTabShowsItsVideosWithoutAPull() {
        // A Videos tab (tabType 5) for batch 1 is inserted, and its list must show without a
        // pull-to-refresh.
        JsonObject tab = new JsonObject();
        tab.addProperty("batchId", 1);
        tab.addProperty("tabType", 5);
        tab.addProperty("label", "Videos");
        tab.addProperty("order", 5);
        tab.addProperty("isActive", 1);
        backend.store().insert("batchTabs", tab);
        assertTrue(texts(open(batch("math10"))).contains("Quadratic equations"));
    }

    @Test
    public void batchTimingsAndAnnouncementPreviewRoundTrips() {
        JsonObject notice = new JsonObject();
        notice.addProperty("batchCode", "sci10");
        notice.addProperty("title", "Lab on Friday");
        notice.addProperty("description", "Bring your notebooks.");
        // insert returns the stored record with its new id. The edited item below reuses that id
        // so the screen matches it to the same row.
        int noticeId = backend.store().insert("announcements", notice).get("id").getAsInt();
        StudentBatchDetailsActivity activity = open(batch("sci10"));

        activity.findViewById(R.id.btn_overview_timings).performClick();
        Intent timings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Timings are opened in student mode, and the empty batch shows "No classes yet".
        assertTrue(timings.getBooleanExtra("PARAM_IS_STUDENT", false));
        BatchTimingActivity timingScreen = TestApp.open(BatchTimingActivity.class, timings);
        assertTrue(texts(timingScreen).contains("No classes yet"));

        activity.findViewById(R.id.btn_overview_announcements).performClick();
        idle();
        // In sci10 the announcements page is index 3, and the new notice shows as title and
        // description on two lines.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(texts(activity).contains("Lab on Friday\nBring your notebooks."));
        clickRow(activity, "Lab on Friday\nBring your notebooks.");
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AnnouncementPreviewActivity.class.getName(), preview.getComponent().getClassName());

        // RESULT_UPDATED with an edited item must replace the row's text in place.
        NoticeHistoryItem edited = new NoticeHistoryItem(noticeId, "Lab on Friday", "Bring your lab coats.");
        shadowOf(activity).receiveResult(preview, AnnouncementPreviewActivity.RESULT_UPDATED, new Intent().putExtra("param_notice_item", edited));
        assertTrue(texts(activity).contains("Lab on Friday\nBring your lab coats."));
        clickRow(activity, "Lab on Friday\nBring your lab coats.");
        // The second click starts a fresh preview request, which is consumed here and answered
        // with RESULT_DELETED so the row disappears.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                AnnouncementPreviewActivity.RESULT_DELETED, new Intent().putExtra("param_notice_item", edited));
        assertFalse(texts(activity).contains("Lab on Friday\nBring your lab coats."));
    }

    private static void clickRow(Activity activity, String text) {
        ArrayList<android.view.View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects views whose text contains the given string, ignoring case.
        // The first match in tree order is clicked, and found.get throws if nothing matches.
        activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void aStudentRatesAnAttendedClassAndWritesFeedback() {
        StudentBatchDetailsActivity activity = open(batch("math10"));
        showPage(activity, 1);
        // Clicking an attended class on the attendance page opens the feedback sheet as a child
        // fragment of the attendance fragment.
        clickRow(activity, "2026-01-05 · Present · Quadratic equations");
        idle();
        // Relies on the attendance fragment being second in the activity's fragment list.
        StudentAttendanceFragment attendance = (StudentAttendanceFragment) activity.getSupportFragmentManager().getFragments().get(1);
        PostFeedbackFragment sheet = (PostFeedbackFragment) attendance.getChildFragmentManager().findFragmentByTag(PostFeedbackFragment.TAG);
        // Done without a rating only shows a toast, and nothing is saved.
        sheet.b_done.performClick();
        idle();
        assertEquals("Please select a rating", ShadowToast.getTextOfLatestToast());

        ((RatingBar) sheet.getDialog().findViewById(R.id.rating_bar)).setRating(4);
        sheet.et_feedback.setText("Clear explanation");
        sheet.b_done.performClick();
        idle();
        // With rating 4 and text, attendance record 1 stores both, and the row gains a "rated 4★"
        // suffix.
        JsonObject record = backend.store().byId("attendance", 1);
        assertEquals(4, record.get("rating").getAsInt());
        assertEquals("Clear explanation", record.get("feedback").getAsString());
        assertTrue(texts(activity).contains("2026-01-05 · Present · Quadratic equations · rated 4★"));
    }
}
