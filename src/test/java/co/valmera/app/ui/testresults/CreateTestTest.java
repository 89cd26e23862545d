/*
 * Robolectric tests of the test-creation screen, run against a backend started fresh for each test
 * with user 1 logged in. Each test opens CreateTestActivity with a batch model built from the
 * backend's batch record. It then drives the screen by clicking the visible texts a user would
 * tap. Most tests end by checking the result intent and the "tests" record the backend stored. The
 * cases cover online tests (chapter, topic and deadline), offline tests, practice tests with a
 * paper upload and a retry, the web test builder, name validation, and a batch that has no
 * subjects yet.
 */
package co.valmera.app.ui.testresults;

import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.ui.testresults.TestScreens.batch;
import static co.valmera.app.ui.testresults.TestScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity;
import co.valmera.app.ui.tutor.createtest.CreateTestActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateTestTest {

    /**
     * Created in setUp before every test and stopped in tearDown, so each test's store edits and
     * lookups go to its own server.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // The backend and the login have to be in place before any screen is built, because the
        // screens read the session and call the backend during setup().
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private CreateTestActivity open(int batchId) {
        // batch() turns the backend's batch record into the model the screen expects under
        // "param_batch_details", so the batch id decides which fixture data the flow sees.
        Intent intent = new Intent().putExtra("param_batch_details", batch(backend, batchId));
        // setup() runs the activity through create, start and resume, so its views are in place
        // before the test starts clicking.
        return Robolectric.buildActivity(CreateTestActivity.class, intent).setup().get();
    }

    /**
     * Searches the whole window for a visible view showing exactly this text. If none matches,
     * withText returns null and the click throws, which fails the test at that step.
     */
    private static void click(Activity screen, String text) {
        withText(screen.getWindow().getDecorView(), text).performClick();
        // Each click is followed by idle() before the next step reads the screen.
        idle();
    }

    private static void name(Activity screen, String name) {
        ((EditText) screen.findViewById(R.id.et_test_name)).setText(name);
    }

    @Test
    public void assignOnlineTestThroughSubjectChapterTopicAndTimings() {
        // Online is the default path: name, Next, chapter, Next, topic, Next, then the deadline
        // step, which the toolbar labels as step 4 of 4.
        CreateTestActivity screen = open(1);
        name(screen, "Roots Quiz");
        click(screen, "Next");
        click(screen, "Quadratic Equations");
        click(screen, "Next");
        click(screen, "Discriminant");
        click(screen, "Next");
        assertEquals("Select deadline", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Step 4/4", ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.option_1).getTitle().toString());
        click(screen, "Assign test");

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The created test comes back in the result intent under "param_test"; its batch test id
        // is the key for the record the backend stored.
        TestBaseModel test = shadowOf(screen).getResultIntent().getParcelableExtra("param_test");
        JsonObject stored = backend.store().byId("tests", test.getBatchTestId());
        assertEquals("Roots Quiz", stored.get("testName").getAsString());
        // The picked chapter and topic are stored as ids: chapter 1, and a topic list serialised
        // as the JSON text "[2]".
        assertEquals(1, stored.get("chapterId").getAsInt());
        assertEquals("[2]", stored.get("topicIds").toString());
        // A trailing "Z" means the deadline was sent in UTC form rather than with a local offset.
        assertTrue(stored.get("endTime").getAsString().endsWith("Z"));
    }

    @Test
    public void offlineTestGoesStraightToTimings() {
        // Choosing Offline skips the chapter and topic steps: a single Next after naming leads
        // straight to "Select test time".
        CreateTestActivity screen = open(1);
        name(screen, "Class Test");
        click(screen, "Offline");
        click(screen, "Next");
        assertEquals("Select test time", screen.getSupportActionBar().getTitle().toString());
        click(screen, "Assign test");

        TestBaseModel test = shadowOf(screen).getResultIntent().getParcelableExtra("param_test");
        // The offline choice is stored as testType 2, and the stored record has a start time
        // instead of only a deadline.
        assertEquals(2, backend.store().byId("tests", test.getBatchTestId()).get("testType").getAsInt());
        assertTrue(backend.store().byId("tests", test.getBatchTestId()).has("startTime"));
    }

    @Test
    public void testNeedsAName() {
        // No name is typed here, so Next has to show the validation message and leave the screen
        // open instead of finishing it.
        CreateTestActivity screen = open(1);
        click(screen, "Next");
        assertTrue(texts(screen).contains("Enter the test's name"));
        assertFalse(screen.isFinishing());
    }

    /** The practice step's paper: a picked file (as the picker hands it back) and the marking. */
    private static void fillPaper(CreateTestActivity screen, File paper) {
        // putParcelableArrayListExtra needs an ArrayList, so the single picked Uri is wrapped in a
        // mutable list.
        ArrayList<Uri> picked = new ArrayList<>(Collections.singletonList(Uri.fromFile(paper)));
        // Calls onActivityResult directly with request code 234, RESULT_OK and a "SELECTED_DOCS"
        // list, just as the picker would return it; no picker activity is started.
        screen.onActivityResult(234, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_DOCS", picked));
        ((EditText) screen.findViewById(R.id.et_paper_total_marks)).setText("20");
        ((EditText) screen.findViewById(R.id.et_paper_passing_marks)).setText("40");
        ((EditText) screen.findViewById(R.id.et_paper_duration)).setText("30");
        ((EditText) screen.findViewById(R.id.et_paper_negative_marks)).setText("0.5");
    }

    /**
     * Names a file in the app's cache directory. With write true it holds 2048 zero bytes; with
     * write false nothing is written, which failedUploadOffersRetry uses to make the first upload
     * fail.
     */
    private static File paper(String name, boolean write) throws Exception {
        File file = new File(TestApp.app().getCacheDir(), name);
        // Files.write creates the file or overwrites it, so calling again with the same name and
        // write true fills in a file that was first left absent.
        if (write) Files.write(file.toPath(), new byte[2048]);
        return file;
    }

    @Test
    public void practiceTestUploadsQuestionPaperAndSubmits() throws Exception {
        CreateTestActivity screen = open(1);
        name(screen, "DPP 2");
        // Practice replaces the chapter and topic steps with the paper step, which fillPaper fills
        // in after the single Next.
        click(screen, "Practice");
        click(screen, "Next");
        fillPaper(screen, paper("paper.pdf", true));
        click(screen, "Submit");

        TestBaseModel test = shadowOf(screen).getResultIntent().getParcelableExtra("param_test");
        JsonObject stored = backend.store().byId("tests", test.getBatchTestId());
        // The first stored paper URL contains "/files/", so Submit uploaded the picked file to the
        // backend before it created the test.
        assertTrue(stored.getAsJsonArray("practiceTestUrls").get(0).getAsJsonObject().get("url").getAsString().contains("/files/"));
        assertEquals(20, stored.get("maxMarks").getAsInt());
        // Total marks of 20 are stored as maxMarks, and the 0.5 typed as negative marking ends up
        // in marks.negative.
        assertEquals(0.5, stored.getAsJsonObject("marks").get("negative").getAsDouble(), 0);
    }

    @Test
    public void failedUploadOffersRetry() throws Exception {
        CreateTestActivity screen = open(1);
        name(screen, "DPP 3");
        click(screen, "Practice");
        click(screen, "Next");
        // late.pdf has not been written yet, so the upload on Submit fails.
        fillPaper(screen, paper("late.pdf", false));
        click(screen, "Submit");
        // The failure dialog is the latest dialog shown; the screen has to stay open behind it so
        // the retry can still finish the flow.
        Dialog failure = ShadowDialog.getLatestDialog();
        assertFalse(screen.isFinishing());
        assertEquals("Failed to upload", ((TextView) failure.findViewById(R.id.tv_confirm_title)).getText().toString());

        // The file has to exist before the retry is clicked, or the second upload would fail as
        // well.
        paper("late.pdf", true);
        failure.findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        // RESULT_OK after the retry shows that the positive button reran the upload and the
        // submit, not just closed the dialog.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void testBuilderReturnsTestWhenPageReachesListing() {
        CreateTestActivity screen = open(1);
        name(screen, "Builder Test");
        // Choosing the builder turns the flow into a single button that opens the web page for a
        // result; the path ends with batchId=1 for batch 1.
        click(screen, "Build in the test builder");
        click(screen, "Open test builder");
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertTrue(page.getStringExtra("PARAM_CMS_URL").endsWith("cms/tests/new?batchId=1"));

        // Robolectric does not deliver results between activities, so the test builds the web page
        // from the started intent and then relays its result by hand.
        CMSWebviewActivity builder = Robolectric.buildActivity(CMSWebviewActivity.class, page).setup().get();
        // Reporting the listing state is what makes the web page set its result and finish; the
        // creation screen reacts only once receiveResult passes that on.
        builder.onTestState("TEST_LISTING_SCREEN");
        idle();
        shadowOf(screen).receiveResult(page, shadowOf(builder).getResultCode(), shadowOf(builder).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The returned test carries the name typed in the app, so the name set before opening the
        // builder survives the round trip.
        assertEquals("Builder Test", ((TestBaseModel) shadowOf(screen).getResultIntent().getParcelableExtra("param_test")).getTestName());
    }

    @Test
    public void batchWithoutSubjectsAsksForThemFirst() {
        // Batch 2's record has no subjects, so the first Next stops at a "Missing info" dialog
        // instead of moving to chapters.
        CreateTestActivity screen = open(2);
        name(screen, "Motion");
        click(screen, "Next");
        Dialog missing = ShadowDialog.getLatestDialog();
        assertEquals("Missing info", ((TextView) missing.findViewById(R.id.tv_confirm_title)).getText().toString());
        missing.findViewById(R.id.btn_confirm_positive).performClick();
        Intent details = shadowOf(screen).getNextStartedActivityForResult().intent;
        // getBooleanExtra defaults to true here, so the assertion passes only if the screen
        // explicitly sent OPEN_FROM_SETTINGS as false.
        assertFalse(details.getBooleanExtra("OPEN_FROM_SETTINGS", true));

        // The batch update screen is built from the exact intent the creation screen started, so
        // it receives the same extras.
        UpdateBatchActivity batchScreen = Robolectric.buildActivity(UpdateBatchActivity.class, details).setup().get();
        ((EditText) batchScreen.findViewById(R.id.et_update_batch_subject)).setText("Physics");
        batchScreen.findViewById(R.id.btn_update_batch_save).performClick();
        idle();
        // Passing the update screen's result back is what lets the creation screen pick up the new
        // subject; only after that does Next reach "Select chapter".
        shadowOf(screen).receiveResult(details, shadowOf(batchScreen).getResultCode(), shadowOf(batchScreen).getResultIntent());
        click(screen, "Next");

        assertEquals("Select chapter", screen.getSupportActionBar().getTitle().toString());
    }
}
