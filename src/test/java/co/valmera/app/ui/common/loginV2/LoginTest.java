/*
 * Exercises OTP login under Robolectric: the landing screen starts LoginBottomSheetActivity for a
 * result, the number is submitted, and the test reads the code the backend issued through
 * backend.auth().lastOtp before typing it. Tests then check the saved session and the home screen
 * chosen by account type, the refusal of a wrong code or unknown number, the resend countdown
 * measured in main looper time, and code autofill from a retrieved SMS. Each test gets its own
 * backend from setUp, stopped in tearDown.
 */
package co.valmera.app.ui.common.loginV2;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.parent.home.ParentHomeActivity;
import co.valmera.app.ui.student.home.StudentHomeActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A number the backend has an account for; unknownNumberIsRefused uses one it lacks.
     */
    private static final String MOBILE = "9876500002";

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The landing screen's Login button opens the login screen; the number is typed and a code is sent. */
    private LoginBottomSheetActivity openLoginAndSendCode(ActivityController<LoginLandingActivity> landing) {
        landing.get().findViewById(R.id.btnLogin).performClick();
        // Robolectric records the started login screen without launching it, so it is built from
        // the captured intent and driven directly.
        Intent next = shadowOf(landing.get()).getNextStartedActivityForResult().intent;
        LoginBottomSheetActivity login = Robolectric.buildActivity(LoginBottomSheetActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.etCredentials)).setText(MOBILE);
        login.findViewById(R.id.btnContinue).performClick();
        idle();
        return login;
    }

    private static void typeAndVerify(Activity login, String otp) {
        ((EditText) login.findViewById(R.id.edtOtp)).setText(otp);
        login.findViewById(R.id.llVerifyOtp).performClick();
        idle();
    }

    @Test
    public void loginWithOtpFromLauncherSavesSession() {
        ActivityController<LoginLandingActivity> landing = Robolectric.buildActivity(LoginLandingActivity.class).setup();
        LoginBottomSheetActivity login = openLoginAndSendCode(landing);
        // The backend keeps the last code it sent for each number, which is how the test knows the
        // right one.
        String otp = backend.auth().lastOtp(MOBILE);
        assertNotNull(otp);

        typeAndVerify(login, otp);

        // A correct code saves the session and user and finishes the login screen with RESULT_OK;
        // that result is then handed to the landing screen by hand, which routes this student
        // account to StudentHomeActivity and finishes itself.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(app().getAppPreferences().isLoggedIn());
        assertEquals("Ravi Student", app().getAppPreferences().getCurrentUser().getName());
        shadowOf(landing.get()).receiveResult(new Intent(landing.get(), LoginBottomSheetActivity.class), Activity.RESULT_OK, null);
        assertEquals(StudentHomeActivity.class.getName(), shadowOf(landing.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(landing.get().isFinishing());
    }

    @Test
    public void loggedInParentOrTutorGoesToTheParentHome() {
        // Users 3 and 1 are each logged in before a fresh landing screen is built, and both are
        // routed to the parent home.
        for (int userId : new int[]{3, 1}) {
            TestApp.loginAs(backend, userId);
            LoginLandingActivity landing = Robolectric.buildActivity(LoginLandingActivity.class).setup().get();
            assertEquals(ParentHomeActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void wrongOtpShowsErrorAndKeepsLoggedOut() {
        LoginBottomSheetActivity login = openLoginAndSendCode(Robolectric.buildActivity(LoginLandingActivity.class).setup());
        // The wrong code is the real one plus one, wrapped to four digits: "0041" gives "0042" and
        // "9999" gives "0000", so it differs from any four-digit code.
        String wrong = String.format("%04d", (Integer.parseInt(backend.auth().lastOtp(MOBILE)) + 1) % 10000);

        typeAndVerify(login, wrong);

        // A refused code leaves the screen open and nothing saved, and the error text is shown.
        assertFalse(login.isFinishing());
        assertFalse(app().getAppPreferences().isLoggedIn());
        assertTrue(texts(login).contains("Wrong OTP"));
    }

    @Test
    public void unknownNumberIsRefused() {
        ActivityController<LoginLandingActivity> landing = Robolectric.buildActivity(LoginLandingActivity.class).setup();
        landing.get().findViewById(R.id.btnLogin).performClick();
        LoginBottomSheetActivity login = Robolectric.buildActivity(LoginBottomSheetActivity.class,
                shadowOf(landing.get()).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) login.findViewById(R.id.etCredentials)).setText("9000000000");
        login.findViewById(R.id.btnContinue).performClick();
        idle();

        assertTrue(texts(login).contains("No account found for 9000000000"));
    }

    @Test
    public void resendAfterCountdownSendsNewCode() {
        LoginBottomSheetActivity login = openLoginAndSendCode(Robolectric.buildActivity(LoginLandingActivity.class).setup());
        View resend = login.findViewById(R.id.tvResendOtp);
        // The resend link stays hidden while the countdown runs; idling the main looper for 17
        // seconds of simulated time lets it finish and shows the link.
        assertEquals(View.GONE, resend.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        idle();
        // The resend issues a fresh code, and that latest one is accepted.
        String second = backend.auth().lastOtp(MOBILE);

        typeAndVerify(login, second);
        assertTrue(app().getAppPreferences().isLoggedIn());
    }

    @Test
    public void countdownKeepsItsPaceWhenTheAppIsLeftAndReopened() {
        ActivityController<LoginLandingActivity> landing = Robolectric.buildActivity(LoginLandingActivity.class).setup();
        landing.get().findViewById(R.id.btnLogin).performClick();
        ActivityController<LoginBottomSheetActivity> login = Robolectric.buildActivity(LoginBottomSheetActivity.class,
                shadowOf(landing.get()).getNextStartedActivityForResult().intent).setup();
        ((EditText) login.get().findViewById(R.id.etCredentials)).setText(MOBILE);
        login.get().findViewById(R.id.btnContinue).performClick();
        idle();
        // Leaving and returning to the screen must not restart or stretch the countdown: the link
        // is still hidden at 10 seconds and shows by 16.
        login.pause().stop().start().resume();

        View resend = login.get().findViewById(R.id.tvResendOtp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, resend.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, resend.getVisibility());
    }

    @Test
    public void retrievedSmsFillsCodeAndLogsIn() {
        LoginBottomSheetActivity login = openLoginAndSendCode(Robolectric.buildActivity(LoginLandingActivity.class).setup());
        String otp = backend.auth().lastOtp(MOBILE);

        // The intent has the shape the SMS Retriever API broadcasts: a SUCCESS status and a
        // message containing the code. The screen picks the code out, fills the box and verifies
        // it without a tap on verify.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your Valmera verification code is " + otp);
        app().sendBroadcast(sms);
        idle();

        assertEquals(otp, ((EditText) login.findViewById(R.id.edtOtp)).getText().toString());
        assertTrue(app().getAppPreferences().isLoggedIn());
    }
}
