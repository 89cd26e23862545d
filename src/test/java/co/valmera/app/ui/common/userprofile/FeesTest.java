/*
 * Robolectric tests of the fee instalment screens against a local backend. openInstalments signs
 * in a viewer, opens user "2"'s profile, switches to the Payments tab and taps its first record,
 * then opens PaymentsListingActivity from the intent the profile started. tap lays out the
 * instalment list and opens a row's sheet: row 0 is paid, row 1 is due and row 2 is inactive. The
 * tests follow each sheet action through the activities or service it starts, and check
 * `feeTransactions` and related records in the backend store. The online gateway succeeds only
 * after TestApp.setPaymentsPaid(true), and tearDown turns that flag off again.
 */
package co.valmera.app.ui.common.userprofile;

import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity;
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity;
import co.valmera.app.ui.student.payfee.PayFeeActivity;
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService;
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity;
import co.valmera.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeesTest {

    /**
     * Started in setUp and stopped in tearDown; the store is read to check paid flags, reminders
     * and edited instalments.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // Write access is granted up front for the receipt download test.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Resets the gateway flag so a test that pays does not make later payment attempts
        // succeed.
        TestApp.setPaymentsPaid(false);
        backend.stop();
    }

    /** Ravi's instalments screen, opened from the Payments tab of his profile by the signed-in user. */
    private PaymentsListingActivity openInstalments(int viewerId) {
        // Tests sign in as user 1 for the tutor actions (reminders, recording, editing) and as
        // user 2 for paying.
        TestApp.loginAs(backend, viewerId);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                UserProfileActivity.Companion.createIntent(TestApp.app(), "2")).setup().get();
        idle();
        ((ViewPager) profile.findViewById(R.id.viewPagerProfileTabs)).setCurrentItem(4);
        idle();
        ListView records = findList(profile);
        // The profile starts the listing for a result, so its intent is read from the shadow and
        // opened separately.
        records.performItemClick(records.getChildAt(0), 0, 0);
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        return TestApp.open(PaymentsListingActivity.class, intent);
    }

    private static ListView findList(UserProfileActivity profile) {
        ViewPager pager = profile.findViewById(R.id.viewPagerProfileTabs);
        // Reads the list from the current page fragment's view, so the pager must already be on
        // the wanted tab and idle.
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(R.id.lv_profile_tab);
    }

    /** Taps instalment [position] (Term 1 paid, Term 2 due, Term 3 inactive) and answers its sheet. */
    private static Dialog tap(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvInstalments);
        // A measure and a 1000x3000 layout make the RecyclerView bind its rows; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // The sheet opened by the tap is taken as the most recent dialog.
        return ShadowDialog.getLatestDialog();
    }

    private int paid(int transactionId) {
        // isPaid is stored as an int: 0 before payment and 1 after.
        return backend.store().byId("feeTransactions", transactionId).get("isPaid").getAsInt();
    }

    @Test
    public void instalmentsWithPaidAndUnpaidDetails() {
        PaymentsListingActivity activity = openInstalments(2);
        assertEquals("Class 10 Maths fees", activity.getSupportActionBar().getTitle().toString());
        assertTrue(texts(activity).contains("Term 2 - Instalment 2"));

        Dialog paidSheet = tap(activity, 0);
        assertEquals("Paid by Cash", ((TextView) paidSheet.findViewById(R.id.tv_payment_mode)).getText().toString());
        assertEquals("₹5900.00", ((TextView) paidSheet.findViewById(R.id.tv_amount)).getText().toString());
        paidSheet.dismiss();

        Dialog unpaid = tap(activity, 1);
        // The due instalment's sheet shows its due date and offers full payment.
        assertEquals("10/04/2026", ((TextView) unpaid.findViewById(R.id.tv_due_date)).getText().toString());
        assertEquals("Pay full fees", ((TextView) unpaid.findViewById(R.id.tv_pay_fees)).getText().toString());
    }

    @Test
    public void payInstalmentInFullThroughPaymentScreen() {
        PaymentsListingActivity activity = openInstalments(2);
        tap(activity, 1).findViewById(R.id.tv_pay_fees).performClick();
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PayFeeActivity.class.getName(), pay.getComponent().getClassName());

        PayFeeActivity payFee = Robolectric.buildActivity(PayFeeActivity.class, pay).setup().get();
        payFee.findViewById(R.id.btn_pay_fee).performClick();
        Intent checkout = shadowOf(payFee).getNextStartedActivityForResult().intent;
        // The amount is in hundredths: ₹5900.00 × 100 = 590000.
        assertEquals(590000L, checkout.getLongExtra("PARAM_AMOUNT", 0));
        CommonOnlinePayActivity gateway = Robolectric.buildActivity(CommonOnlinePayActivity.class, checkout).setup().get();
        // With the payments flag still off, the gateway shows its failure text and transaction 2
        // stays unpaid.
        gateway.findViewById(R.id.btn_pay).performClick();
        assertTrue(texts(gateway).contains("The payment was not completed"));
        assertEquals(0, paid(2));

        TestApp.setPaymentsPaid(true);
        gateway.findViewById(R.id.btn_pay).performClick();
        // The gateway's result is handed to PayFeeActivity by hand, as Robolectric does not
        // deliver it between separately built activities.
        shadowOf(payFee).receiveResult(checkout, Activity.RESULT_OK, shadowOf(gateway).getResultIntent());
        idle();
        assertEquals(1, paid(2));
        assertEquals(Activity.RESULT_OK, shadowOf(payFee).getResultCode());
        // The listing receiving OK from the pay screen is what makes it finish.
        shadowOf(activity).receiveResult(pay, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payByEmiIsRefusedByTheUnpaidGateway() {
        PaymentsListingActivity activity = openInstalments(2);
        // The EMI option also goes through the gateway, and with the flag off it is refused.
        tap(activity, 1).findViewById(R.id.ll_pay_fees_with_ez_cred).performClick();
        idle();
        assertTrue(texts(activity).contains("The payment was not completed"));
        assertEquals(0, paid(2));
    }

    @Test
    public void tutorSendsReminderAndRecordsPayment() {
        PaymentsListingActivity activity = openInstalments(1);
        tap(activity, 1).findViewById(R.id.tv_send_reminder).performClick();
        idle();
        assertTrue(texts(activity).contains("Reminder sent"));
        // The reminder is stored as feeReminders record 1, pointing at transaction 2, the due
        // instalment.
        assertEquals(2, backend.store().byId("feeReminders", 1).get("transactionId").getAsInt());

        // Recording payment on the inactive instalment is refused with a message.
        tap(activity, 2).findViewById(R.id.tv_record_payment).performClick();
        idle();
        assertTrue(texts(activity).contains("Make the instalment active first"));

        tap(activity, 1).findViewById(R.id.tv_record_payment).performClick();
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        RecordPaymentActivity recordPayment = Robolectric.buildActivity(RecordPaymentActivity.class, record).setup().get();
        ((EditText) recordPayment.findViewById(R.id.et_payment_mode)).setText("Cheque");
        recordPayment.findViewById(R.id.btn_record_payment).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(recordPayment).getResultCode());
        assertEquals("Cheque", backend.store().byId("feeTransactions", 2).get("paymentMode").getAsString());
        assertEquals(1, paid(2));
        // The receipt date is checked on a freshly opened listing against today's date in
        // dd/MM/yyyy with an English locale.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date());
        assertEquals(today, ((TextView) tap(openInstalments(1), 1).findViewById(R.id.tv_receipt_date)).getText().toString());
    }

    @Test
    public void tutorEditsInstalmentsFromTheFeeRecord() {
        PaymentsListingActivity activity = openInstalments(1);
        tap(activity, 2).findViewById(R.id.ll_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        PaymentsInstallmentsActivity instalments = TestApp.open(PaymentsInstallmentsActivity.class, edit);
        LinearLayout rows = instalments.findViewById(R.id.ll_instalments);
        ((EditText) rows.getChildAt(4)).setText("4500");
        ((CheckBox) rows.getChildAt(5)).setChecked(true);
        instalments.findViewById(R.id.btn_save_instalments).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(instalments).getResultCode());
        assertEquals(4500.0, backend.store().byId("feeTransactions", 3).get("discountedAmount").getAsDouble(), 0.001);
        assertEquals(1, backend.store().byId("feeTransactions", 3).get("isActive").getAsInt());

        // View record on the paid instalment opens the instalments editor.
        tap(activity, 0).findViewById(R.id.tv_view_record).performClick();
        assertEquals(PaymentsInstallmentsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void downloadReceiptOfPaidInstalment() throws Exception {
        PaymentsListingActivity activity = openInstalments(2);
        tap(activity, 0).findViewById(R.id.tv_download_receipt).performClick();
        assertEquals("The receipt is being downloaded; see the notification", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(DownloadPaymentReceiptService.class.getName(), service.getComponent().getClassName());

        // The started intent is replayed on a service built by Robolectric, so the download really
        // runs.
        Robolectric.buildService(DownloadPaymentReceiptService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) TestApp.app().getSystemService(Activity.NOTIFICATION_SERVICE);
        // The notification is awaited before checking that the receipt file saved under "1" exists
        // and that the notification text is not empty.
        ProfileTest.waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(app.ui.date.AudioRecorderUtils.INSTANCE.getDownloadedFile(TestApp.app(), "1").exists());
        assertFalse(shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text").isEmpty());
    }
}
