/*
 * Robolectric tests of the SMS and live-hours recharge screen, run against a backend started for
 * each test with user 1 logged in. Each test opens the screen in one mode, chosen by the "live"
 * extra, taps unit chips and checks the prices shown. Some tests then check out through pay(),
 * which runs the payment screen and hands its result back, and credits() reads what the backend
 * stored. Whether checkout counts as paid comes from TestApp.setPaymentsPaid, which tearDown
 * resets.
 */
package co.valmera.app.ui.tutor.smsrecharge;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsRechargeTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        // Some tests set the paid flag, so it is reset here and a later test starts with unpaid
        // checkout, as unpaidCheckoutAddsNothing expects.
        TestApp.setPaymentsPaid(false);
        backend.stop();
    }

    /**
     * setup() takes the activity through its start-up, so the screen has drawn its balance and
     * chips before a test reads them.
     */
    private static SmsRechargeActivity open(boolean live) {
        return Robolectric.buildActivity(SmsRechargeActivity.class,
                new Intent(app(), SmsRechargeActivity.class).putExtra("live", live)).setup().get();
    }

    /** Pay on the recharge screen, then Pay on the payment screen it opens; its answer goes back. */
    private static Intent pay(SmsRechargeActivity screen) {
        screen.findViewById(R.id.btn_pay).performClick();
        // The recharge screen must have started the payment screen for a result; that intent
        // carries the amount and id the tests check.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        CommonOnlinePayActivity payment = Robolectric.buildActivity(CommonOnlinePayActivity.class, request).setup().get();
        payment.findViewById(R.id.btn_pay).performClick();
        // The two activities are built separately, so the payment screen's result code and intent
        // are handed back to the recharge screen by hand. idle() then runs the work this posts,
        // such as the backend update and the toast.
        shadowOf(screen).receiveResult(request, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        idle();
        return request;
    }

    private long credits(String field) {
        // Reads one field of the credits record with id 1, which belongs to the user logged in by
        // setUp.
        return backend.store().byId("credits", 1).get(field).getAsLong();
    }

    @Test
    public void buySmsCreditsAddsThemAfterPayment() {
        TestApp.setPaymentsPaid(true);
        SmsRechargeActivity screen = open(false);
        assertEquals("250", text(screen, R.id.tv_sms_left));
        assertEquals("+ 1000", text(screen, R.id.tv_min_sms_2x));

        // The minimum tap plus the 5x tap give 3000 SMS at ₹600. The 18% GST on that is 108, so
        // the total is 708, sent to the payment screen as 70800 in hundredths of a rupee.
        screen.findViewById(R.id.tv_min_sms).performClick();
        screen.findViewById(R.id.tv_min_sms_5x).performClick();
        assertEquals("3000", text(screen, R.id.tv_sms_units));
        assertEquals("₹ 600", text(screen, R.id.tv_subtotal_sms));
        assertEquals("₹ 108.0", text(screen, R.id.tv_gst_sms));
        assertEquals("Recharge for ₹708.00", text(screen, R.id.btn_pay));

        Intent request = pay(screen);
        assertEquals(70800L, request.getLongExtra("PARAM_AMOUNT", 0));
        assertEquals("3000", request.getStringExtra("PARAM_ID"));
        assertEquals(3250, credits("smsLeft"));
        assertEquals("SMS credits added", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void buyLiveHoursNeedsMinimumWithNegativeCredits() {
        TestApp.setPaymentsPaid(true);
        SmsRechargeActivity screen = open(true);
        // The live balance starts at minus 90 minutes, shown as "-1 hrs 30 mins".
        assertEquals("-1 hrs 30 mins", text(screen, R.id.tv_sms_left));
        assertEquals("+ 20", text(screen, R.id.tv_min_sms_5x));

        // With the balance negative, one tap of the minimum is refused: a message is shown and no
        // payment screen starts.
        screen.findViewById(R.id.tv_min_sms).performClick();
        screen.findViewById(R.id.btn_pay).performClick();
        idle();
        assertTrue(texts(screen).contains("The minimum recharge is 7"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A second tap reaches 10 hours, which is ₹1000 before tax (see the next test). With tax
        // that is 1000 × 1.18 = 1180, paid as 118000, and the minutes go from -90 to -90 + 600 =
        // 510.
        screen.findViewById(R.id.tv_min_sms).performClick();
        assertEquals("₹ 1180.0", text(screen, R.id.tv_price));
        Intent request = pay(screen);
        assertEquals(118000L, request.getLongExtra("PARAM_AMOUNT", 0));
        assertEquals(-90 + 10 * 60, credits("liveMinutesLeft"));
        assertEquals("Live hours added", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void liveHoursOfOrganisationWithoutTaxArePricedUntaxed() {
        // Without a tax field on the credits record, the same two taps cost a flat ₹1000.0 and the
        // payment screen is asked for 100000.
        backend.store().byId("credits", 1).remove("tax");
        SmsRechargeActivity screen = open(true);
        screen.findViewById(R.id.tv_min_sms).performClick();
        screen.findViewById(R.id.tv_min_sms).performClick();
        assertEquals("₹ 1000.0", text(screen, R.id.tv_price));
        screen.findViewById(R.id.btn_pay).performClick();
        assertEquals(100000L, shadowOf(screen).getNextStartedActivityForResult().intent.getLongExtra("PARAM_AMOUNT", 0));
    }

    @Test
    public void unpaidCheckoutAddsNothing() {
        // Payments are left unpaid here, so checkout runs through but adds no credit, writes no
        // recharges record and leaves the screen open.
        SmsRechargeActivity screen = open(false);
        screen.findViewById(R.id.tv_min_sms).performClick();
        pay(screen);

        assertEquals(250, credits("smsLeft"));
        assertFalse(screen.isFinishing());
        assertEquals(0, backend.store().all("recharges").size());
    }

    @Test
    public void clearedUnitsRefusePayment() {
        SmsRechargeActivity screen = open(false);
        screen.findViewById(R.id.tv_min_sms).performClick();
        // Clearing sets the units back to zero, so the button shows ₹0.00 and Pay shows a message
        // instead of opening the payment screen.
        screen.findViewById(R.id.tv_clear).performClick();
        assertEquals("Recharge for ₹0.00", text(screen, R.id.btn_pay));
        screen.findViewById(R.id.btn_pay).performClick();
        idle();

        assertTrue(texts(screen).contains("Select a non-zero value"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void studentCannotRecharge() {
        // Logging in as user 2 instead makes the screen close itself as soon as it opens, with a
        // permission toast.
        TestApp.loginAs(backend, 2);
        SmsRechargeActivity screen = open(false);

        assertTrue(screen.isFinishing());
        assertEquals("You don't have permission for this", ShadowToast.getTextOfLatestToast());
    }
}
