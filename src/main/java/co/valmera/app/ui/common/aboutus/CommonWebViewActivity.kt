package co.valmera.app.ui.common.aboutus

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R

/**
 * Shows the web page of the extra PARAM_URL. A page that lets the user pick an image (the image library)
 * hands it back through its JavaScript bridge "Android": selectImage(url, title) ends the screen with
 * RESULT_OK and a "data" bundle of imgUrl and imgTitle.
 */
open class CommonWebViewActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, url: String?): Intent =
            Intent(context, CommonWebViewActivity::class.java).putExtra("PARAM_URL", url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_web_view)
        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(this, "Android")
        intent.getStringExtra("PARAM_URL")?.let(webView::loadUrl)
    }

    @JavascriptInterface
    fun selectImage(url: String?, title: String?) = runOnUiThread {
        setResult(Activity.RESULT_OK, Intent().putExtra("data", Bundle().apply {
            putString("imgUrl", url)
            putString("imgTitle", title)
        }))
        finish()
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.web_view)
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
