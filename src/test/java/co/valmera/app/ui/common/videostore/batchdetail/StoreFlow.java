package co.valmera.app.ui.common.videostore.batchdetail;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.valmera.app.ui.common.utils.CommonOnlinePayActivity;
import co.valmera.app.testing.TestApp;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Steps the store's tests share: store records, dialogs, rows, and paying on the payment screen. */
public final class StoreFlow {

    private StoreFlow() {
    }

    /** The store's tests start without the coupons other tests' data may hold. */
    public static void noCoupons(BackendServer backend) {
        JsonArray coupons = backend.store().all("coupons");
        while (coupons.size() > 0) coupons.remove(0);
    }

    /** A 10% coupon of course 51 for every student, once each (the coupons issue's record form). */
    public static JsonObject coupon(BackendServer backend) {
        return backend.store().insert("coupons", JsonParser.parseString("{code: DATA10, name: 'Data deal', active: true,"
                + " applicableToAllCourses: false, courseIds: [51], applicableToAllStudents: true, discountType: PERCENTAGE,"
                + " amount: 10, maxAmount: -1, minimumCartValueAllowed: 100, totalLimit: -1, userLimit: 1}").getAsJsonObject());
    }

    public static void purchase(BackendServer backend, int courseId, int userId) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("courseId", courseId);
        purchase.addProperty("userId", userId);
        backend.store().insert("coursePurchases", purchase);
    }

    public static boolean purchased(BackendServer backend, int courseId, int userId) {
        return backend.store().find("coursePurchases", p -> p.get("courseId").getAsInt() == courseId
                && p.get("userId").getAsInt() == userId) != null;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the first view showing this text under the root. */
    public static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("No " + text);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the state in the open state sheet and confirms it. */
    public static void pickState(String state) {
        Dialog sheet = dialog();
        clickText(sheet.findViewById(R.id.rv_country), state);
        sheet.findViewById(R.id.btn_bottom).performClick();
        idle();
    }

    /** The screen started the payment screen: the buyer pays there (the gateway set to paid), and its answer comes back. */
    public static Intent pay(Activity screen) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CommonOnlinePayActivity.class.getName(), request.getComponent().getClassName());
        TestApp.setPaymentsPaid(true);
        try {
            Activity payScreen = Robolectric.buildActivity(CommonOnlinePayActivity.class, request).setup().get();
            payScreen.findViewById(R.id.btn_pay).performClick();
            idle();
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(payScreen).getResultIntent());
            idle();
        } finally {
            TestApp.setPaymentsPaid(false);
        }
        return request;
    }

    public static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    public static Intent intent(Class<?> screen) {
        return new Intent(app(), screen);
    }
}
