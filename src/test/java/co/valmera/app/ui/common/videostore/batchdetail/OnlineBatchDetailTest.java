/*
 * Drives the course detail screen under Robolectric against a local backend, covering tabs, deep
 * links, buying with and without a coupon, sharing, owner options, announcements and the course
 * survey. Each test logs a seeded user in, opens the screen with an intent from course, then
 * clicks views and checks the screen's texts, the next started activity or the backend's store
 * records. The static helpers open and course are also used by RecommendBundleTest, and the shared
 * steps come from StoreFlow. The survey preference and the emptied coupon table set in setUp are
 * the baseline every test starts from.
 */
package co.valmera.app.ui.common.videostore.batchdetail;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.clickInDialog;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.clickText;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.coupon;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.dialog;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.next;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.pay;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.pickState;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.purchase;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.purchased;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.viewpager.widget.ViewPager;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.notices.history.NoticeHistoryItem;
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.ui.common.surveymonkey.SMSurveyActivity;
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity;
import co.valmera.app.ui.common.videostore.editCourse.EditCourseActivity;
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonParser;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnlineBatchDetailTest {

    /** Seed: course 51 is Nila's (user 51), with a server tab order; user 2 is a student. */
    static final int COURSE = 51;

    /**
     * One backend per test, started in setUp and stopped in tearDown.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // Removes any main-thread scheduler handler, so main-thread Rx work uses the default
        // scheduler.
        RxAndroidPlugins.setMainThreadSchedulerHandler(null);
        // course 51's survey was shown already (courseSurvey clears this)
        app().getAppPreferences().setLastSurveyHash("crs51");
        // Empties the coupon table, so only a test that calls coupon sees a discount; buyCourse
        // expects DATA10, and the others expect the plain price.
        StoreFlow.noCoupons(backend);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** As CourseListingActivity opens it. */
    static OnlineBatchDetailActivity open(Intent intent) {
        return TestApp.open(OnlineBatchDetailActivity.class, intent);
    }

    /**
     * Builds the launch intent the listing uses; the share test expects this course name in the
     * shared text.
     */
    static Intent course(int courseId) {
        return new Intent(app(), OnlineBatchDetailActivity.class).putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", "Data Science Starter");
    }

    /**
     * Reads the page titles from the pager adapter in page order, so a title's index in the list
     * equals the pager item index that getCurrentItem reports.
     */
    static List<String> tabs(OnlineBatchDetailActivity screen) {
        ViewPager pager = screen.findViewById(R.id.view_pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    @Test
    public void courseDetail() {
        TestApp.loginAs(backend, 2);
        OnlineBatchDetailActivity screen = open(course(COURSE).putExtra("PARAM_TAB", "update"));
        assertEquals(List.of("OVERVIEW", "CONTENT", "ANNOUNCEMENTS", "UPDATES", "STUDENTS", "LIVE"), tabs(screen));
        // The PARAM_TAB value update selects UPDATES, which is index 3 (OVERVIEW 0, CONTENT 1,
        // ANNOUNCEMENTS 2, UPDATES 3).
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
        // With no coupon seeded the full price shows; on failure the message lists every visible
        // text.
        assertTrue(texts(screen).toString(), texts(screen).contains("Price: ₹1500.00"));
        // The info button is hidden for student user 2 but shown to user 51 in ownerOptions.
        assertFalse(screen.findViewById(R.id.iv_info).isShown());
    }

    @Test
    public void answersComingAfterTheScreenClosedAreDropped() {
        TestApp.loginAs(backend, 2);
        // Clearing the stored survey hash makes the screen want to open course 51's survey, and
        // that start is the effect checked at the end.
        app().getAppPreferences().setLastSurveyHash(null);
        TestScheduler io = new TestScheduler();
        // All IO-scheduled work now waits in this TestScheduler until triggerActions, so the
        // backend answers are held back until the screen is gone.
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        ActivityController<OnlineBatchDetailActivity> screen = Robolectric.buildActivity(OnlineBatchDetailActivity.class, course(COURSE)).setup();
        // The screen is paused, stopped and destroyed before any answer is released.
        screen.pause().stop().destroy();
        // Releases the queued IO work; idle() then runs its delivery against the destroyed screen.
        io.triggerActions();
        idle();
        // the closed screen does not open the course's survey
        assertNull(next(screen.get()));
    }

    /** A coupon is applied once per student: a used one is not offered again. */
    @Test
    public void usedCouponIsNotApplied() {
        TestApp.loginAs(backend, 4);
        // coupon returns the inserted record, and its id links the usage row to that coupon.
        int couponId = coupon(backend).get("id").getAsInt();
        // Records that user 4 already used the coupon on course 51; with the coupon's userLimit of
        // 1, that use is this user's only one.
        backend.store().insert("couponUsages", JsonParser.parseString("{couponId: " + couponId + ", userId: 4, courseId: 51}").getAsJsonObject());
        assertFalse(texts(open(course(COURSE))).contains("Coupon DATA10 applied"));
    }

    @Test
    public void deepLink() {
        TestApp.loginAs(backend, 2);
        // The trailing student segment of the link selects STUDENTS, which is index 4 in the order
        // courseDetail checks.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.app/store/course/51/student"));
        assertEquals(4, ((ViewPager) open(link).findViewById(R.id.view_pager)).getCurrentItem());
        TestApp.loginAs(backend, 3);
        // User 3 opening the bare course link is sent to the login landing screen instead, and the
        // detail screen finishes.
        OnlineBatchDetailActivity parent = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.app/store/course/51")));
        assertEquals(LoginLandingActivity.class.getName(), next(parent).getComponent().getClassName());
        assertTrue(parent.isFinishing());
    }

    /** Kiran (user 4) has the course recommended with 51 already, so buying goes straight to the state and payment. */
    @Test
    public void buyCourse() {
        TestApp.loginAs(backend, 4);
        // A seeded purchase of course 52 skips the bundle offer that RecommendBundleTest gets
        // without it, so the buy button leads straight to the state sheet.
        purchase(backend, 52, 4);
        // Inserted after setUp emptied the table, so this is the only coupon.
        coupon(backend);
        OnlineBatchDetailActivity screen = open(course(COURSE));
        assertTrue(texts(screen).contains("Coupon DATA10 applied"));
        screen.findViewById(R.id.btn_overview_buy).performClick();
        idle();
        clickInDialog(R.id.tv_select_state);
        pickState("Karnataka");
        // pay completes the payment screen with payments set to paid and returns the request the
        // detail screen sent.
        Intent request = pay(screen);
        // The amount is in hundredths of a rupee: ₹1500.00 less DATA10's 10% is ₹1350.00, sent as
        // 135000.
        assertEquals(135000L, request.getLongExtra("PARAM_AMOUNT", 0));
        assertEquals("DATA10", request.getStringExtra("PARAM_COUPON_CODE"));
        assertEquals("Karnataka", request.getStringExtra("PARAM_STATE"));
        assertTrue(purchased(backend, COURSE, 4));
        // The purchase recorded the coupon's use exactly once.
        assertEquals(1, backend.store().all("couponUsages").size());

        // After a successful payment the screen starts itself again with the purchased flag.
        Intent relaunch = next(screen);
        assertTrue(relaunch.getBooleanExtra("PARAM_COURSE_PURCHASED", false));
        // Opened with that flag, the screen offers the content and shows the post-purchase sheet.
        OnlineBatchDetailActivity bought = open(relaunch);
        assertTrue(texts(bought).contains("Go to content"));
        assertTrue(dialog().findViewById(R.id.btn_sheet_course).isShown());
    }

    /** The payment stand-in answers unpaid: nothing is bought, and the order stays open. */
    @Test
    public void unpaidPaymentBuysNothing() {
        TestApp.loginAs(backend, 4);
        purchase(backend, 52, 4);
        OnlineBatchDetailActivity screen = open(course(COURSE));
        screen.findViewById(R.id.btn_overview_buy).performClick();
        idle();
        clickInDialog(R.id.tv_select_state);
        pickState("Delhi");
        // Unlike pay, this step leaves payments unpaid, so the payment screen answers
        // RESULT_CANCELED and no purchase record appears.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity payScreen = Robolectric.buildActivity(CommonOnlinePayActivity.class, request).setup().get();
        payScreen.findViewById(R.id.btn_pay).performClick();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payScreen).getResultCode());
        assertFalse(purchased(backend, COURSE, 4));
    }

    @Test
    public void shareCourse() {
        TestApp.loginAs(backend, 2);
        OnlineBatchDetailActivity screen = open(course(COURSE));
        screen.findViewById(R.id.iv_share).performClick();
        idle();
        // Choosing the messaging entry starts an intent aimed at that app's package, carrying the
        // course name and link as text.
        clickText(dialog().findViewById(R.id.rv_share_icons), "WhatsApp");
        Intent shared = next(screen);
        assertEquals("com.whatsapp", shared.getPackage());
        assertEquals("Check out Data Science Starter\nhttps://valmera.app/store/course/51", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Course 52 is opened with the same name extra; copying its link puts only the link,
        // ending in 52, on the clipboard.
        OnlineBatchDetailActivity plain = open(course(52));
        plain.findViewById(R.id.iv_share).performClick();
        idle();
        clickInDialog(R.id.ll_copy_link);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://valmera.app/store/course/52", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void ownerOptions() {
        // User 51 owns course 51, so the info button is shown and opens the owner's options sheet.
        TestApp.loginAs(backend, 51);
        OnlineBatchDetailActivity screen = open(course(COURSE));
        assertTrue(screen.findViewById(R.id.iv_info).isShown());
        options(screen, "Edit course");
        assertEquals(EditCourseActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        options(screen, "Terms and conditions");
        assertEquals("https://valmera.app/terms", next(screen).getStringExtra("PARAM_URL"));
        options(screen, "Edit permissions");
        // Edit permissions starts for a result with the current permission list; the test sets the
        // first entry's status to 1 and returns the list as if it were saved.
        Intent permissions = shadowOf(screen).getNextStartedActivityForResult().intent;
        ArrayList<ResellPermissionModel> list = permissions.getParcelableArrayListExtra("PARAM_PERMISSIONS_LIST");
        list.get(0).setStatus(1);
        shadowOf(screen).receiveResult(permissions, Activity.RESULT_OK, new Intent().putExtra("PARAM_PERMISSIONS_LIST", list));
        idle();
        // The returned list is written to the course's sharedPermissions, where this first entry
        // reads as price = 1.
        assertEquals(1, backend.store().byId("courses", COURSE).getAsJsonObject("sharedPermissions").get("price").getAsInt());
        options(screen, "Mark as featured");
        assertEquals(1, backend.store().byId("courses", COURSE).get("featured").getAsInt());
        // Unpublishing asks for confirmation, and published becomes 0 only after the positive
        // button.
        options(screen, "Unpublish course");
        clickInDialog(R.id.btn_confirm_positive);
        assertEquals(0, backend.store().byId("courses", COURSE).get("published").getAsInt());
        // Removal comes last because it deletes the course record and finishes the screen, so no
        // option can follow it.
        options(screen, "Remove course");
        clickInDialog(R.id.btn_confirm_positive);
        assertNull(backend.store().byId("courses", COURSE));
        assertTrue(screen.isFinishing());
    }

    /**
     * Opens the owner sheet, then searches from the root view of the sheet's first option, so any
     * option's text can be clicked and not just the first row.
     */
    private static void options(OnlineBatchDetailActivity screen, String option) {
        screen.findViewById(R.id.iv_info).performClick();
        idle();
        clickText(dialog().findViewById(R.id.tv_option_1).getRootView(), option);
    }

    @Test
    public void announcementPreview() {
        TestApp.loginAs(backend, 2);
        // PARAM_TAB announcement opens on the announcements tab, where the seeded notice Week 2 is
        // up is listed.
        OnlineBatchDetailActivity screen = open(course(COURSE).putExtra("PARAM_TAB", "announcement"));
        clickText(screen.findViewById(R.id.view_pager), "Week 2 is up");
        Intent preview = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AnnouncementPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Returns from the preview with result code 768 and the same notice item; after that the
        // screen no longer lists the item.
        shadowOf(screen).receiveResult(preview, 768, new Intent().putExtra("param_notice_item",
                (NoticeHistoryItem) preview.getParcelableExtra("param_notice_item")));
        idle();
        assertFalse(texts(screen).toString().contains("Week 2 is up"));
        // A local broadcast carrying a new notice adds it to the open announcements tab.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("announcement_broadcast_event")
                .putExtra("param_new_announcement", new NoticeHistoryItem(99, "Live on Friday", "6 pm")));
        idle();
        assertTrue(texts(screen).toString().contains("Live on Friday"));
    }

    @Test
    public void courseSurvey() {
        TestApp.loginAs(backend, 2);
        // With no stored hash, opening the course starts SMSurveyActivity with the course's hash
        // and keeps a survey fragment on the application companion.
        app().getAppPreferences().setLastSurveyHash(null);
        OnlineBatchDetailActivity screen = open(course(COURSE));
        Intent survey = next(screen);
        assertEquals(SMSurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("crs51", survey.getStringExtra("PARAM_SURVEY_MONKEY_HASH"));
        assertNotNull(ValmeraApplication.Companion.getSurveyFragment());
        // Once crs51 is stored as the last hash, a second open starts nothing.
        app().getAppPreferences().setLastSurveyHash("crs51");
        assertNull(next(open(course(COURSE))));
    }

    /** Re-created (turned), the screen keeps its restored tabs: a new announcement still reaches its tab. */
    @Test
    public void recreatedScreenKeepsTabs() {
        TestApp.loginAs(backend, 2);
        // recreate runs the destroy-and-create sequence of a configuration change, and the
        // broadcast after it must still reach the restored announcements tab.
        ActivityController<OnlineBatchDetailActivity> controller = Robolectric.buildActivity(OnlineBatchDetailActivity.class,
                course(COURSE).putExtra("PARAM_TAB", "announcement")).setup();
        idle();
        OnlineBatchDetailActivity screen = controller.recreate().get();
        idle();
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("announcement_broadcast_event")
                .putExtra("param_new_announcement", new NoticeHistoryItem(99, "Live on Friday", "6 pm")));
        idle();
        assertTrue(texts(screen).toString().contains("Live on Friday"));
    }
}
