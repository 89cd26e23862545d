package co.valmera.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import co.valmera.app.data.network.ApiClient
import co.valmera.app.data.network.env.BuildEnvironment
import shared.app.core.data.AppPreferences

class ValmeraApplication : Application() {

    lateinit var appPreferences: AppPreferences
        private set
    lateinit var buildEnvironment: BuildEnvironment
        private set
    lateinit var apiClient: ApiClient
        private set

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        appPreferences = AppPreferences(this)
        buildEnvironment = BuildEnvironment(this)
        apiClient = ApiClient(buildEnvironment, appPreferences)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var context: Context
    }
}
