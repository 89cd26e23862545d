/*
 * Robolectric tests that drive the course edit screen against a backend that setUp starts and
 * tearDown stops for each test. The tests act as user 1 unless a test logs in as someone else.
 * Each test opens the screen through open, types and clicks, and hands back the results of child
 * screens with receiveResult. It then saves through save and checks the outcome in two places: the
 * course read back from the backend's store with course, and the activity's result code and
 * finishing state. setUp's scheduler and spinner settings must be in place before open is called.
 */
package co.valmera.app.ui.common.videostore.editCourse;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.text;
import static co.valmera.app.testing.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.testing.TestApp;
import co.valmera.app.testing.TestMedia;
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity;
import co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import droidninja.filepicker.FilePickerActivity;
import io.reactivex.android.plugins.RxAndroidPlugins;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditCourseTest {

    /** Seed: course 61 is Asha's (user 1); course 62 is Dev's (user 61), resold by Asha. */
    private static final int OWN_COURSE = 61;
    private static final int RESOLD_COURSE = 62;

    /**
     * System property name that setUp sets to true and tearDown clears, so the setting holds only
     * while these tests run and does not carry into other test classes in the same JVM.
     */
    private static final String REAL_SPINNERS = "robolectric.useRealSpinnerSelection";

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // answers reach the screen after onCreate, as on a device
        RxAndroidPlugins.setMainThreadSchedulerHandler(null);
        // spinners tell their listener of a selection when laid out, as on a device (not at once, with no view)
        System.setProperty(REAL_SPINNERS, "true");
        // User 1 owns OWN_COURSE per the seed; anotherTutorCannotSave logs in again as 61 after
        // this has run.
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        // Cleared before the backend stops, so the property is reset even for tests that changed
        // the login.
        System.clearProperty(REAL_SPINNERS);
        backend.stop();
    }

    /** As OnlineBatchDetailActivity opens it. */
    static EditCourseActivity open(int courseId) {
        // setup() takes the activity through create, start and resume. The idle that follows lets
        // queued main-thread work, such as the answer with the course, fill the fields before a
        // test reads them.
        EditCourseActivity screen = Robolectric.buildActivity(EditCourseActivity.class,
                EditCourseActivity.Companion.newIntent(app(), courseId)).setup().get();
        idle();
        return screen;
    }

    private JsonObject course(int id) {
        // Reads the course JSON straight from the backend's store, so assertions see what the save
        // request wrote rather than what the screen shows.
        return backend.store().byId("courses", id);
    }

    private static View categoryRow(Activity screen, int viewId) {
        // Only the first row of the category list is used; getChildAt(0) needs the list laid out,
        // which open's setup provides, and the lookup throws if no row is attached.
        RecyclerView rows = screen.findViewById(R.id.rv_cat_sub);
        return rows.getChildAt(0).findViewById(viewId);
    }

    /** The intent as the started screen gets it on a device: a copy, not the caller's objects. */
    static Intent parcelled(Intent intent) {
        // Writing to a Parcel and reading it back passes every extra through its parcelled form,
        // so the started screen cannot share object references with the caller.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what was just written; recycle then
        // returns the parcel to the pool once the copy exists.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras are unparcelled lazily, and app classes such as the screen's own parcelables need
        // this class loader to be found when the screen reads them.
        copy.setExtrasClassLoader(EditCourseTest.class.getClassLoader());
        return copy;
    }

    private static void save(EditCourseActivity screen) {
        // idle after the click lets the save request and its answer be handled before any
        // assertion reads the store or the result code.
        screen.findViewById(R.id.b_done).performClick();
        idle();
    }

    @Test
    public void editAndSaveCourse() {
        EditCourseActivity screen = open(OWN_COURSE);
        assertEquals("Geometry Masterclass", text(screen, R.id.et_course_name));
        assertEquals("6", text(screen, R.id.et_value));

        type(screen, R.id.et_course_name, "Geometry for Class 9");
        type(screen, R.id.et_price, "1200");
        // Lifetime validity is expected to be stored as lifetime 1 with dateType 0.
        screen.findViewById(R.id.rb_lifetime).performClick();
        // The switch starts on for this course, so one click turns it off and isDocDownloadable is
        // saved as 0.
        screen.findViewById(R.id.sw_enable_pdf_download).performClick();
        save(screen);

        JsonObject saved = course(OWN_COURSE);
        assertEquals("Geometry for Class 9", saved.get("name").getAsString());
        assertEquals(1200f, saved.get("price").getAsFloat(), 0f);
        assertEquals(1, saved.get("lifetime").getAsInt());
        assertEquals(0, saved.get("dateType").getAsInt());
        assertEquals(0, saved.get("isDocDownloadable").getAsInt());
        // Only a successful save sets RESULT_OK and finishes the screen; invalidInputsAreNotSaved
        // checks the opposite.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void priceBreakupWhileTyping() {
        EditCourseActivity screen = open(OWN_COURSE);
        type(screen, R.id.et_price, "1500");
        type(screen, R.id.et_discount, "500");

        // Price 1500 less discount 500 gives 1000, plus internet handling charges of 20 gives
        // 1020; turning the charges switch off drops them, leaving 1000.
        assertEquals("₹1020.00", text(screen, R.id.tv_effective_selling_price));
        assertEquals("Internet handling charges (₹20.00)", text(screen, R.id.tv_title_internet_charges_info));
        screen.findViewById(R.id.sw_internet_charges).performClick();
        assertEquals("₹1000.00", text(screen, R.id.tv_effective_selling_price));
    }

    @Test
    public void resellerSeesTheSharesOfThePrice() {
        EditCourseActivity screen = open(RESOLD_COURSE);
        View shipment = screen.findViewById(R.id.ll_header_course_offline_shipment);
        assertEquals("2", ((TextView) shipment.findViewById(R.id.tv_section_no)).getText().toString());
        // 20% of 2000 is below the owner's minimum share of 500
        assertEquals("₹500.00 /-", text(screen, R.id.tv_content_creator_share));
        assertEquals("₹1500.00 /-", text(screen, R.id.tv_your_share));

        // At 3000 the 20% share is 600, now above the 500 minimum, so the reseller keeps 3000 −
        // 600 = 2400.
        type(screen, R.id.et_price, "3000");
        assertEquals("₹600.00 /-", text(screen, R.id.tv_content_creator_share));
        assertEquals("₹2400.00 /-", text(screen, R.id.tv_your_share));

        save(screen);
        // The reseller's price is saved under resellerPrices keyed by the logged-in user id 1,
        // while the owner's course name stays unchanged.
        JsonObject mine = course(RESOLD_COURSE).getAsJsonObject("resellerPrices").getAsJsonObject("1");
        assertEquals(3000f, mine.get("price").getAsFloat(), 0f);
        assertEquals("Organic Chemistry", course(RESOLD_COURSE).get("name").getAsString());
    }

    @Test
    public void replaceCoverImage() throws Exception {
        EditCourseActivity screen = open(OWN_COURSE);
        screen.findViewById(R.id.iv_edit_course_cover).performClick();
        // Option 1 of the cover dialog asks for two permissions before anything else happens.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_1).performClick();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestedPermissions.length);

        shadowOf(app()).grantPermissions(asked);
        // Robolectric does not answer the permission request by itself, so the result is delivered
        // by hand with both permissions granted. Only then does the screen start the file picker
        // for a result.
        screen.onRequestPermissionsResult(346, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());

        File cover = new File(app().getCacheDir(), "cover.png");
        // A real 400 by 300 PNG, a 4:3 image, is written so the screen can decode its size and
        // report that it fits.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", cover);
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(cover));
        // The picker's answer carries the chosen files as a list of Uris under SELECTED_PHOTOS.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", picked));
        assertEquals("The image fits perfectly", text(screen, R.id.tv_course_info));

        save(screen);
        String url = course(OWN_COURSE).get("thumbnail").getAsString();
        // After the save the thumbnail points into the backend's files path; the URL is included
        // in the failure message.
        assertTrue(url, url.startsWith(backend.baseUrl() + "files/"));
    }

    @Test
    public void removeCoverImage() {
        // A thumbnail is put in the store before opening so the screen loads a cover that can be
        // removed.
        course(OWN_COURSE).addProperty("thumbnail", backend.baseUrl() + "files/old.png");
        EditCourseActivity screen = open(OWN_COURSE);
        screen.findViewById(R.id.iv_edit_course_cover).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.tv_option_2).performClick();
        assertEquals("A 4:3 image is recommended", text(screen, R.id.tv_course_info));

        save(screen);
        // Removal is saved as an empty thumbnail string; the field stays present, since
        // getAsString on a missing field would throw.
        assertEquals("", course(OWN_COURSE).get("thumbnail").getAsString());
    }

    @Test
    public void pickCategoryAndSubCategories() {
        EditCourseActivity screen = open(OWN_COURSE);
        assertEquals("Geometry", ((TextView) categoryRow(screen, R.id.tv_sub_categories)).getText().toString());

        categoryRow(screen, R.id.tv_category_name).performClick();
        idle();
        RecyclerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.rv_categories);
        // Three categories are listed; row 1 is Science, which the started intent below shows as
        // category id 2.
        assertEquals(3, picker.getAdapter().getItemCount());
        picker.getChildAt(1).performClick(); // Science
        idle();
        assertEquals("Science", ((TextView) categoryRow(screen, R.id.tv_category_name)).getText().toString());

        categoryRow(screen, R.id.tv_sub_categories).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MultiItemSelectActivity.class.getName(), started.intent.getComponent().getClassName());
        // The sub-category screen gets the chosen category id and the position of the category row
        // being edited.
        assertEquals(2, started.intent.getIntExtra("PARAM_CAT_ID", -1));
        assertEquals(0, started.intent.getIntExtra("PARAM_POS", -1));

        // The sub-category screen is run from the very intent the edit screen started, and its
        // result intent is fed back as the device would.
        MultiItemSelectActivity select = MultiItemSelectTest.open(started.intent);
        MultiItemSelectTest.tick(select, "Physics");
        select.findViewById(R.id.btn_select_done).performClick();
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        idle();
        save(screen);

        // Changing the category drops the earlier Geometry pick, so only Science with Physics, id
        // 13, is saved as a map from category id to sub-category ids.
        assertEquals("{\"2\":[13]}", course(OWN_COURSE).get("categoryMap").toString());
    }

    @Test
    public void editResellPermissions() {
        EditCourseActivity screen = open(OWN_COURSE);
        View header = screen.findViewById(R.id.ll_header_course_sharing);
        header.findViewById(R.id.tv_section_edit_permission).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CourseResellPermissionsActivity.class.getName(), started.intent.getComponent().getClassName());

        // The permissions screen reads a parcelled copy, so it works on its own copy of any
        // objects the edit screen put in the extras.
        CourseResellPermissionsActivity permissions = Robolectric.buildActivity(CourseResellPermissionsActivity.class, parcelled(started.intent)).setup().get();
        LinearLayout boxes = permissions.findViewById(R.id.ll_permissions);
        assertEquals("Price", ((CheckBox) boxes.getChildAt(0)).getText().toString());
        // Ticking Price adds the price permission; content comes out shared and the price share
        // comes out as 30 without being touched here.
        boxes.getChildAt(0).performClick();
        permissions.findViewById(R.id.btn_permissions_done).performClick();
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(permissions).getResultIntent());
        save(screen);

        JsonObject shared = course(OWN_COURSE).getAsJsonObject("sharedPermissions");
        assertEquals(1, shared.get("price").getAsInt());
        assertEquals(1, shared.get("content").getAsInt());
        assertEquals(30, shared.get("priceShare").getAsInt());
    }

    /** Saves; the Snackbar shown before gives way to the new one (its slide out ends). */
    /** Each new Snackbar waits for the previous one to slide out, longer on a busy machine. */
    private static void saveRefused(EditCourseActivity screen, String message) {
        save(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // assertTrue fails the test if runUntil reports that the message never appeared among the
        // screen's texts.
        assertTrue(TestMedia.runUntil(() -> texts(screen).contains(message)));
    }

    @Test
    public void invalidInputsAreNotSaved() {
        EditCourseActivity screen = open(OWN_COURSE);
        // Each step fixes the previous error and adds the next, so each message checks one rule in
        // turn: price above zero, name of at least 4 characters, share from 1 to 100, minimum
        // price not above the selling price of 1000, then at least one restriction.
        type(screen, R.id.et_price, "0");
        saveRefused(screen, "Please enter a correct price");

        type(screen, R.id.et_price, "1000");
        type(screen, R.id.et_course_name, "Geo");
        saveRefused(screen, "The name must have at least 4 characters");

        type(screen, R.id.et_course_name, "Geometry");
        type(screen, R.id.et_share_percent, "150");
        saveRefused(screen, "The share must be between 1 and 100%");

        type(screen, R.id.et_share_percent, "30");
        type(screen, R.id.et_min_course_price, "900");
        saveRefused(screen, "The minimum price can't be more than the selling price");

        type(screen, R.id.et_min_course_price, "300");
        screen.findViewById(R.id.sw_video_restriction).performClick();
        saveRefused(screen, "Please set at least one restriction");
        // The store still holds the seed name and the screen stays open, so no refused save wrote
        // the course.
        assertEquals("Geometry Masterclass", course(OWN_COURSE).get("name").getAsString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void anotherTutorCannotSave() {
        // User 61 owns course 62, not course 61, so saving OWN_COURSE must be refused by the
        // backend.
        TestApp.loginAs(backend, 61);
        EditCourseActivity screen = open(OWN_COURSE);
        save(screen);

        // Checked straight after save without saveRefused's wait, since no earlier Snackbar is
        // showing here.
        assertTrue(texts(screen).contains("Only the course's tutor can edit it"));
        assertFalse(screen.isFinishing());
    }
}
