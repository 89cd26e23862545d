package co.valmera.app.ui.tutor.couponManagement;

import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.open;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails;
import co.valmera.backend.BackendServer;
import com.google.gson.JsonObject;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;

/** The coupon tests' start (Asha, tutor 1, logged in; answers arrive on idle; search pauses on a test clock) and screen helpers. */
public abstract class CouponScreens {

    protected BackendServer backend;
    protected final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        RxAndroidPlugins.setMainThreadSchedulerHandler(null);
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.setComputationSchedulerHandler(null);
        backend.stop();
    }

    /** The screen the activity started, opened with the intent it was given. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(screen.getName())) throw new AssertionError(intent.getComponent());
        return open(screen, intent);
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Waits out a search's pause and delivers its answer. */
    protected void pause() {
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        idle();
    }

    /** The rows of a list, laid out. */
    protected static List<View> rows(Activity screen, int id) {
        RecyclerView list = screen.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    protected static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** As the pickers open it once a coupon is made. Seed: WELCOME50 public, active, ₹1000 minimum; MATHS20 private, for course 1 and student 2; OLDDEAL inactive. */
    protected static CouponDetails details(String code) {
        return open(CouponDetails.class, new Intent(TestApp.app(), CouponDetails.class)
                .putExtra("PARAM_COUPON_CODE", code).putExtra("PARAM_IS_EDITABLE", true));
    }

    /** The first line of a list screen. */
    protected static String firstLine(Activity list) {
        return ((TextView) ((android.widget.ListView) list.findViewById(co.valmera.mark.R.id.lv_coupon_items)).getAdapter()
                .getView(0, null, null)).getText().toString();
    }

    protected JsonObject coupon(String code) {
        return backend.store().find("coupons", c -> c.get("code").getAsString().equals(code));
    }

    /** What step 2 hands on to the course picker of the given kind, for a new coupon of that code. */
    protected static Intent coursePicker(String kind, String code) {
        return new Intent().putExtra("PARAM_COUPON_TYPE", kind).putExtra("PARAM_EDIT_COUPON", false).putExtra("PARAM_COUPON_BUNDLE",
                stepOne().replace("}", ",\"name\":\"Summer sale\",\"code\":\"" + code + "\",\"couponType\":\""
                        + kind.substring(0, kind.indexOf('_')) + "\",\"totalLimit\":50,\"userLimit\":2,\"visible\":true}"));
    }

    /** Ticks the option of the open filter sheet, then applies the sheet. */
    protected static void applyFilter(androidx.fragment.app.FragmentActivity screen, String option) {
        View sheet = screen.getSupportFragmentManager().findFragmentByTag("GENERIC_FILTER_BOTTOM_SHEET").requireView();
        android.view.ViewGroup list = sheet.findViewById(co.valmera.mark.R.id.ll_filter_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View box = list.getChildAt(i);
            if (box instanceof android.widget.CheckBox && ((TextView) box).getText().toString().equals(option)) box.performClick();
        }
        sheet.findViewById(co.valmera.mark.R.id.btn_filter_apply).performClick();
        idle();
    }

    /** The row of the list whose text view shows the text. */
    protected static View row(Activity screen, int listId, int textId, String text) {
        for (View row : rows(screen, listId)) if (rowText(row, textId).equals(text)) return row;
        throw new AssertionError("No row " + text);
    }

    /** What step 1 hands on: a flat ₹50 discount from now, with no end and no minimum order. */
    protected static String stepOne() {
        return "{\"discountType\":\"FLAT\",\"creditMode\":\"DISCOUNT\",\"amount\":50,\"startDateTime\":\""
                + System.currentTimeMillis() + "\",\"endDateTime\":\"-1\",\"minimumCartValueAllowed\":1,\"active\":true}";
    }
}
