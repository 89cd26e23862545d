package co.valmera.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

class ValmeraApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var context: Context
    }
}
