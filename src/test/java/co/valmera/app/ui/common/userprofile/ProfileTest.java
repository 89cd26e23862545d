/*
 * Robolectric tests that drive the user profile screen and its section editor against a local
 * backend. Each test gets a fresh backend, logs in as user 1 and grants camera and storage
 * permissions. Most tests open the profile of user 2 and act through views, menus, bottom sheets
 * and activity results. They then check toasts, started intents or the records the backend stored.
 * The editor helpers chain together: editSection opens the editor from an Info row, field reaches
 * an input row, save presses the save item and stored reads back the backend record. Saves that
 * finish later are awaited with waitUntil.
 */
package co.valmera.app.ui.common.userprofile;

import static co.valmera.app.testing.TestApp.clickText;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity;
import co.valmera.app.ui.common.edituserprofile.EditUserProfile;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Started again in setUp for every test and stopped in tearDown, so no test sees another
     * test's stored changes.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 1);
        // Granted up front so the photo and file pickers do not stop at a permission request.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds the profile activity through its own createIntent and runs it to the resumed state.
     * It then idles the main looper so the profile data from the backend is loaded and bound
     * before the caller inspects views.
     */
    private static UserProfileActivity openProfile(String userId) {
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class,
                UserProfileActivity.Companion.createIntent(TestApp.app(), userId)).setup().get();
        idle();
        return activity;
    }

    /**
     * Polls the condition up to 200 times, sleeping 25 ms and idling the looper after each false
     * result, so work posted back to the main thread can run. Because ok is assigned inside the
     * loop condition, it keeps the last result. For example, if the condition turns true on the
     * third check, the loop stops after two sleeps and the assert passes; after 200 false checks
     * it fails.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 200 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(ok);
    }

    /** Opens the section editor on Ravi's Info section at [position], as the Info tab does. */
    private EditUserProfile editSection(int position) {
        UserProfileActivity profile = openProfile("2");
        ListView sections = profile.findViewById(R.id.lv_profile_tab);
        // getChildAt needs the row to already exist in the laid-out list, so position must be
        // within the rows visible after openProfile.
        sections.performItemClick(sections.getChildAt(position), position, position);
        // The Info tab starts the editor for a result rather than directly; the captured intent is
        // reopened here as a real activity.
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        return TestApp.open(EditUserProfile.class, intent);
    }

    /**
     * Returns the value input of one editor row, identified by adapter position.
     */
    private static EditText field(Activity editor, int row) {
        RecyclerView rows = editor.findViewById(R.id.recyclerView);
        // Without an explicit measure and layout pass the RecyclerView has no view holders in the
        // test, and findViewHolderForAdapterPosition would return null. The tall 5000-pixel height
        // lets every row in a section be bound.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 5000);
        return rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.et_sub_section_value);
    }

    /**
     * Reads subSections[row].value from a profile section record as a string; the section argument
     * does not take part in the lookup.
     */
    private static String value(JsonObject user, int section, int row) {
        return user.getAsJsonArray("subSections").get(row).getAsJsonObject().get("value").getAsString();
    }

    /**
     * Looks up the profileInfo record whose id is the section number, so this reflects what the
     * backend saved rather than what the screen shows.
     */
    private String stored(int section, int row) {
        return value(backend.store().byId("profileInfo", section), section, row);
    }

    /**
     * Presses the editor's save action; idling lets validation messages or dialogs appear before
     * the next assertion.
     */
    private static void save(EditUserProfile editor) {
        shadowOf(editor).clickMenuItem(R.id.option_1);
        idle();
    }

    @Test
    public void viewProfileWithServerTabs() {
        UserProfileActivity activity = openProfile("2");
        assertEquals("Ravi Student", ((TextView) activity.findViewById(R.id.userName)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewPagerProfileTabs);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("assignments", pager.getAdapter().getPageTitle(5).toString());
        assertTrue(texts(activity).contains("Basic details\nName: Ravi Student\nE-mail: ravi@valmera.example\nMobile: 9876500002"));

        // Each tab's list only appears after switching to it and idling, so every page is checked
        // right after its own switch.
        pager.setCurrentItem(1);
        idle();
        assertTrue(texts(activity).contains("Class 10 Maths\n2 students"));
        pager.setCurrentItem(2);
        idle();
        assertTrue(texts(activity).contains("Algebra Basics\n₹999"));
        pager.setCurrentItem(3);
        idle();
        assertTrue(texts(activity).contains("Algebra quiz 1\n18/20"));
        pager.setCurrentItem(5);
        idle();
        assertTrue(texts(activity).contains("Quadratic equations worksheet\nPending, due 2100-01-01"));
        assertTrue(texts(activity).contains("Light and reflection essay\nSubmitted"));
    }

    @Test
    public void changeAndDeleteProfilePicture() throws IOException {
        UserProfileActivity activity = openProfile("2");
        activity.findViewById(R.id.ediProfilePicture).performClick();
        idle();
        assertTrue(clickText(activity.getSupportFragmentManager().findFragmentByTag("CHANGE_PHOTO_TAG").getView(), "Upload Photo"));
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(TestApp.app().getCacheDir(), "me.png");
        // A small non-empty file is enough for the upload path; the empty-file case is covered
        // separately.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(photo));
        // The picker's reply is delivered against the exact intent it was started with, with the
        // chosen file under SELECTED_PHOTOS.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", picked));
        idle();
        assertEquals("Profile picture updated", ShadowToast.getTextOfLatestToast());
        String url = backend.store().byId("users", 2).get("imageUrl").getAsString();
        // The stored URL must point at the backend's files area, which shows the bytes were
        // uploaded rather than the local URI being saved.
        assertTrue(url.startsWith(backend.baseUrl() + "files/"));

        activity.findViewById(R.id.ediProfilePicture).performClick();
        idle();
        assertTrue(clickText(activity.getSupportFragmentManager().findFragmentByTag("CHANGE_PHOTO_TAG").getView(), "Delete Photo"));
        idle();
        assertEquals("Profile picture removed", ShadowToast.getTextOfLatestToast());
        // After deletion the backend keeps an empty string for the image URL.
        assertEquals("", backend.store().byId("users", 2).get("imageUrl").getAsString());
        // Going back reports RESULT_OK with the now-empty image URL, so the calling screen can
        // clear its copy of the picture.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("img_url"));
    }

    @Test
    public void emptyPhotoIsRefusedWithoutStayingBusy() throws IOException {
        UserProfileActivity activity = openProfile("2");
        File photo = new File(TestApp.app().getCacheDir(), "empty.png");
        new FileOutputStream(photo).close();
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(photo));
        // The result is delivered straight to onActivityResult, without a started picker intent.
        activity.onActivityResult(233, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", picked));
        idle();
        assertEquals(activity.getString(R.string.profile_pic_should_be_1_10mb), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isLoading());
    }

    @Test
    public void contactUserByCallSmsEmailAndChat() {
        UserProfileActivity activity = openProfile("2");
        shadowOf(activity).clickMenuItem(R.id.item_call);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // Dialing uses ACTION_DIAL with the profile's mobile number.
        assertEquals("tel:9876500002", call.getDataString());

        shadowOf(activity).clickMenuItem(R.id.item_more);
        idle();
        assertTrue(clickText(activity.getSupportFragmentManager().findFragmentByTag("PROFILE_MORE_OPTIONS").getView(), "Send e-mail"));
        idle();
        // The @ in the address is percent-encoded in the mailto data string.
        assertEquals("mailto:ravi%40valmera.example", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.iv_chat).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the profile's participant, whose user id matches the opened
        // profile.
        assertEquals(2, ((DbParticipant) chat.getParcelableExtra("Participant_Parcel")).getUserId());
    }

    @Test
    public void optionsSheetShownAgainAfterARotation() {
        ActivityController<UserProfileActivity> screen = Robolectric.buildActivity(UserProfileActivity.class,
                UserProfileActivity.Companion.createIntent(TestApp.app(), "2")).setup();
        idle();
        shadowOf(screen.get()).clickMenuItem(R.id.item_more);
        idle();
        UserProfileActivity activity = screen.recreate().get();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PROFILE_MORE_OPTIONS"));
        shadowOf(activity).clickMenuItem(R.id.item_more);
        idle();
        assertTrue(clickText(activity.getSupportFragmentManager().findFragmentByTag("PROFILE_MORE_OPTIONS").getView(), "Send e-mail"));
        idle();
        assertEquals("mailto:ravi%40valmera.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void viewPictureFullScreen() {
        // The image URL is set on the backend record before the profile opens, so the loaded
        // profile carries it.
        backend.store().byId("users", 2).addProperty("imageUrl", backend.baseUrl() + "files/ravi.png");
        UserProfileActivity activity = openProfile("2");
        activity.findViewById(R.id.profilePicture).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfilePictureViewingActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("Ravi Student", full.getStringExtra("USER_NAME"));
        // The full-screen viewer gets the user's name and image URL as extras rather than loading
        // them itself.
        assertEquals(backend.baseUrl() + "files/ravi.png", full.getStringExtra("USER_PROFILE_IMAGE"));
    }

    @Test
    public void editProfileSectionAndReturnIt() throws InterruptedException {
        EditUserProfile editor = editSection(1);
        field(editor, 0).setText("150");
        save(editor);
        assertTrue(texts(editor).contains("Last exam percentage should be a percentage from 0 to 100"));

        field(editor, 0).setText("92");
        field(editor, 1).setText("https://ravi.example/work");
        save(editor);
        // Saving finishes the editor only after the backend call returns, so the test polls
        // instead of checking right away.
        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("92", stored(1, 0));
        assertEquals("https://ravi.example/work", stored(1, 1));
    }

    @Test
    public void documentNumbersAreChecked() {
        EditUserProfile editor = editSection(2);
        field(editor, 0).setText("12ab");
        save(editor);
        assertTrue(texts(editor).contains("Aadhaar number should contain digits only"));
        field(editor, 0).setText("1234");
        save(editor);
        assertTrue(texts(editor).contains("Aadhaar number should be 12 digits long"));
        field(editor, 0).setText("123412341234");
        field(editor, 1).setText("abcde1234f");
        save(editor);
        assertTrue(texts(editor).contains("Please enter a valid PAN"));
    }

    @Test
    public void bankDetailsSaveAfterConfirmation() throws InterruptedException {
        EditUserProfile editor = editSection(3);
        field(editor, 1).setText("00112233");
        save(editor);
        assertTrue(texts(editor).contains("Bank name is required"));

        field(editor, 0).setText("Valmera Bank");
        save(editor);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        waitUntil(editor::isFinishing);
        assertEquals("Valmera Bank", stored(3, 0));
    }

    @Test
    public void fileRowPickOpenAndUpload() throws Exception {
        EditUserProfile editor = editSection(2);
        RecyclerView rows = editor.findViewById(R.id.recyclerView);
        // Called only for its layout side effect, so the holder at position 2 exists before it is
        // used.
        field(editor, 2);
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_sub_section_pick).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        // The pick is started with a request code equal to the row's adapter position.
        assertEquals(2, pick.requestCode);
        File id = new File(TestApp.app().getCacheDir(), "id.pdf");
        try (FileOutputStream out = new FileOutputStream(id)) {
            out.write("%PDF-1.4".getBytes());
        }
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(id));
        // The document picker's reply carries the chosen file under SELECTED_DOCS.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_DOCS", picked));
        assertEquals("File selected", ShadowToast.getTextOfLatestToast());

        // Laid out again because the selection may have rebound the row, replacing the earlier
        // holder.
        field(editor, 2);
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_sub_section_file).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(editor).getNextStartedActivity().getAction());

        save(editor);
        waitUntil(editor::isFinishing);
        // Once saved, the row's value is a backend files URL instead of the local file.
        assertTrue(stored(2, 2).startsWith(backend.baseUrl() + "files/"));
    }

    @Test
    public void remoteFileRowIsDownloadedThenOpened() throws Exception {
        JsonObject row = backend.store().byId("profileInfo", 2).getAsJsonArray("subSections").get(2).getAsJsonObject();
        // The row's value is changed on the backend before the editor opens, so the editor loads
        // the remote URL.
        row.addProperty("value", backend.baseUrl() + "receipts/1");
        EditUserProfile editor = editSection(2);
        RecyclerView rows = editor.findViewById(R.id.recyclerView);
        field(editor, 2);
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_sub_section_file).performClick();
        waitUntil(() -> {
            // Started activities other than a view action are skipped, so the poll ends only once
            // the downloaded file is handed to a viewer.
            Intent next = shadowOf(editor).getNextStartedActivity();
            while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) next = shadowOf(editor).getNextStartedActivity();
            return next != null;
        });
        // The downloaded file is keyed by "1", the last path segment of the URL set above.
        assertTrue(app.ui.date.AudioRecorderUtils.INSTANCE.getDownloadedFile(TestApp.app(), "1").exists());
    }
}
