/*
 * Tests the bundle offer for user 4, who is logged in by setUp and has not bought course 52, so
 * buying course 51 opens RecommendBundleCourseActivity instead of the state sheet. buyBundle goes
 * from the detail screen through the bundle screen, the state sheet and StoreFlow.pay, then hands
 * the bundle screen's result back to the detail screen. couponsAnswerWithoutEntries feeds a coupon
 * answer to the bundle screen directly.
 */
package co.valmera.app.ui.common.videostore.batchdetail;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.clickInDialog;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.clickText;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.pay;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.pickState;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.purchased;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import co.valmera.app.data.model.videostore.overview.CourseCouponsModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.Gson;
import io.reactivex.android.plugins.RxAndroidPlugins;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendBundleTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        RxAndroidPlugins.setMainThreadSchedulerHandler(null);
        // The stored survey hash keeps the course survey from starting over the detail screen.
        app().getAppPreferences().setLastSurveyHash("crs51");
        // With the coupons emptied, every price below is undiscounted.
        StoreFlow.noCoupons(backend);
        TestApp.loginAs(backend, 4);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Buying course 51 on its page offers course 52 with it; both are bought together after picking the state. */
    @Test
    public void buyBundle() {
        OnlineBatchDetailActivity course = OnlineBatchDetailTest.open(OnlineBatchDetailTest.course(51));
        course.findViewById(R.id.btn_overview_buy).performClick();
        idle();
        // The buy click starts the bundle screen for a result, and this same request is answered
        // at the end.
        Intent request = shadowOf(course).getNextStartedActivityForResult().intent;
        assertEquals(RecommendBundleCourseActivity.class.getName(), request.getComponent().getClassName());

        RecommendBundleCourseActivity screen = TestApp.open(RecommendBundleCourseActivity.class, request);
        assertTrue(texts(screen).contains("Data Science Starter"));
        assertTrue(texts(screen).contains("Pay ₹1500.00"));
        // Adding course 52 at ₹500.00 to course 51's ₹1500.00 gives the ₹2000.00 total.
        clickText(screen.findViewById(R.id.rv_courseList), "Statistics Essentials (₹500.00)");
        assertTrue(texts(screen).contains("2 courses: ₹2000.00"));
        screen.findViewById(R.id.btn_bottom).performClick();
        idle();
        clickInDialog(R.id.tv_select_state);
        pickState("Karnataka");
        Intent payment = pay(screen);
        // ₹2000.00 in hundredths of a rupee is 200000.
        assertEquals(200000L, payment.getLongExtra("PARAM_AMOUNT", 0));
        assertEquals("Karnataka", payment.getStringExtra("PARAM_STATE"));
        assertTrue(purchased(backend, 51, 4) && purchased(backend, 52, 4));
        // After the payment, the bundle screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // RESULT_OK with no data is enough for the detail screen to start itself again marked as
        // purchased.
        shadowOf(course).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(shadowOf(course).getNextStartedActivity().getBooleanExtra("PARAM_COURSE_PURCHASED", false));
    }

    /** An answer with no coupon entry still sets the pay button. */
    @Test
    public void couponsAnswerWithoutEntries() {
        RecommendBundleCourseActivity screen = TestApp.open(RecommendBundleCourseActivity.class,
                new Intent(app(), RecommendBundleCourseActivity.class).putExtra("COURSE_ID", 51));
        // Gson parses this lenient JSON into an empty coupons array plus a button label, and the
        // label alone sets the pay text.
        screen.onCouponsLoaded(new Gson().fromJson("{data: {coupons: [], label: {button: {text: 'Pay ₹1800.00', val: 180000}}}}",
                CourseCouponsModel.class));
        assertTrue(texts(screen).contains("Pay ₹1800.00"));
    }
}
