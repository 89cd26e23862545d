package co.valmera.app.ui.student.testdetails.givetest

import android.os.Bundle
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity

/** A test taken in its web page (extra PARAM_URL), titled with the test (extra PARAM_TEST). */
class WebTestActivity : CommonWebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getParcelableExtra<TestBaseModel>("PARAM_TEST")?.testName
    }
}
