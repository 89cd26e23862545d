package co.valmera.app.ui.common.surveymonkey

import android.os.Bundle
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R

/**
 * Shows the survey the caller prepared in ValmeraApplication.surveyFragment, and remembers its hash
 * (PARAM_SURVEY_MONKEY_HASH) as the last survey shown, so that it is not offered again.
 */
class SMSurveyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val survey = ValmeraApplication.surveyFragment
        if (survey == null && savedInstanceState == null) return finish()
        setContentView(R.layout.activity_sm_survey)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fl_survey, survey!!).commit()
            activityComponent.dataManager().lastSurveyHash = intent.getStringExtra("PARAM_SURVEY_MONKEY_HASH")
        }
    }

    override fun onDestroy() {
        if (isFinishing) ValmeraApplication.surveyFragment = null
        super.onDestroy()
    }
}
