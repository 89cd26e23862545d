package co.valmera.app.ui.student.cms.web

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity

/**
 * A page of the test builder (extra PARAM_CMS_URL). When the page reports where the user got to through
 * its bridge, Android.onTestState(state), the screen ends with RESULT_OK and PARAM_TEST_STATE.
 */
class CMSWebviewActivity : CommonWebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("PARAM_URL", intent.getStringExtra("PARAM_CMS_URL"))
        super.onCreate(savedInstanceState)
    }

    @JavascriptInterface
    fun onTestState(state: String?) = runOnUiThread {
        setResult(Activity.RESULT_OK, Intent().putExtra("PARAM_TEST_STATE", state))
        finish()
    }
}
