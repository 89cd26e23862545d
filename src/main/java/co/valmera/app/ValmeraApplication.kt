package co.valmera.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import co.valmera.app.data.network.ApiClient
import co.valmera.app.data.network.env.BuildEnvironment
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment
import shared.app.core.data.AppPreferences
import timber.log.Timber

class ValmeraApplication : Application() {

    lateinit var appPreferences: AppPreferences
        private set
    lateinit var buildEnvironment: BuildEnvironment
        private set
    lateinit var apiClient: ApiClient
        private set

    /** Events between screens (a notification sent, a player paused ...). */
    val eventBus = EventBus()

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        appPreferences = AppPreferences(this)
        buildEnvironment = BuildEnvironment(this)
        apiClient = ApiClient(buildEnvironment, appPreferences)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var context: Context

        /** The survey a screen prepared for SMSurveyActivity to show. */
        @JvmStatic
        var surveyFragment: SMFeedbackFragment? = null
    }
}
