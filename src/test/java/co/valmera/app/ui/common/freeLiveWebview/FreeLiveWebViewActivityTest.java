package co.valmera.app.ui.common.freeLiveWebview;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import co.valmera.mark.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FreeLiveWebViewActivityTest {

    /**
     * Serves both as the page to load and as the cookie key checked before and after the screen
     * runs.
     */
    private static final String URL = "https://live.example/free/7";

    /** A page's request for camera, microphone and MIDI; it records what was granted. */
    private static class PageRequest extends PermissionRequest {
        String[] granted;

        @Override
        public Uri getOrigin() {
            return Uri.parse(URL);
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE, RESOURCE_MIDI_SYSEX};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            granted = new String[0];
        }
    }

    /**
     * setup() runs the activity through create, start and resume, so the page has already been
     * loaded when this returns.
     */
    private ActivityController<FreeLiveWebViewActivity> open(String url, boolean isTutor) {
        return Robolectric.buildActivity(FreeLiveWebViewActivity.class,
                FreeLiveWebViewActivity.Companion.createIntent(app(), url, isTutor)).setup();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void studentJoinsFreeLiveClassInSecureWebView() {
        // The cookie is set before the screen opens; finding none afterwards shows that opening
        // clears cookies.
        CookieManager.getInstance().setCookie(URL, "seen=1");
        ActivityController<FreeLiveWebViewActivity> controller = open(URL, false);
        FreeLiveWebViewActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertNull(CookieManager.getInstance().getCookie(URL));

        PageRequest request = new PageRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        // The request for video, audio and MIDI is mapped to the RECORD_AUDIO and CAMERA
        // permissions only.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once both permissions are granted, only the video and audio resources are granted to the
        // page; MIDI is left out.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE}, request.granted);

        activity.onBackPressed();
        assertEquals("Do you want to leave this live class?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The cookie is set after the screen finishes but before it is destroyed, so its absence
        // afterwards shows that destroy clears cookies again and the WebView is left on
        // about:blank.
        CookieManager.getInstance().setCookie(URL, "during=1");
        controller.pause().stop().destroy();
        assertNull(CookieManager.getInstance().getCookie(URL));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void intentLinkOpensItsFallbackAndMalformedOneIsLeftToThePage() {
        WebView webView = open(URL, false).get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An intent link that has a browser_fallback_url is handled by the screen (true), which
        // loads the decoded fallback address.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://free/7#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Flive.example%2Fjoin;end"));
        assertEquals("https://live.example/join", shadowOf(webView).getLastLoadedUrl());
        // Without a fallback the link is left to the WebView (false) and nothing new is loaded.
        assertFalse(client.shouldOverrideUrlLoading(webView, "intent://free/7#Intent;scheme=https;package=example.meet"));
    }

    @Test
    public void refusedCameraAsksToLeave() {
        // Opened as a tutor, a refused camera and microphone leads to the end-for-everyone dialog
        // rather than the student's leave dialog.
        FreeLiveWebViewActivity activity = open(URL, true).get();
        shadowOf((WebView) activity.findViewById(R.id.webView)).getWebChromeClient().onPermissionRequest(new PageRequest());
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Do you want to end this live class for everyone?", dialogMessage());
    }

    @Test
    public void missingUrlShowsErrorAndCloses() {
        // An empty URL shows the error and finishes the activity; destroy is then called to end
        // the lifecycle.
        ActivityController<FreeLiveWebViewActivity> controller = open("", false);
        assertTrue(texts(controller.get()).contains("Error loading, please try again"));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
