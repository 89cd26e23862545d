/*
 * Drives the tutor's review screen for one student's homework submission under Robolectric,
 * against an in-process backend. Each test starts a fresh backend, logs in as user 1 and grants
 * camera and storage permissions. Tests open the activity through open(), which passes homework,
 * submission and batch ids as intent extras, then interact with views and dialogs. They drain
 * pending work with idle() before reading the saved submission back from the backend store.
 * Assertions cover both the screen and the stored records: status, remarks, attachment names,
 * queued SMS messages, remaining credits and reminders.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.studenthw;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.clickInDialog;
import static co.valmera.app.testing.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.valmera.app.testing.TestApp;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StudentHwTest {

    /**
     * Fresh for each test; its store is where saved reviews, SMS messages and reminders are
     * checked, and tearDown stops it.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 1);
        // Granted up front so the attach flows start without a prompt;
        // storagePermissionIsAskedBeforeDocumentPicker denies storage again to test the prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * setup() creates, starts and resumes the activity before it is returned, so its views are
     * ready; the batch id is fixed at 1 for every test.
     */
    private static StudentHwActivity open(int hwId, int studentHwId) {
        return Robolectric.buildActivity(StudentHwActivity.class, new Intent(app(), StudentHwActivity.class)
                .putExtra("PARAM_STUDENT_HW_ID", studentHwId).putExtra("PARAM_HW_ID", hwId).putExtra("PARAM_BATCH_ID", 1)).setup().get();
    }

    private static String dialogTitle() {
        // Reads the title of whichever dialog was shown last, so it must be called right after the
        // step that opens the confirm dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_title)).getText().toString();
    }

    private JsonObject submission(int id) {
        // Reads the submission from the backend store at call time, so callers run idle() first to
        // let a save reach the store.
        return backend.store().byId("assignmentSubmissions", id);
    }

    @Test
    public void openSubmissionShowsAnswersStatusAndLegend() {
        // Homework 1, submission 2 is a submitted answer: the save-status bar shows, the remind
        // bar stays hidden and no View more link appears.
        StudentHwActivity screen = open(1, 2);

        assertEquals("Kiran Student", text(screen, R.id.tv_student_name));
        assertEquals("Answers (2)", text(screen, R.id.tv_answer_heading));
        assertEquals("Submitted", text(screen, R.id.tv_hw_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_save_status).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_remind_submit).getVisibility());
        assertFalse(texts(screen).contains("View more"));

        // The info icon opens a bottom-sheet legend that names the statuses.
        screen.findViewById(R.id.iv_info).performClick();
        BottomSheetDialog legend = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        assertEquals("Approved", ((TextView) legend.findViewById(R.id.tv_approved)).getText().toString());
    }

    @Test
    public void reviewSavesStatusRemarksAndFilesAndTextsStudent() throws IOException {
        StudentHwActivity screen = open(1, 2);
        screen.findViewById(R.id.tv_approved).performClick();
        ((EditText) screen.findViewById(R.id.et_remarks)).setText("Neat work");
        // Notify starts checked, so this save is expected to text the student.
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_notify)).isChecked());

        File doc = new File(app().getCacheDir(), "corrections.pdf");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            // 4096 zero bytes give the picked Uri a real, non-empty file to attach.
            out.write(new byte[4096]);
        }
        // Feeds the picker result in directly with request code 234, the code
        // storagePermissionIsAskedBeforeDocumentPicker sees the document picker started with. The
        // file Uri travels in the SELECTED_DOCS list.
        screen.onActivityResult(234, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_DOCS",
                new ArrayList<>(Collections.singletonList(Uri.fromFile(doc)))));
        screen.findViewById(R.id.btn_save_status).performClick();
        // Runs the queued save before the store is read.
        idle();

        JsonObject saved = submission(2);
        assertEquals("approved", saved.get("status").getAsString());
        assertEquals("Neat work", saved.get("remarks").getAsString());
        assertEquals("corrections.pdf", saved.getAsJsonArray("remarkAttachments").get(0).getAsJsonObject().get("fileName").getAsString());
        // Exactly one SMS record and a remaining credit count of 249 show the notification went
        // out once.
        assertEquals(1, backend.store().all("smsMessages").size());
        assertEquals(249, backend.store().byId("credits", 1).get("smsLeft").getAsInt());
        assertEquals("Assignment status saved", dialogTitle());
        // Confirming the success dialog finishes the screen with RESULT_OK for the caller.
        clickInDialog(R.id.btn_confirm_positive);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addedFileIsSavedAfterRemarksAreTypedAndRestored() throws IOException {
        StudentHwActivity screen = open(1, 2);
        File doc = new File(app().getCacheDir(), "corrections.pdf");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write(new byte[4096]);
        }
        screen.onActivityResult(234, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_DOCS",
                new ArrayList<>(Collections.singletonList(Uri.fromFile(doc)))));
        EditText remarks = screen.findViewById(R.id.et_remarks);
        String original = remarks.getText().toString();
        // Typing and then restoring the remarks leaves the text as it was. The save must still
        // carry the file picked above, and with no status tapped the status stays submitted.
        remarks.setText(original + "Neat");
        remarks.setText(original);
        screen.findViewById(R.id.btn_save_status).performClick();
        idle();

        assertEquals("corrections.pdf", submission(2).getAsJsonArray("remarkAttachments").get(0).getAsJsonObject().get("fileName").getAsString());
        assertEquals("submitted", submission(2).get("status").getAsString());
    }

    @Test
    public void rejectAsksFirstAndUncheckedNotifySendsNoSms() {
        StudentHwActivity screen = open(1, 2);
        screen.findViewById(R.id.tv_rejected).performClick();
        // Tapping the notify label unticks the checkbox, so no SMS is expected.
        screen.findViewById(R.id.tv_notify_students).performClick();
        screen.findViewById(R.id.btn_save_status).performClick();
        assertEquals("Reject the submission?", dialogTitle());
        // Declining the question leaves the stored status at submitted, so nothing is written
        // before confirmation.
        clickInDialog(R.id.btn_confirm_negative);
        assertEquals("submitted", submission(2).get("status").getAsString());

        // Saving again brings the question back; confirming it writes rejected.
        screen.findViewById(R.id.btn_save_status).performClick();
        clickInDialog(R.id.btn_confirm_positive);
        assertEquals("rejected", submission(2).get("status").getAsString());
        assertEquals(0, backend.store().all("smsMessages").size());
    }

    @Test
    public void remarksOnlyChangeFinishesWithoutStatusDialog() {
        // Homework 2, submission 3: only the remarks change, so the screen finishes without the
        // status dialog, and the submission's two attachments are expected to stay.
        StudentHwActivity screen = open(2, 3);
        ((EditText) screen.findViewById(R.id.et_remarks)).setText("Label the angles.");
        screen.findViewById(R.id.tv_notify_students).performClick();
        screen.findViewById(R.id.btn_save_status).performClick();
        idle();

        assertEquals("Label the angles.", submission(3).get("remarks").getAsString());
        assertEquals(2, submission(3).getAsJsonArray("remarkAttachments").size());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void remindPendingStudentToSubmit() {
        // Submission 1 is still pending, so the remind bar replaces the save bar.
        StudentHwActivity screen = open(1, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_remind_submit).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_save_status).getVisibility());

        screen.findViewById(R.id.ll_remind_submit).performClick();
        idle();
        // The confirmation names the student, and one reminder record is stored.
        assertTrue(texts(screen).contains("Reminder sent to Ravi Student"));
        assertEquals(1, backend.store().all("assignmentReminders").size());
    }

    @Test
    public void storagePermissionIsAskedBeforeDocumentPicker() {
        // Storage is denied again, so opening the document picker must first request the
        // permission.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        StudentHwActivity screen = askForDocuments();
        // Answering with a grant under the same code 1018 then launches the picker with code 234.
        screen.onRequestPermissionsResult(1018, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(234, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        // A second screen repeats the request, and this time the answer is a denial.
        screen = askForDocuments();
        screen.onRequestPermissionsResult(1018, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(texts(screen).contains("Storage permission is needed to add documents"));
        // On denial a message is shown and no picker is launched.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    /** Opens the review of a submission and picks Document in the attach sheet. */
    private static StudentHwActivity askForDocuments() {
        StudentHwActivity screen = open(1, 2);
        screen.findViewById(R.id.ll_attach).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_doc).performClick();
        // The permission request surfaces as a started activity with request code 1018, the code
        // the test later answers through onRequestPermissionsResult.
        assertEquals(1018, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        return screen;
    }

    @Test
    public void otherTutorIsRefused() {
        // Logged in as user 61, the screen shows the tutor-only refusal and keeps the details view
        // hidden.
        TestApp.loginAs(backend, 61);
        StudentHwActivity screen = open(1, 2);
        idle();
        assertTrue(texts(screen).contains("Only the batch's tutor can review its assignments"));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_details_view).getVisibility());
    }

    @Test
    public void missingExtrasFinishAndDestroyCleanly() {
        // Only the homework id is given; without the submission and batch ids the activity
        // finishes during setup, and destroy() checks that teardown still runs without error.
        ActivityController<StudentHwActivity> controller = Robolectric.buildActivity(StudentHwActivity.class,
                new Intent(app(), StudentHwActivity.class).putExtra("PARAM_HW_ID", 1)).setup();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
