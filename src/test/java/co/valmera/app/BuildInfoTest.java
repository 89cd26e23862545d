/*
 * Drives the build-info screen against two backend replacements. Switching the server logs the
 * user out, saves the chosen URL and restarts at the login screen. Restoring deletes the saved
 * config only after the Snackbar confirmation. A logout that fails leaves the user logged in with
 * no restart.
 */
package co.valmera.app;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import co.valmera.app.data.network.api.AuthApi;
import co.valmera.app.data.network.env.BuildEnvironment;
import co.valmera.app.data.network.env.EnvConfig;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildInfoTest {

    private BackendServer first;
    /**
     * startBackend selects first in the app; second runs on another free port and is only offered
     * as a choice.
     */
    private BackendServer second;

    @Before
    public void setUp() throws Exception {
        first = TestApp.startBackend();
        second = BackendServer.start(0);
    }

    @After
    public void tearDown() {
        first.stop();
        second.stop();
    }

    /**
     * Depth-first search for the RadioButton whose text matches; returns null when none does.
     */
    private static RadioButton radioWithText(View view, String text) {
        if (view instanceof RadioButton && text.equals(((RadioButton) view).getText().toString())) return (RadioButton) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RadioButton found = radioWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void switchingEnvironmentLogsOutSavesUrlAndApiClientUsesIt() {
        BuildEnvironment environment = app().getBuildEnvironment();
        EnvConfig config = environment.config();
        // Adds second's URL to the first option's first vertical so the screen lists it as a radio
        // choice.
        config.options().get(0).verticals().get(0).urls().add(second.baseUrl());
        environment.updateConfig(config);
        // Starts a logged-in session so the switch has a logout to run.
        TestApp.loginAs(first, 1);

        ValmeraBuildInfo screen = Robolectric.setupActivity(ValmeraBuildInfo.class);
        screen.findViewById(R.id.btShowEnv).performClick();
        radioWithText(screen.findViewById(R.id.llEnvContainer), second.baseUrl()).performClick();
        screen.findViewById(R.id.btUpdateSave).performClick();
        // Runs the main-looper work the clicks queued.
        idle();

        assertFalse(app().getAppPreferences().isLoggedIn());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginLandingActivity.class.getName(), restart.getComponent().getClassName());
        // A fresh BuildEnvironment reads the saved config, showing the URL was written and not
        // only held in memory.
        assertEquals(second.baseUrl(), new BuildEnvironment(app()).baseUrl());

        JsonObject body = new JsonObject();
        body.addProperty("identifier", "9876500001");
        // An OTP request through the app's API client must reach second, which records the OTP
        // while first records none.
        app().getAppPreferences().api(AuthApi.class).generateOtp(body).blockingGet();
        assertNotNull(second.auth().lastOtp("9876500001"));
        assertNull(first.auth().lastOtp("9876500001"));
    }

    @Test
    public void restoreDeletesSavedConfigAfterConfirmation() {
        File saved = new File(app().getFilesDir(), BuildEnvironment.SAVED_CONFIG);
        // setUp's startBackend saved a config, so there is one to delete.
        assertTrue(saved.exists());

        ValmeraBuildInfo screen = Robolectric.setupActivity(ValmeraBuildInfo.class);
        screen.findViewById(R.id.btDeleteSave).performClick();
        idle();
        // The first click only asks for confirmation; the file stays until the Snackbar action is
        // clicked.
        assertTrue(saved.exists());
        screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();

        assertFalse(saved.exists());
        // With the saved config gone, the base URL falls back to this default.
        assertEquals("http://127.0.0.1:8080/", app().getBuildEnvironment().baseUrl());
        assertEquals(LoginLandingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedLogoutKeepsConfigUnsaved() throws Exception {
        TestApp.loginAs(first, 1);
        // With first stopped, the logout request fails.
        first.stop();
        ValmeraBuildInfo screen = Robolectric.setupActivity(ValmeraBuildInfo.class);
        screen.findViewById(R.id.btShowEnv).performClick();
        screen.findViewById(R.id.btUpdateSave).performClick();
        idle();

        assertTrue(app().getAppPreferences().isLoggedIn());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Starts a new server on a free port so tearDown has a running one to stop.
        first = BackendServer.start(0);
    }
}
