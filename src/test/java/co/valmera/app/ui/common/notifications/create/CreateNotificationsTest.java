/*
 * Exercises the notification composer under Robolectric with user 1 logged in. The test types a
 * title and text, picks recipients in NotificationRecipientsActivity and a landing screen in
 * LandingActivity, and may attach a banner from a library or the device or schedule the send
 * before pressing done. Most sends go through AttachmentUploadService, which the test starts by
 * hand before reading the newest record in the backend's notifications table and the SMS credits;
 * a banner already hosted at a URL is sent without it. RxJava's computation scheduler is replaced
 * in setUp so the debounced SMS counter only updates when the test advances time, and tearDown
 * resets the plugins before stopping the backend.
 */
package co.valmera.app.ui.common.notifications.create;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.valmera.app.data.model.notifications.NotificationResponseModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.attachment.AttachmentUploadService;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity;
import co.valmera.app.ui.common.notifications.landing.LandingActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.JsonObject;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateNotificationsTest {

    private BackendServer backend;
    /**
     * Time on this scheduler only moves when a test advances it, so the 500 ms advances below are
     * what let the counter react to typing.
     */
    private final TestScheduler debounce = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        RxJavaPlugins.setComputationSchedulerHandler(s -> debounce);
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        // Resetting the plugins removes the scheduler handler so it does not carry over into later
        // tests.
        RxJavaPlugins.reset();
        backend.stop();
    }

    private static CreateNotificationsActivity open(Intent intent) {
        return Robolectric.buildActivity(CreateNotificationsActivity.class, intent).setup().get();
    }

    private static CreateNotificationsActivity open() {
        return open(new Intent(app(), CreateNotificationsActivity.class));
    }

    /**
     * Idles first so messages posted to the main looper are showing before the screen's texts are
     * read.
     */
    private static boolean shows(Activity screen, String text) {
        idle();
        return texts(screen).contains(text);
    }

    /** Opens the recipients screen from the given one, ticks the rows whose label starts with a prefix, and hands the choice back. */
    private static void pickRecipients(CreateNotificationsActivity screen, String... prefixes) {
        screen.findViewById(R.id.ll_select_recipients).performClick();
        // The recipients screen is built from the captured intent, because Robolectric only
        // records it.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        NotificationRecipientsActivity picker = Robolectric.buildActivity(NotificationRecipientsActivity.class, request).setup().get();
        ListView list = picker.findViewById(R.id.lv_recipients);
        // Rows are matched by the start of their label, so "Batch:" ticks every batch row; a row
        // matching two prefixes is simply checked again.
        for (int i = 0; i < list.getCount(); i++) {
            for (String prefix : prefixes) if (list.getItemAtPosition(i).toString().startsWith(prefix)) list.setItemChecked(i, true);
        }
        picker.findViewById(R.id.btn_recipients_done).performClick();
        // The picker's own result code and intent are forwarded unchanged, so the screen sees
        // exactly what the picker returned.
        shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void pickLanding(CreateNotificationsActivity screen, String label) {
        screen.findViewById(R.id.llLandingContainer).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, request).setup().get();
        ListView list = landing.findViewById(R.id.lv_landing);
        for (int i = 0; i < list.getCount(); i++) {
            // Landing labels must match exactly, unlike recipient prefixes, and a matching row is
            // clicked like a tap.
            if (list.getItemAtPosition(i).toString().equals(label)) shadowOf(list).performItemClick(i);
        }
        shadowOf(screen).receiveResult(request, shadowOf(landing).getResultCode(), shadowOf(landing).getResultIntent());
    }

    /** Runs the background sending the screen started. */
    private static void runStartedService() {
        // Building the service from the recorded intent and calling startCommand with flags 0 and
        // start id 1 runs the pending send, so the notification reaches the backend.
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(AttachmentUploadService.class, service).create().startCommand(0, 1);
    }

    private JsonObject lastNotification() {
        // The last element of the notifications table is the newest record, which each send test
        // inspects.
        return backend.store().all("notifications").get(backend.store().all("notifications").size() - 1).getAsJsonObject();
    }

    private static void pickSheetOption(CreateNotificationsActivity screen, int index) {
        idle();
        // The upload type sheet is found by its tag, and its options are the children of
        // ll_sheet_options picked by index: in these tests 0 leads to the image library and 1 to
        // the device picker.
        Fragment sheet = screen.getSupportFragmentManager().findFragmentByTag("Select Upload Type");
        ((ViewGroup) sheet.requireView().findViewById(R.id.ll_sheet_options)).getChildAt(index).performClick();
        idle();
    }

    @Test
    public void sendNotificationWithSmsToBatchAndLanding() {
        CreateNotificationsActivity screen = open();
        type(screen, R.id.et_notification_title, "Exam tomorrow");
        type(screen, R.id.et_notification_text, "Bring your calculators.");
        // Advancing 500 ms fires the debounced counter, and this short text fits in one SMS unit.
        debounce.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        assertEquals("1", ((DonutProgress) screen.findViewById(R.id.donut_progress)).getText());

        pickRecipients(screen, "Batch: Class 10 Maths");
        // One ticked batch shows as a single chip reading "1 Batch(s)".
        assertTrue(shows(screen, "1 Batch(s)"));
        pickLanding(screen, "Batch Details: Class 10 Maths");
        assertEquals("Class 10 Maths", ((TextView) screen.findViewById(R.id.tvLanding)).getText().toString());
        screen.findViewById(R.id.b_done).performClick();
        assertTrue(screen.isFinishing());
        runStartedService();

        JsonObject sent = lastNotification();
        assertEquals("Exam tomorrow", sent.get("type").getAsString());
        // The batch expands into its member ids 2 and 4, the landing is stored as a deep link to
        // the batch details screen, and SMS costs 2 units: 248 credits left here against 250 when
        // SMS is unticked in the device banner test.
        assertEquals("[1]", sent.get("batchIds").toString());
        assertEquals("[2,4]", sent.get("recipientIds").toString());
        assertTrue(sent.get("deeplinkForEdit").getAsString().contains("SCREEN_BATCH_DETAILS"));
        assertEquals(248, backend.store().byId("credits", 1).get("smsLeft").getAsInt());
    }

    @Test
    public void sendToTheBuyersOfACourse() {
        CreateNotificationsActivity screen = open();
        type(screen, R.id.et_notification_title, "New lessons");
        pickRecipients(screen, "Course: Algebra Basics");
        pickLanding(screen, "Store");
        screen.findViewById(R.id.b_done).performClick();
        runStartedService();
        // Choosing a course sends to its buyers, here only user 2.
        assertEquals("[2]", lastNotification().get("recipientIds").toString());
    }

    @Test
    public void smsCounterSplitsLongAndUnicodeTexts() {
        CreateNotificationsActivity screen = open();
        DonutProgress counter = screen.findViewById(R.id.donut_progress);
        // 160 plain characters fill exactly one unit, so the ring shows 1 at 100 percent; one more
        // character, 161, needs a second unit.
        type(screen, R.id.et_notification_text, "a".repeat(160));
        debounce.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        assertEquals("1", counter.getText());
        assertEquals(100f, counter.getProgress(), 0.01f);
        // The info link beside the counter opens an explanatory dialog.
        screen.findViewById(R.id.sms_unit_info_tv).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type(screen, R.id.et_notification_text, "a".repeat(161));
        debounce.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        assertEquals("2", counter.getText());
        // Twelve copies of a six-character Devanagari word make 72 UTF-16 characters; a Unicode
        // SMS holds 70, so this text, shorter than 160, already needs 2 units.
        type(screen, R.id.et_notification_text, "नमस्ते".repeat(12));
        debounce.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        assertEquals("2", counter.getText());
    }

    private static void pickDateTime(CreateNotificationsActivity screen, Calendar day, int hour, int minute) {
        screen.findViewById(R.id.ll_btn_schedule_later).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes the zero-based Calendar.MONTH directly; pressing the date dialog's
        // positive button opens the time dialog, which is then taken as the latest dialog.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void scheduleForLaterRefusesPastTimeAndSendsChosenTime() {
        CreateNotificationsActivity screen = open();
        type(screen, R.id.et_notification_title, "Parents meeting");
        pickRecipients(screen, "App downloads");
        pickLanding(screen, "Home");
        ((android.widget.CompoundButton) screen.findViewById(R.id.sw_later_schedule)).setChecked(true);
        // Turning on the schedule switch renames the done button to Schedule.
        assertEquals("Schedule", ((TextView) screen.findViewById(R.id.b_done)).getText().toString());

        // Midnight today is already past, so sending is refused with the time error.
        pickDateTime(screen, Calendar.getInstance(), 0, 0);
        screen.findViewById(R.id.b_done).performClick();
        assertTrue(shows(screen, "The notification time should be after the current time"));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDateTime(screen, tomorrow, 10, 30);
        assertTrue(((TextView) screen.findViewById(R.id.tv_data_time_schedule)).getText().toString().startsWith("10:30 AM"));
        screen.findViewById(R.id.b_done).performClick();
        runStartedService();
        // %tY-%<tm-%<td formats tomorrow's local date, each < reusing the same Calendar argument,
        // so scheduledAt must begin with that date followed by T10:30.
        String expected = String.format("%tY-%<tm-%<tdT10:30", tomorrow);
        assertTrue(lastNotification().get("scheduledAt").getAsString().startsWith(expected));
    }

    @Test
    public void editScheduledNotificationKeepsRecipients() {
        // A stored scheduled notification passed as PARAM_NOTIFICATION_DATA puts the screen in
        // edit mode, showing its recipients summary and a Schedule button.
        NotificationResponseModel.NotificationData stored = new NotificationResponseModel.NotificationData();
        stored.setId(1);
        stored.setType("Holiday notice");
        stored.setMessage("The institute is closed on Friday.");
        stored.setDeeplinkForEdit("{\"screen\":\"SCREEN_HOME\"}");
        stored.setScheduledAt("2030-01-10T04:30:00.000Z");
        stored.setRecipients("2 Batch(s)");
        CreateNotificationsActivity screen = open(new Intent(app(), CreateNotificationsActivity.class).putExtra("PARAM_NOTIFICATION_DATA", stored));
        assertTrue(shows(screen, "2 Batch(s)"));
        assertEquals(screen.getString(R.string.schedule), ((TextView) screen.findViewById(R.id.b_done)).getText().toString());

        // In edit mode the recipients row starts nothing, so the recipients cannot be changed.
        screen.findViewById(R.id.ll_select_recipients).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        type(screen, R.id.et_notification_text, "The institute is closed on Friday and Saturday.");
        screen.findViewById(R.id.b_done).performClick();
        runStartedService();

        // The edit updates record 1 in place instead of adding one, keeps recipients 2 and 4, and
        // sends no SMS.
        JsonObject edited = backend.store().byId("notifications", 1);
        assertEquals("The institute is closed on Friday and Saturday.", edited.get("message").getAsString());
        assertEquals("[2,4]", edited.get("recipientIds").toString());
        assertEquals(0, edited.get("sendSMS").getAsInt());
        assertEquals(1, backend.store().all("notifications").size());
    }

    @Test
    public void bannerFromLibraryIsSentAsUrl() {
        CreateNotificationsActivity screen = open();
        type(screen, R.id.et_notification_title, "New course");
        pickRecipients(screen, "App downloads");
        pickLanding(screen, "Store");
        screen.findViewById(R.id.iv_add_attachment).performClick();
        pickSheetOption(screen, 0);
        Intent library = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Option 0 opens the library screen for a result at a library URL; its answer is a Bundle
        // under "data" carrying imgUrl and imgTitle, after which the resolution hint shows as
        // correct.
        assertTrue(library.getStringExtra("PARAM_URL").startsWith("http://library.example/"));
        Bundle picked = new Bundle();
        picked.putString("imgUrl", "https://images.example/store-banner.png");
        picked.putString("imgTitle", "Store banner");
        shadowOf(screen).receiveResult(library, Activity.RESULT_OK, new Intent().putExtra("data", picked));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_image_resolution_correct).getVisibility());

        screen.findViewById(R.id.b_done).performClick();

        // A library banner is already hosted, so done sends directly without starting the upload
        // service; App downloads reaches all 3 app users.
        assertNull(shadowOf(app()).getNextStartedService());
        JsonObject sent = lastNotification();
        assertEquals("https://images.example/store-banner.png", sent.get("imageUrl").getAsString());
        assertEquals("Store banner", sent.get("imageName").getAsString());
        assertEquals(3, sent.getAsJsonArray("recipientIds").size());
        assertTrue(screen.isFinishing());
    }

    private static Uri picture(int width, int height) throws Exception {
        // A real PNG is written so the screen can read its size, and the file name carries that
        // size, so the imageName sent shows which picture was used.
        File file = new File(app().getCacheDir(), "banner" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static void pickFromDevice(CreateNotificationsActivity screen, Uri uri) {
        ArrayList<Uri> photos = new ArrayList<>();
        photos.add(uri);
        // Calls onActivityResult directly with request code 233 and the SELECTED_PHOTOS list,
        // skipping the real file picker.
        screen.onActivityResult(233, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", photos));
    }

    @Test
    public void bannerFromDeviceShowsRatioHintAndIsUploaded() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateNotificationsActivity screen = open();
        type(screen, R.id.et_notification_title, "Annual day");
        pickRecipients(screen, "Batch: Class 10 Science");
        pickLanding(screen, "Home");
        screen.findViewById(R.id.tv_add_attachment).performClick();
        pickSheetOption(screen, 1);
        assertEquals("droidninja.filepicker.FilePickerActivity",
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A 300 by 300 square gets the incorrect-resolution hint; 400 by 200, a 2:1 banner, gets
        // the correct hint and clears the incorrect one.
        pickFromDevice(screen, picture(300, 300));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_image_resolution_incorrect).getVisibility());
        pickFromDevice(screen, picture(400, 200));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_image_resolution_correct).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_image_resolution_incorrect).getVisibility());

        ((android.widget.CheckBox) screen.findViewById(R.id.cb_send_sms_homework_old)).setChecked(false);
        // With SMS unticked the credits stay at 250, and the device picture is uploaded under the
        // backend's files path before its URL is sent.
        screen.findViewById(R.id.b_done).performClick();
        runStartedService();
        JsonObject sent = lastNotification();
        assertEquals("banner400x200.png", sent.get("imageName").getAsString());
        assertTrue(sent.get("imageUrl").getAsString().startsWith(backend.baseUrl() + "files/"));
        assertEquals(250, backend.store().byId("credits", 1).get("smsLeft").getAsInt());
    }

    @Test
    public void deeplinkPrefillsTitleTextAndBanner() {
        // The deep link's path holds the title, the text and an encoded banner URL; the screen
        // fills both fields and shows the banner's last path segment as the attachment name.
        Uri link = Uri.parse("valmera://app/notification/create/Fee%20reminder/Pay%20by%20Monday/"
                + Uri.encode("https://images.example/fees.png"));
        CreateNotificationsActivity screen = open(new Intent(Intent.ACTION_VIEW, link));

        assertEquals("Fee reminder", ((EditText) screen.findViewById(R.id.et_notification_title)).getText().toString());
        assertEquals("Pay by Monday", ((EditText) screen.findViewById(R.id.et_notification_text)).getText().toString());
        assertEquals("fees.png", ((TextView) screen.findViewById(R.id.tv_attachment)).getText().toString());
        // Going back from a screen opened by a deep link starts the login landing screen.
        screen.onBackPressed();
        assertEquals(LoginLandingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deeplinkWhenLoggedOutOpensLogin() {
        // With the session cleared the deep link is not followed: the screen finishes and sends
        // the user to login.
        app().getAppPreferences().clearSession();
        CreateNotificationsActivity screen = open(new Intent(Intent.ACTION_VIEW, Uri.parse("valmera://app/notification/create/Hi")));

        assertTrue(screen.isFinishing());
        assertEquals(LoginLandingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendRefusesMissingRecipientsShortTitleAndMissingLanding() {
        CreateNotificationsActivity screen = open();
        // Validation runs in this order: recipients first, then a title of at least 3 characters
        // ("Hi" has 2), then a landing screen; after all three refusals the screen is still open
        // and no service was started.
        screen.findViewById(R.id.b_done).performClick();
        assertTrue(shows(screen, "Select at least one recipient"));

        pickRecipients(screen, "Course: Algebra Basics");
        type(screen, R.id.et_notification_title, "Hi");
        screen.findViewById(R.id.b_done).performClick();
        assertTrue(shows(screen, "Enter a title of at least 3 characters"));

        type(screen, R.id.et_notification_title, "Hello all");
        screen.findViewById(R.id.b_done).performClick();
        assertTrue(shows(screen, "Select a landing screen"));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void removedChipGroupIsNotSent() {
        CreateNotificationsActivity screen = open();
        type(screen, R.id.et_notification_title, "Hello all");
        pickRecipients(screen, "Batch: Class 10 Science", "App downloads");
        pickLanding(screen, "Home");
        // Removing chip 0, the batch, drops its ids entirely, so the recipients label names only
        // the app users group.
        screen.onRecipientRemoved(0);
        assertFalse(shows(screen, "1 Batch(s)"));
        screen.findViewById(R.id.b_done).performClick();
        runStartedService();

        JsonObject sent = lastNotification();
        assertEquals("[]", sent.get("batchIds").toString());
        assertEquals("All app users (3)", sent.get("recipients").getAsString());
    }

    @Test
    public void cancelledPickerKeepsRecipientsAndRemovedAllBatchesChipIsNotSent() {
        CreateNotificationsActivity screen = open();
        type(screen, R.id.et_notification_title, "Hello all");
        pickRecipients(screen, "Batch:", "App downloads");
        pickLanding(screen, "Home");
        // A cancelled second picker leaves the earlier choice in place; removing chip 0 then drops
        // the chip covering all the ticked batches, so no batch ids are sent.
        screen.findViewById(R.id.ll_select_recipients).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        screen.onRecipientRemoved(0);
        screen.findViewById(R.id.b_done).performClick();
        runStartedService();

        JsonObject sent = lastNotification();
        assertEquals("[]", sent.get("batchIds").toString());
        assertEquals("All app users (3)", sent.get("recipients").getAsString());
    }
}
