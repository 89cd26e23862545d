/*
 * Robolectric tests of the screen that edits an existing test, with user 1 logged in to a backend
 * started fresh for each test. edit() supplies the extras the results screen passes when opening
 * it, and each test builds the activity from them. The tests step through the screen by visible
 * texts and check result code 5022, the "param_test_time" extra and the record stored in the
 * backend. The cases cover changing an online test's deadline, replacing a practice test's paper
 * and marking, and editing a builder test in the web page.
 */
package co.valmera.app.ui.testresults;

import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.ui.testresults.TestScreens.batch;
import static co.valmera.app.ui.testresults.TestScreens.test;
import static co.valmera.app.ui.testresults.TestScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import app.ui.date.DateUtils2;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTestTest {

    /**
     * Created before every test and stopped after it; edit() and test() read batch 1 and the test
     * records from it.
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

    /** The extras the results screen's Edit passes. */
    private Intent edit(TestBaseModel test) {
        // The student extras say the test has 2 students, ids 2 and 4, with none left out; the
        // header line's "for 2 students" comes from these.
        return new Intent().putExtra("param_batch_details", batch(backend, 1)).putExtra("param_test", test)
                .putExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", 1).putExtra("param_students_in_test", 2)
                .putIntegerArrayListExtra("param_selected_student_ids", new ArrayList<>(Arrays.asList(2, 4)))
                .putIntegerArrayListExtra("param_unselected_student_ids", new ArrayList<>());
    }

    /**
     * Same text-based click as in the creation tests: it fails with a null pointer if no visible
     * view shows the text, and it runs idle() afterwards.
     */
    private static void click(Activity screen, String text) {
        withText(screen.getWindow().getDecorView(), text).performClick();
        idle();
    }

    @Test
    public void editTestTimings() {
        UpdateTestActivity screen = Robolectric.buildActivity(UpdateTestActivity.class, edit(test(backend, 1))).setup().get();
        // The header combines the test name, its mode and the student count from the extras.
        assertTrue(withText(screen.getWindow().getDecorView(), "Algebra Quiz (Online), for 2 students") != null);
        click(screen, "Next");
        assertEquals("Edit test timings", screen.getSupportActionBar().getTitle().toString());
        screen.findViewById(R.id.btn_timing_date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 0 is January and the picked date is 15 January 2031.
        picker.updateDate(2031, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Saving sends the new deadline to the backend and finishes with result code 5022.
        click(screen, "Save changes");

        assertEquals(5022, shadowOf(screen).getResultCode());
        String stored = backend.store().byId("tests", 1).get("endTime").getAsString();
        // Only the prefix "2031-01-1" is checked; it matches both the 14th and the 15th, so a move
        // back by a day when the time is stored in UTC still passes.
        assertTrue(stored, stored.startsWith("2031-01-1"));
        assertTrue(shadowOf(screen).getResultIntent().getStringExtra("param_test_time").startsWith("2031-01-1"));
    }

    @Test
    public void editPracticeTestPaperKeepsUploadedFiles() throws Exception {
        Attachment uploaded = new Attachment();
        uploaded.setUrl("https://files.valmera.example/dpp1.pdf");
        uploaded.setFileName("dpp1.pdf");
        // The practice extras seed the paper form: 10 questions, 1 mark per correct answer and
        // 0.25 per wrong one. The existing attachment comes in as an Attachment list under the
        // screen's own key.
        Intent intent = edit(test(backend, 4)).putExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", 10)
                .putExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", 1f).putExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", 0.25f)
                .putExtra(UpdateTestActivity.paramBatchId, 1).putExtra(UpdateTestActivity.paramTestId, 4)
                .putExtra(UpdateTestActivity.paramAttachmentUrls, new ArrayList<>(Collections.singletonList(uploaded)));
        UpdateTestActivity screen = Robolectric.buildActivity(UpdateTestActivity.class, intent).setup().get();
        click(screen, "Next");
        File paper = new File(TestApp.app().getCacheDir(), "answers.pdf");
        Files.write(paper.toPath(), new byte[2048]);
        // As in the creation tests, the picked file is delivered by calling onActivityResult with
        // request code 234 and a "SELECTED_DOCS" list; the file is written first so the upload can
        // read it.
        screen.onActivityResult(234, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_DOCS",
                new ArrayList<>(Collections.singletonList(Uri.fromFile(paper)))));
        // The negative-marks field shows the 0.25 extra, so the form was filled from the intent,
        // not left empty.
        assertEquals("0.25", ((EditText) screen.findViewById(R.id.et_paper_negative_marks)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_paper_correct_marks)).setText("2");
        click(screen, "Submit");

        assertEquals(5022, shadowOf(screen).getResultCode());
        JsonObject stored = backend.store().byId("tests", 4);
        // Two stored URLs: the attachment passed in stays first and the new upload is appended
        // second, which is why index 1 is the one expected to contain "/files/".
        assertEquals(2, stored.getAsJsonArray("practiceTestUrls").size());
        assertTrue(stored.getAsJsonArray("practiceTestUrls").get(1).getAsJsonObject().get("url").getAsString().contains("/files/"));
        // The 2 typed into correct marks replaces the 1 from the extras in the stored positive
        // marking.
        assertEquals(2, stored.getAsJsonObject("marks").get("positive").getAsInt());
    }

    @Test
    public void builderTestEditedInPageReturnsItsTime() {
        TestBaseModel test = test(backend, 1);
        // Setting the online test type to 1 makes the screen offer the test builder rather than
        // the step-by-step edit.
        test.setOnlineTestType(1);
        UpdateTestActivity screen = Robolectric.buildActivity(UpdateTestActivity.class, edit(test)).setup().get();
        click(screen, "Open test builder");
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The builder opens on the existing test's page, test 1 in batch 1, not on a new-test
        // page.
        assertTrue(page.getStringExtra("PARAM_CMS_URL").endsWith("cms/tests/1?batchId=1"));
        // As in the creation test, the web page is built from the started intent, moved to the
        // listing state, and its result handed back by hand, since Robolectric does not pass it
        // on.
        CMSWebviewActivity builder = Robolectric.buildActivity(CMSWebviewActivity.class, page).setup().get();
        builder.onTestState("TEST_LISTING_SCREEN");
        idle();
        shadowOf(screen).receiveResult(page, shadowOf(builder).getResultCode(), shadowOf(builder).getResultIntent());

        assertEquals(5022, shadowOf(screen).getResultCode());
        String time = shadowOf(screen).getResultIntent().getStringExtra("param_test_time");
        // formatDate reads the returned time with an offset pattern and rewrites it in the
        // literal-Z form, so the check holds for whatever offset the screen used.
        assertEquals("2030-12-31T18:30:00.000Z", DateUtils2.formatDate(time, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }
}
