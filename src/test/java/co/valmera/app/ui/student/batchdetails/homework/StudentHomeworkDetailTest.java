/*
 * Robolectric tests of the student homework detail screen for batch 1. They open homework 1 or 2
 * as users 2, 3 and 4, and check what each user may see and do. Answers are attached in two ways:
 * through the real result flow (file picker, then doodle editor, then voice recorder dialog), or
 * by calling onActivityResult directly with a docs list. Files are written into the cache with a
 * chosen byte size, so the size checks can be hit exactly. Submission results are read back from
 * the store's "assignmentSubmissions" records, and confirmation dialogs and toasts are read
 * through Robolectric shadows.
 */
package co.valmera.app.ui.student.batchdetails.homework;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.clickInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import com.xprep.library.doodling.DoodleActivity;
import droidninja.filepicker.FilePickerActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudentHomeworkDetailTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // ButterKnife ignores a click until the main looper runs after the one before; a test that
        // ends between the two would leave every later click ignored.
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        // getDeclaredField plus setAccessible reach the flag whatever its access, and the null
        // receiver works because the field is static.
        debounce.setAccessible(true);
        debounce.setBoolean(null, true);
        backend = TestApp.startBackend();
        // Granted before any screen opens, so the image, voice and storage paths run without
        // permission prompts.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private StudentHomeworkDetailActivity open(int userId, int homeworkId) {
        // Logging in before building the activity makes it load the homework as that user; the
        // batch id is always 1.
        TestApp.loginAs(backend, userId);
        return Robolectric.buildActivity(StudentHomeworkDetailActivity.class, new Intent(app(), StudentHomeworkDetailActivity.class)
                .putExtra("PARAM_HOMEWORK_ID", homeworkId).putExtra("PARAM_BATCH_ID", 1)).setup().get();
    }

    /**
     * The file holds only zero bytes, because the size checks look only at its length; mkdirs does
     * nothing if the folder already exists.
     */
    private static Uri file(String name, int size) throws IOException {
        File file = new File(new File(app().getCacheDir(), "picked"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return Uri.fromFile(file);
    }

    private static void pickDocs(StudentHomeworkDetailActivity screen, Uri... docs) {
        // Skips the picker screen and delivers request code 234 with a SELECTED_DOCS list straight
        // to the activity.
        screen.onActivityResult(234, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_DOCS", new ArrayList<>(Arrays.asList(docs))));
    }

    private JsonObject submission(int id) {
        return backend.store().byId("assignmentSubmissions", id);
    }

    @Test
    public void openAssignmentShowsTaskReviewAndAnswers() {
        // User 2's homework 2 is approved and was handed in late, so the screen is read-only: no
        // submit button and no add row.
        StudentHomeworkDetailActivity screen = open(2, 2);

        assertEquals("Light and reflection essay", screen.tv_homework_name.getText().toString());
        assertEquals("by Asha Tutor", screen.tv_assignee_name.getText().toString());
        assertEquals("Approved", screen.tv_hw_status.getText().toString());
        assertTrue(screen.tv_submitted_on.getText().toString().endsWith("(late)"));
        assertEquals(0xFFFF4058, screen.tv_submitted_on.getCurrentTextColor());
        assertEquals("Good diagrams. Label the angles next time.", screen.tv_remarks.getText().toString());
        assertEquals("Remark attachments (2)", screen.tv_remarks_attachment_heading.getText().toString());
        assertEquals("Your answers (1)", screen.tv_answers_heading.getText().toString());
        assertEquals(View.GONE, screen.b_submit.getVisibility());
        assertEquals(View.GONE, screen.ll_answers_add.getVisibility());

        assertEquals("Attachments (3)", screen.tv_attachment_heading.getText().toString());
        // "View more" must grow the attachments list to one and a half times its folded height;
        // for example, 200 px becomes 300 px.
        int folded = screen.rv_questions.getHeight();
        screen.tv_attachment_view_more.performClick();
        idle();
        assertEquals(View.VISIBLE, screen.tv_attachment_view_less.getVisibility());
        assertEquals(folded * 3 / 2, screen.rv_questions.getHeight());

        screen.tv_read_more.performClick();
        // Read more lifts the line limit to Integer.MAX_VALUE, meaning no limit.
        assertEquals(Integer.MAX_VALUE, screen.tv_notes.getMaxLines());
        assertEquals(View.VISIBLE, screen.tv_read_less.getVisibility());
    }

    @Test
    public void attachAnswersThroughPickersAndDoodleEditor() throws IOException {
        StudentHomeworkDetailActivity screen = open(2, 1);
        assertEquals("Submit", screen.b_submit.getText().toString());
        screen.ll_answers_add.performClick();
        assertTrue(screen.attachSheet.isShowing());
        screen.attachSheet.findViewById(R.id.ll_image).performClick();

        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        Uri photo = file("page.png", 2048);
        // A picked photo does not count as an answer yet; the screen first sends it to
        // DoodleActivity.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Arrays.asList(photo))));

        Intent doodleRequest = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DoodleActivity.class.getName(), doodleRequest.getComponent().getClassName());
        DoodleActivity doodle = Robolectric.buildActivity(DoodleActivity.class, doodleRequest).setup().get();
        // The doodle editor's Done button is found by its text, since no id is used here.
        findButton(doodle.getWindow().getDecorView(), "Done").performClick();
        // The doodle screen's own result code and intent are handed back, so the photo is added as
        // the first answer.
        shadowOf(screen).receiveResult(doodleRequest, shadowOf(doodle).getResultCode(), shadowOf(doodle).getResultIntent());
        assertEquals("Your answers (1)", screen.tv_answers_heading.getText().toString());
        assertEquals(photo, screen.photoAttachments.get(0).getPathUri());

        // Two documents raise the count from 1 to 3. Removing row 0 leaves one document, so row 0
        // held a document and not the photo.
        pickDocs(screen, file("answers.pdf", 2048), file("notes.pdf", 2048));
        assertEquals("Your answers (3)", screen.tv_answers_heading.getText().toString());
        // idle() lays out the answer rows so getChildAt(0) returns a view.
        idle();
        screen.rv_answers.getChildAt(0).findViewById(R.id.iv_attachment_remove).performClick();
        assertEquals("Your answers (2)", screen.tv_answers_heading.getText().toString());
        assertEquals(1, screen.docAttachments.size());
    }

    private static View findButton(View view, String text) {
        // Searches depth-first and returns the first Button whose text equals the given text
        // exactly.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Returns null when nothing matches; the caller would then fail on performClick.
        return null;
    }

    @Test
    public void voiceNoteOfOneSecondOrLessIsDiscarded() {
        StudentHomeworkDetailActivity screen = open(2, 1);
        screen.attachSheet.findViewById(R.id.ll_voice_memo).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        View button = recorder.findViewById(R.id.btnStartStopRecording);

        // Down and up at the same moment make a recording of about zero length, which is rejected
        // with a toast and adds nothing.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals("Too short: hold the button while you speak", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.audioAttachments.isEmpty());

        // The dialog is opened again, so the button must be looked up in the new dialog.
        screen.showRecordDialog();
        button = ShadowDialog.getLatestDialog().findViewById(R.id.btnStartStopRecording);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Moving the start time back 2000 ms makes the recording look two seconds long without
        // waiting, so it is kept.
        screen.recordStartTime -= 2000;
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals("Voice note added", ShadowToast.getTextOfLatestToast());
        assertEquals("Your answers (1)", screen.tv_answers_heading.getText().toString());
    }

    private static MotionEvent touch(int action) {
        // A touch at (5, 5) with no meta state; both times are now, so only the activity's own
        // clock measures the length.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
    }

    @Test
    public void submitUploadsAnswersThenSubmits() throws IOException {
        StudentHomeworkDetailActivity screen = open(2, 1);
        // 4096 bytes is inside the allowed 1 KB to 40 MB range, so the file is uploaded and then
        // submitted.
        pickDocs(screen, file("answers.pdf", 4096));
        screen.b_submit.performClick();
        idle();

        JsonObject saved = submission(1);
        assertEquals("submitted", saved.get("status").getAsString());
        assertEquals("answers.pdf", saved.getAsJsonArray("answers").get(0).getAsJsonObject().get("fileName").getAsString());
        // The stored answer's url points at the backend's /files/ path, which shows the upload
        // happened before the submit.
        assertTrue(saved.getAsJsonArray("answers").get(0).getAsJsonObject().get("url").getAsString().contains("/files/"));
        assertEquals("Assignment submitted",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_title)).getText().toString());
        clickInDialog(R.id.btn_confirm_positive);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void filesAreCheckedAndFailedUploadsOfferRetry() throws IOException {
        StudentHomeworkDetailActivity screen = open(2, 1);
        // 100 bytes is below 1 KB, so submit stops at a toast and stays enabled.
        pickDocs(screen, file("tiny.pdf", 100));
        screen.b_submit.performClick();
        idle();
        assertEquals("Each file should be between 1 KB and 40 MB", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.b_submit.isEnabled());

        Uri gone = file("gone.pdf", 4096);
        pickDocs(screen, gone);
        // The file is deleted after picking, so its upload fails; the dialog offers retry and the
        // submission stays "pending".
        new File(gone.getPath()).delete();
        screen.b_submit.performClick();
        idle();
        assertEquals("Failed to upload",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_title)).getText().toString());
        assertEquals("pending", submission(1).get("status").getAsString());
        assertTrue(screen.b_submit.isEnabled());
    }

    @Test
    public void editSubmittedAnswersCancelRestoresThenResubmit() throws IOException {
        // User 4 has already submitted homework 1 with two answers, so the button reads
        // "Resubmit".
        StudentHomeworkDetailActivity screen = open(4, 1);
        assertEquals("Resubmit", screen.b_submit.getText().toString());
        screen.ll_answers_edit.performClick();
        idle();
        screen.rv_answers.getChildAt(0).findViewById(R.id.iv_attachment_remove).performClick();
        assertEquals("Your answers (1)", screen.tv_answers_heading.getText().toString());
        // Cancel puts the removed answer back and clears removedAnswers, so nothing removed during
        // editing is lost.
        screen.ll_answers_cancel.performClick();
        assertEquals("Your answers (2)", screen.tv_answers_heading.getText().toString());
        assertTrue(screen.removedAnswers.isEmpty());

        screen.ll_answers_edit.performClick();
        idle();
        screen.rv_answers.getChildAt(0).findViewById(R.id.iv_attachment_remove).performClick();
        pickDocs(screen, file("page3.pdf", 4096));
        screen.b_submit.performClick();
        idle();

        assertEquals("Assignment resubmitted",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_title)).getText().toString());
        StringBuilder names = new StringBuilder();
        submission(2).getAsJsonArray("answers").forEach(a -> names.append(a.getAsJsonObject().get("fileName").getAsString()).append(' '));
        // The kept answer comes before the new one; the builder leaves a trailing space.
        assertEquals("page2.jpg page3.pdf ", names.toString());
    }

    @Test
    public void submittedAnswersCountAgainstTheLimitOfTwenty() {
        StudentHomeworkDetailActivity screen = open(4, 1);
        screen.ll_answers_edit.performClick();
        idle();
        screen.ll_answers_add.performClick();
        screen.attachSheet.findViewById(R.id.ll_doc).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Two answers already submitted leave 20 − 2 = 18 for the picker's maximum count.
        assertEquals(18, picker.getIntExtra(FilePickerActivity.EXTRA_MAX_COUNT, 0));
    }

    @Test
    public void talkOpensChatWithTutor() {
        StudentHomeworkDetailActivity screen = open(4, 1);
        screen.ll_talk.performClick();

        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        DbParticipant tutor = chat.getParcelableExtra("Participant_Parcel");
        // The chat targets the tutor, user 1, with no conversation id yet, and uses homework 1 as
        // its source id.
        assertEquals(1, tutor.getUserId());
        assertNull(tutor.getConversationId());
        assertEquals(1, chat.getIntExtra("CONVERSATION_SOURCE_ID", 0));
        ChatWindowActivity window = Robolectric.buildActivity(ChatWindowActivity.class, chat).setup().get();
        assertEquals("Asha Tutor", window.getTitle().toString());
        // Opening the chat window is expected to leave two conversations in the store.
        assertEquals(2, backend.store().all("conversations").size());
    }

    @Test
    public void parentSeesChildAssignmentReadOnly() {
        // User 3 sees homework 1 read-only: the submit, add and talk controls are gone, and the
        // answers section reads as closed.
        StudentHomeworkDetailActivity screen = open(3, 1);

        assertEquals("Quadratic equations worksheet", screen.tv_homework_name.getText().toString());
        assertEquals(View.GONE, screen.ll_btn_submit.getVisibility());
        assertEquals(View.GONE, screen.ll_answers_add.getVisibility());
        assertEquals(View.GONE, screen.ll_talk.getVisibility());
        assertEquals("Your child's answers (0)", screen.tv_answers_heading.getText().toString());
        assertEquals("Not submitted yet", screen.tv_answers_closed.getText().toString());
        assertEquals(View.VISIBLE, screen.tv_answers_closed.getVisibility());
        assertFalse(screen.isFinishing());
    }
}
