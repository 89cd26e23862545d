/*
 * Robolectric tests of the stats screen a student sees for a course test, with user 2 logged in to
 * a backend started fresh for each test. courseTest builds the extras the screen reads, and each
 * test builds the activity from them and reads the views the backend's attempts filled in. The
 * cases cover an objective test with two attempts, a missing attempts extra, a subjective test
 * before and after evaluation (including the leaderboard it opens), and an intent without extras.
 */
package co.valmera.app.ui.testresults;

import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity;
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTestStatsTest {

    /**
     * Created before every test and stopped after it; tests that change its store must do so
     * before the screen is built, because the screen loads its data during setup().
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

    private static Intent courseTest(int id, int contentId, boolean subjective) {
        // The batch test id is passed as a String while the other ids are ints; the extra types
        // have to match what the screen reads. The subjective flag picks between the two result
        // layouts.
        return new Intent().putExtra("PARAM_COURSE_ID", 1).putExtra("PARAM_BATCH_TEST_ID", String.valueOf(id))
                .putExtra("PARAM_CONTENT_ID", contentId).putExtra("PARAM_NO_OF_ATTEMPTS", -1)
                .putExtra("PARAM_TEST_NAME", "Course test").putExtra("IS_SUBJECTIVE_TEST", subjective);
    }

    @Test
    public void objectiveCourseTestResult() {
        StoreTestStatsActivity screen = Robolectric.buildActivity(StoreTestStatsActivity.class, courseTest(5, 11, false)).setup().get();

        // The first attempt shows 21.00 marks at rank 2, and the latest shows 27.00 with projected
        // rank 1. Marks are formatted with two decimals.
        assertEquals("21.00", text(screen, R.id.tv_scored_marks));
        assertEquals("2", text(screen, R.id.tv_obtained_rank));
        assertEquals("27.00", text(screen, R.id.tv_scored_marks_latest));
        assertEquals("1", text(screen, R.id.tv_obtained_rank_projected));
        assertEquals("Reattempt test", text(screen, R.id.bt_oc_attempt));
        // The solution button for the latest attempt opens the web page for attempt 2 of test 5.
        screen.findViewById(R.id.btn_view_sol_latest).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("PARAM_CMS_URL").endsWith("tests/5/solutions?attempt=2"));
    }

    @Test
    public void unlimitedAttemptsWithoutAttemptCount() {
        Intent intent = courseTest(5, 11, false);
        // With the attempts extra removed, the screen still loads the result and still offers a
        // reattempt.
        intent.removeExtra("PARAM_NO_OF_ATTEMPTS");
        StoreTestStatsActivity screen = Robolectric.buildActivity(StoreTestStatsActivity.class, intent).setup().get();

        assertEquals("21.00", text(screen, R.id.tv_scored_marks));
        assertEquals("Reattempt test", text(screen, R.id.bt_oc_attempt));
    }

    @Test
    public void subjectiveTestAwaitingEvaluation() {
        StoreTestStatsActivity screen = Robolectric.buildActivity(StoreTestStatsActivity.class, courseTest(6, 12, true)).setup().get();

        // Test 6's attempt is not yet evaluated, so the pre-evaluation layout is visible, with its
        // status texts and submission date.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_subjective_test_pre_eval).getVisibility());
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Evaluation pending", "Answers submitted", "Submitted on 15 Jan 2026")));
    }

    @Test
    public void evaluatedSubjectiveTestOpensLeaderboard() {
        // Attempt 9 in the store is marked evaluated with 20 marks before the screen is built, so
        // the screen loads the evaluated version.
        JsonObject attempt = backend.store().byId("testAttempts", 9);
        attempt.addProperty("evaluated", true);
        attempt.addProperty("marks", 20);
        StoreTestStatsActivity screen = Robolectric.buildActivity(StoreTestStatsActivity.class, courseTest(6, 12, true)).setup().get();
        assertEquals("20.00", text(screen, R.id.tvScoreValue));
        screen.findViewById(R.id.btnViewLeaderBoard).performClick();

        // The leaderboard is built from the intent the stats screen started, so it gets the same
        // extras the real navigation passes.
        LeaderBoardActivity board = Robolectric.buildActivity(LeaderBoardActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(texts(board).contains("1. Ravi Student: 20.00"));
    }

    @Test
    public void missingExtraClosesTheScreen() {
        // With no extras at all the screen finishes itself during setup() instead of showing
        // anything.
        StoreTestStatsActivity screen = Robolectric.buildActivity(StoreTestStatsActivity.class, new Intent()).setup().get();
        assertTrue(screen.isFinishing());
    }
}
