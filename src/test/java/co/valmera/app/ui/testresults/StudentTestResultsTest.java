/*
 * Robolectric tests of the result screen a student opens from their test list, with user 2 logged
 * in to a backend started fresh for each test. open() builds the listed test from a copy of the
 * backend record and passes it with batch 1 and an ongoing flag. Each test then reads the screen's
 * public view fields or clicks them and inspects the next intent started. The cases cover marks,
 * grades and ranks per attempt, the solution and leaderboard links, reattempts, peer challenges
 * and sharing the score card.
 */
package co.valmera.app.ui.testresults;

import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.ui.testresults.TestScreens.batch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity;
import co.valmera.app.ui.student.testdetails.StudentTestPerformanceActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StudentTestResultsTest {

    /**
     * Created before every test and stopped after it; record edits made in a test body have to
     * come before open() for the screen to see them.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 2);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The result screen as the student's test list opens it: the test as listed for the student. */
    private StudentTestPerformanceActivity open(int testId, boolean ongoing, int attemptsLeft) {
        // deepCopy keeps the listing-only fields added below out of the store, so the backend's
        // own test record stays as seeded.
        JsonObject listed = backend.store().byId("tests", testId).deepCopy();
        listed.addProperty("isAttempted", 1);
        // The attempts count given to the screen is the attemptsLeft argument, which overwrites
        // whatever the copied record held.
        listed.addProperty("numberOfAttempts", attemptsLeft);
        Intent intent = new Intent().putExtra("param_test", new Gson().fromJson(listed, TestBaseModel.class))
                .putExtra("param_batch_details", batch(backend, 1)).putExtra(StudentTestPerformanceActivity.EXTRA_IS_ONGOING, ongoing);
        return Robolectric.buildActivity(StudentTestPerformanceActivity.class, intent).setup().get();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void studentSeesMarksGradesRanksPerAttempt() {
        StudentTestPerformanceActivity screen = open(1, false, 1);

        // The first attempt reads 12.00, grade B, rank 2; the last reads 18.00, grade A, projected
        // rank 1. Test 1 has two sections, which fill the first attempt's section list.
        assertEquals("12.00", text(screen.firstDoneObtainedMarks));
        assertEquals("B", text(screen.firstDoneGrade));
        assertEquals("2", text(screen.firstDoneRank));
        assertEquals("18.00", text(screen.lastDoneObtainedMarks));
        assertEquals("A", text(screen.lastDoneGrade));
        assertEquals("1", text(screen.lastDoneProjectedRank));
        assertEquals(View.VISIBLE, screen.cv_sections_done_first_attempt.getVisibility());
        assertEquals(2, screen.rv_sections_done_first_attempt.getAdapter().getItemCount());
    }

    @Test
    public void viewSolutionOpensIt() {
        StudentTestPerformanceActivity screen = open(1, false, 1);
        screen.firstDoneSolutionButton.performClick();

        Intent page = shadowOf(screen).getNextStartedActivity();
        // With attempt 1 of test 1 shown first, its solution button opens the solutions page for
        // attempt=1.
        assertTrue(page.getStringExtra("PARAM_CMS_URL").endsWith("tests/1/solutions?attempt=1"));
    }

    @Test
    public void offlineTestOpensItsLeaderboard() {
        // Test 3 is an offline test, so the first attempt's button is relabelled as a leaderboard
        // link rather than a solution link.
        StudentTestPerformanceActivity screen = open(3, false, 0);
        assertEquals("View leaderboard", text(screen.firstDoneSolutionButton));
        screen.firstDoneSolutionButton.performClick();
        Intent board = shadowOf(screen).getNextStartedActivity();
        // The leaderboard is opened limited to the batch, and building it from that intent lists
        // both students by score, 42.00 ahead of 35.00.
        assertEquals("TYPE_BATCH_ONLY", board.getStringExtra("PARAM_TYPE"));

        LeaderBoardActivity leaderboard = Robolectric.buildActivity(LeaderBoardActivity.class, board).setup().get();
        assertTrue(texts(leaderboard).contains("1. Kiran Student: 42.00"));
        assertTrue(texts(leaderboard).contains("2. Ravi Student: 35.00"));
    }

    @Test
    public void reattemptOpensTheTest() {
        // ongoing true with one attempt left shows the attempts-left line and the reattempt
        // button.
        StudentTestPerformanceActivity screen = open(1, true, 1);
        assertTrue(texts(screen).contains("You have 1 attempts left before the deadline"));
        screen.btnReattemptTest.performClick();
        idle();

        Intent test = shadowOf(screen).getNextStartedActivity();
        assertTrue(test.getStringExtra("PARAM_URL").endsWith("tests/1/attempt"));
        // Opening the attempt page also finishes the result screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noAttemptLeftHidesReattempt() {
        // Only the store record is changed here; the copy open() passes in still says 1. Since the
        // button is hidden here but shown in reattemptOpensTheTest, it follows the backend's
        // attempts value, not the extra.
        backend.store().byId("tests", 1).addProperty("numberOfAttempts", 2);
        StudentTestPerformanceActivity screen = open(1, true, 1);

        assertEquals(View.GONE, screen.btnReattemptTest.getVisibility());
    }

    @Test
    public void peerChallengesShowStandingAndOpenChallenge() {
        StudentTestPerformanceActivity screen = open(1, false, 1);
        // The peer challenge card shows the standing "#1", the value "10" and a link to all
        // challenges.
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Peer challenges", "#1", "10", "View all challenges")));
        screen.tvHow.performClick();
        Dialog how = ShadowDialog.getLatestDialog();
        // The "how" dialog shows the points lost as "-5".
        assertEquals("-5", text(how.findViewById(R.id.tvLost)));

        screen.button.performClick();
        Intent challenge = shadowOf(screen).getNextStartedActivity();
        String url = challenge.getStringExtra("PARAM_URL");
        // The URL is the assertion message so a failure shows it; the challenge link ends with the
        // logged-in user's hash from the app preferences.
        assertTrue(url, url.endsWith("challenges/1/new?u=" + TestApp.app().getAppPreferences().getHash()));
        assertEquals("Class 10 Maths", challenge.getStringExtra("PARAM_TITLE"));
    }

    @Test
    public void shareScoreCardToWhatsApp() {
        StudentTestPerformanceActivity screen = open(1, false, 1);
        // The score card shows the latest marks with one decimal, "18.0", unlike the two-decimal
        // result fields.
        assertEquals("18.0", text(screen.tvTitle4));
        screen.llShareWhatsAppButton.performClick();

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        // The share goes only to the WhatsApp package; its text uses the latest score out of the
        // maximum (18/20), the test name and rank 1. It also needs a non-null stream extra, which
        // holds the card attachment.
        assertEquals("I scored 18/20 in Algebra Quiz, rank 1!", share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(share.getParcelableExtra(Intent.EXTRA_STREAM) == null);
    }
}
