/*
 * Hosts one web page on a screen that blocks screenshots, wiping web storage and cookies both
 * before loading and on teardown, and lets the page use the camera and microphone. Callers build
 * the launch intent with createIntent, which supplies the URL and a tutor flag. onCreate reads the
 * flag to pick the exit message, rejects a missing or empty URL, then configures and loads the
 * WebView. Media requests from the page go through the chrome client: with both runtime
 * permissions already held they are granted at once, otherwise the request is stored and granted
 * when onPermissionResult reports request code 1 as allowed.
 */
package co.valmera.app.ui.common.freeLiveWebview

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import app.common.shared.utils.AppUtils
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import java.net.URISyntaxException

class FreeLiveWebViewActivity : BaseActivity() {

    /**
     * Holds the page's pending media request so onPermissionResult can grant it after the runtime
     * prompt; it is assigned on API 21+ whichever branch ran.
     */
    private lateinit var permissionRequest: PermissionRequest
    private var isTutor = false
    /**
     * Set in onCreate from a tutor- or student-specific string and shown by the back-press dialog.
     */
    private var exitMessage: String = ""

    companion object {
        /**
         * The extra keys written here must match the ones read in onCreate and setupWebView.
         */
        fun createIntent(context: Context, url: String, isTutor: Boolean): Intent {
            return Intent(context, FreeLiveWebViewActivity::class.java)
                .putExtra("PARAM_URL", url)
                .putExtra("PARAM_IS_TUTOR", isTutor)
        }
    }

    override fun getBaseViewModel(): Any? {
        return null
    }

    private lateinit var webView: WebView

    @JavascriptInterface
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_webview_v2)
        // Clears storage and cookies left by earlier sessions before any page loads; clearWebView
        // repeats the same wipe on destroy.
        WebStorage.getInstance().deleteAllData()
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
        if (isNetworkAvailable()) {
            showWebContent()
        } else {
            showOfflineState()
        }
        // extras!! throws if the activity was started with no extras at all.
        isTutor = intent.extras!!.getBoolean("PARAM_IS_TUTOR")
        exitMessage = if (isTutor)
            resources.getString(R.string.tutor_exit_message)
        else
            resources.getString(R.string.student_exit_message)

        // A missing or empty URL closes the screen with an error instead of loading nothing.
        if (!intent.hasExtra("PARAM_URL")
            || TextUtils.isEmpty(intent.getStringExtra("PARAM_URL"))
        ) {
            showError(R.string.error_loading_please_try_again)
            finish()
            return
        }
        setupWebView()
    }

    override fun onDestroy() {
        // webView is assigned only in setupWebView, which onCreate skips when the URL check fails,
        // so the guard avoids touching an uninitialized lateinit.
        if (::webView.isInitialized) clearWebView()
        super.onDestroy()
    }

    private fun showExitDialog(message: String) {
        // Skips the dialog while the activity is already finishing.
        if (!isFinishing) {
            val builder =
                androidx.appcompat.app.AlertDialog.Builder(this)
            // Not cancelable, so the user must choose OK, which finishes, or Cancel, which stays.
            builder.setCancelable(false)
            builder.setMessage(message)
                .setPositiveButton(R.string.ok) { dialog, id -> finish() }
                .setNegativeButton(
                    R.string.cancel_caps
                ) { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }
    }

    private fun clearWebView() {
        WebStorage.getInstance().deleteAllData()
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
        // Unloads the current page before caches and history are cleared; destroy comes last
        // because the view is unusable afterwards.
        webView.loadUrl("about:blank")
        webView.clearCache(true)
        webView.clearFormData()
        webView.clearHistory()
        webView.clearSslPreferences()
        webView.onPause()
        webView.removeAllViews()
        webView.destroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView = findViewById(R.id.webView)
        webView.webViewClient = IntentFallbackWebViewClient()
        webView.settings.javaScriptEnabled=true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // Every request from this view carries this fixed user agent instead of the default one.
        webView.settings.userAgentString = "Android WebView"
        webView.settings.builtInZoomControls = true
        webView.settings.setSupportZoom(false)
        webView.settings.allowFileAccess = false
        // Lets the page start audio and video playback without a user tap.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.settings.allowContentAccess = false
        // Each load goes to the network rather than the HTTP cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webChromeClient = object : WebChromeClient() {

            override fun onPermissionRequest(request: PermissionRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Camera and microphone must both be held; otherwise they are requested with
                    // code 1, which onPermissionResult matches.
                    if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.RECORD_AUDIO))
                        grantMediaResources(request)
                    else
                        requestAppPermissions(1, *AppUtils.toPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
                    permissionRequest = request
                }
            }
        }
        val url = intent.getStringExtra("PARAM_URL") ?: ""
        webView.loadUrl(url)
    }

    private fun grantMediaResources(request: PermissionRequest) {
        // Only video and audio capture are passed on: a request for video, audio and another
        // resource grants just the first two, and one with neither is denied.
        val mediaResources = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }.toTypedArray()
        if (mediaResources.isNotEmpty()) request.grant(mediaResources) else request.deny()
    }

    class IntentFallbackWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("intent://")) {
                val intent = try {
                    Intent.parseUri(url,
                        Intent.URI_INTENT_SCHEME)
                } catch (e: URISyntaxException) {
                    null
                }
                // If parsing fails or there is no browser_fallback_url extra, returning false lets
                // the WebView handle the original URL.
                if (intent != null) {
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if(fallbackUrl != null) {
                        view.loadUrl(fallbackUrl)
                        return true;
                    }
                }
            }
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
        }
    }

    override fun onBackPressed() {
        // Back navigation goes through the confirmation dialog rather than leaving directly.
        showExitDialog(exitMessage)
    }

    override fun onPermissionResult(requestCode: Int, isGranted: Boolean) {
        super.onPermissionResult(requestCode, isGranted)
        if (isGranted) {
            when (requestCode) {
                1 -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Grants the request the chrome client stored once the user allows the
                        // permissions.
                        grantMediaResources(permissionRequest)
                    }
                }

            }
        } else {
            // A denial shows the same exit dialog as a back press.
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Network state is checked again on each resume, so returning to the screen switches
        // between web content and the offline view.
        if (isNetworkAvailable()) {
            showWebContent()
        } else {
            showOfflineState()
        }
    }
}
