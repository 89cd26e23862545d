package co.valmera.app.ui.student.cms.instructions

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R

/** Before a test that runs in the app (extra PARAM_TEST_ID, with its access token PARAM_CMS_ACT): the test it is. */
class InstructionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_instructions)
        findViewById<TextView>(R.id.tv_instructions).text =
            getString(R.string.tests_instructions_for_x, intent.getIntExtra("PARAM_TEST_ID", 0))
    }
}
