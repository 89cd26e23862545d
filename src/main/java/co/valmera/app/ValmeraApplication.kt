package co.valmera.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.work.Configuration
import co.valmera.app.data.network.ApiClient
import co.valmera.mark.R
import co.valmera.app.data.network.env.BuildEnvironment
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment
import shared.app.core.data.AppPreferences
import shared.app.core.utils.RxBus
import timber.log.Timber

class ValmeraApplication : Application(), Configuration.Provider {

    lateinit var appPreferences: AppPreferences
        private set
    lateinit var buildEnvironment: BuildEnvironment
        private set
    lateinit var apiClient: ApiClient
        private set

    /** The live class running on this device (-1: none). */
    var liveSessionId: Int = -1

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        appPreferences = AppPreferences(this)
        buildEnvironment = BuildEnvironment(this)
        apiClient = ApiClient(buildEnvironment, appPreferences)
    }

    /** Events between screens (a notification sent, a player paused ...). */
    val eventBus = RxBus()

    fun getRxBus() = eventBus

    // --- home screens ---
    /** The chat category chooser opens at most once while the app runs. */
    var isChatCategoryPending = true

    // --- video ---
    /** The player's renderers; with [preferExtensionDecoders], decoder extensions (when present) come first. */
    fun buildRenderersFactory(preferExtensionDecoders: Boolean): RenderersFactory =
        DefaultRenderersFactory(this).setExtensionRendererMode(
            if (preferExtensionDecoders) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        )

    /** Where the player reads media over HTTP, with the app's user agent. */
    fun buildHttpDataSourceFactory(): HttpDataSource.Factory =
        DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(R.string.app_name)))

    // --- course store ---
    /** WorkManager (file downloads) starts on first use with its default settings. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var context: Context

        /** The survey a screen prepared for SMSurveyActivity to show. */
        @JvmStatic
        var surveyFragment: SMFeedbackFragment? = null
    }
}
