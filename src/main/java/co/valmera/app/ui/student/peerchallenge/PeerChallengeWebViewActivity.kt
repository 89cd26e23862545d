package co.valmera.app.ui.student.peerchallenge

import android.os.Bundle
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity

/** The peer-challenge page (extra PARAM_URL) of a test (PARAM_TEST_NAME), titled PARAM_TITLE. */
class PeerChallengeWebViewActivity : CommonWebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("PARAM_TITLE")
        supportActionBar?.subtitle = intent.getStringExtra("PARAM_TEST_NAME")
    }
}
