/*
 * Robolectric tests of the tutor's test results screen, with user 1 logged in to a backend started
 * fresh for each test unless a test logs in again. open() passes the test and batch models built
 * from backend records, plus default co-owner settings and a false ongoing flag. The screen shows
 * the stats fragment when marks exist and the marks entry fragment when they don't. Tests type
 * marks into the entry rows, upload them, and check the attempts the backend stored. Others drive
 * the edit and delete menu items through the premium checks, and check that an edited time is
 * forwarded to the caller.
 */
package co.valmera.app.ui.testresults;

import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.ui.testresults.TestScreens.batch;
import static co.valmera.app.ui.testresults.TestScreens.test;
import static co.valmera.app.ui.testresults.TestScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity;
import co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment;
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment;
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity;
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestPerformanceTest {

    /**
     * Created before every test and stopped after it; the store's seeded attempts (student 2 at 35
     * on test 3, none on test 2) are what the assertions compare against.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private TestPerformanceActivity open(int testId) {
        Intent intent = new Intent()
                .putExtra("param_test", test(backend, testId))
                .putExtra("param_batch_details", batch(backend, 1))
                .putExtra("param_coowner_settings", new BatchCoownerSettings(0, 0, 0))
                .putExtra("param_is_ongoing", false);
        // Unlike the other files, this screen is built through TestApp.open rather than
        // Robolectric.buildActivity directly.
        return TestApp.open(TestPerformanceActivity.class, intent);
    }

    /** Types marks into the marks screen's rows, in order. */
    private static void enterMarks(TestPerformanceActivity screen, String... marks) {
        // Each child of the marks list is one student's row, and child 1 of a row is its marks
        // field. Rows follow the order the screen lists them: in these tests row 0 is student 2
        // and row 1 is student 4.
        LinearLayout rows = screen.findViewById(R.id.ll_marks_students);
        // Only the first marks.length rows are typed into, so later rows keep whatever they held;
        // with no marks given the method only presses upload.
        for (int i = 0; i < marks.length; i++) ((EditText) ((LinearLayout) rows.getChildAt(i)).getChildAt(1)).setText(marks[i]);
        screen.findViewById(R.id.btn_marks_upload).performClick();
        idle();
    }

    @Test
    public void tutorOpensResultsOrMarksEntry() {
        // Test 3 already has marks, so the stats fragment is attached and both students count as
        // appeared.
        TestPerformanceActivity results = open(3);
        assertNotNull(results.getSupportFragmentManager().findFragmentByTag(TestStatsFragment.TAG));
        assertTrue(texts(results).contains("2 of 2 students appeared"));
        assertTrue(texts(results).contains("1. Kiran Student: 42.00 / 50.00"));

        // Test 2 has no attempts yet, so the screen opens directly on marks entry.
        TestPerformanceActivity noMarks = open(2);
        assertNotNull(noMarks.getSupportFragmentManager().findFragmentByTag(EditTestMarksFragment.TAG));
    }

    @Test
    public void editOfflineMarksPerStudent() {
        TestPerformanceActivity screen = open(3);
        screen.findViewById(R.id.btn_stats_edit_marks).performClick();
        idle();
        // Row 0 (student 2) goes from 35 to 45, and row 1 (student 4) is left blank.
        enterMarks(screen, "45", "");

        assertEquals("Marks uploaded successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(45, backend.store().find("testAttempts", a -> a.get("batchTestId").getAsInt() == 3 && a.get("studentId").getAsInt() == 2).get("marks").getAsInt());
        // A blank field removes that student's attempt instead of storing zero, so the count drops
        // from 2 of 2 to 1 of 2.
        assertNull(backend.store().find("testAttempts", a -> a.get("batchTestId").getAsInt() == 3 && a.get("studentId").getAsInt() == 4));
        assertTrue(texts(screen).contains("1 of 2 students appeared"));
    }

    @Test
    public void uploadOfflineMarksBySection() {
        TestPerformanceActivity screen = open(2);
        // Test 2 is split into sections; picking "Part B" first makes the typed marks belong to
        // that section.
        withText(screen.getWindow().getDecorView(), "Part B").performClick();
        enterMarks(screen, "25", "18");

        JsonObject ravi = backend.store().find("testAttempts", a -> a.get("batchTestId").getAsInt() == 2 && a.get("studentId").getAsInt() == 2);
        assertEquals(25, ravi.get("marks").getAsInt());
        assertEquals("Part B", ravi.getAsJsonArray("sections").get(0).getAsJsonObject().get("name").getAsString());
        // A successful upload switches the screen from marks entry to the stats fragment.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(TestStatsFragment.TAG));
    }

    @Test
    public void marksTypedInASectionStayWhenAnotherIsPicked() {
        TestPerformanceActivity screen = open(2);
        LinearLayout rows = screen.findViewById(R.id.ll_marks_students);
        ((EditText) ((LinearLayout) rows.getChildAt(0)).getChildAt(1)).setText("15");
        withText(screen.getWindow().getDecorView(), "Part B").performClick();
        withText(screen.getWindow().getDecorView(), "Part A").performClick();
        // No new marks are typed here: switching to Part B and back to Part A must have kept the
        // 15, or the stored value would not match.
        enterMarks(screen);

        assertEquals(15, backend.store().find("testAttempts", a -> a.get("batchTestId").getAsInt() == 2 && a.get("studentId").getAsInt() == 2).get("marks").getAsInt());
    }

    @Test
    public void marksAboveTheMaximumAreRefused() {
        TestPerformanceActivity screen = open(2);
        // The first value is within range, but 21 is over the section's 20.0 limit, so the whole
        // upload is refused and nothing at all is stored for test 2.
        enterMarks(screen, "15", "21");

        assertTrue(texts(screen).contains("Marks must be between 0 and 20.0"));
        assertNull(backend.store().find("testAttempts", a -> a.get("batchTestId").getAsInt() == 2));

        TestPerformanceActivity whole = open(3);
        whole.findViewById(R.id.btn_stats_edit_marks).performClick();
        idle();
        // For the whole test the limit reads 50 with no decimals; 51 blocks the upload, so student
        // 2 keeps the seeded 35 even though 45 was valid.
        enterMarks(whole, "45", "51");
        assertTrue(texts(whole).contains("Marks must be between 0 and 50"));
        assertEquals(35, backend.store().find("testAttempts", a -> a.get("batchTestId").getAsInt() == 3 && a.get("studentId").getAsInt() == 2).get("marks").getAsInt());
    }

    @Test
    public void deleteNeedsPremiumOwnerGetsUpgradeSheet() {
        TestPerformanceActivity screen = open(3);
        // For a batch owner without premium, the upgrade sheet already appears when the screen
        // opens.
        UpgradeProTutorFragment onOpen = (UpgradeProTutorFragment) screen.getSupportFragmentManager().findFragmentByTag(UpgradeProTutorFragment.TAG);
        // That first sheet is dismissed and checked gone, so the sheet found after Delete must be
        // a new one raised by the delete.
        onOpen.dismiss();
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(UpgradeProTutorFragment.TAG));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.option_delete));
        idle();

        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(UpgradeProTutorFragment.TAG));
        assertNotNull(backend.store().byId("tests", 3));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void premiumOwnerEditsOrDeletesTheTestAfterConfirming() {
        // The flag goes on the store record before open(), because batch() copies the record at
        // that moment.
        backend.store().byId("batches", 1).addProperty("ownerPremiumStatus", 1); // paid, set by this test alone
        TestPerformanceActivity screen = open(3);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(UpgradeProTutorFragment.TAG));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.option_edit));
        // Edit starts the update screen for a result, which editedTimeGoesBackToTheCaller then
        // simulates returning.
        assertEquals(UpdateTestActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.option_delete));
        idle();
        // Delete asks for confirmation first; the test record is removed only after the dialog's
        // positive button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        assertNull(backend.store().byId("tests", 3));
        // After the delete the screen finishes with result code 4544 for its caller.
        assertEquals(4544, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nonOwnerIsToldThePremiumPlanExpired() {
        // Logging in as user 2 replaces the session set up in setUp, so this screen is opened by a
        // user other than the batch's owner.
        TestApp.loginAs(backend, 2);
        TestPerformanceActivity screen = open(3);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.option_edit));
        idle();

        assertNull(screen.getSupportFragmentManager().findFragmentByTag(UpgradeProTutorFragment.TAG));
        // The non-owner gets neither the upgrade sheet nor the edit screen, only the message about
        // the owner's expired plan.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(texts(screen).contains("The batch owner's premium plan has expired. Ask them to purchase it again."));
    }

    @Test
    public void editedTimeGoesBackToTheCaller() {
        TestPerformanceActivity screen = open(3);
        // Feeds the update screen's return directly: request code 1016 and result code 5022 with
        // the new time in "param_test_time".
        screen.onActivityResult(1016, 5022, new Intent().putExtra("param_test_time", "2026-03-01T10:00:00.000+0530"));

        assertEquals(5022, shadowOf(screen).getResultCode());
        TestBaseModel updated = shadowOf(screen).getResultIntent().getParcelableExtra("param_test");
        // The screen forwards the same result code and stores the time on the returned test in
        // UTC: 10:00 at +05:30 becomes 04:30Z on the same day.
        assertEquals("2026-03-01T04:30:00.000Z", updated.getStartTime());
    }
}
