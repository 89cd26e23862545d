package co.valmera.app.ui.base

import android.content.Context
import co.valmera.app.ValmeraApplication
import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.data.network.env.BuildEnvironment
import co.valmera.app.ui.common.loginV2.OtpFragment
import co.valmera.mark.R
import shared.app.core.data.AppPreferences

/**
 * The screens' dependency component, written by hand: each inject method fills the @Inject fields of
 * one screen with the real objects.
 */
class ActivityComponent(context: Context) {

    private val application = context.applicationContext as ValmeraApplication

    fun dataManager(): AppPreferences = application.appPreferences

    fun viewModelFactory() = ViewModelFactory(application, dataManager())

    fun appName(): String = application.getString(R.string.app_name)

    fun appVersion(): String =
        application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: ""

    // --- issue 3: the start ---
    fun inject(activity: ValmeraBuildInfo) {
        activity.environment = application.buildEnvironment
    }

    fun inject(fragment: OtpFragment) {
    }

    // --- hub: shared screens ---

    // --- issue 4: home screens ---

    // --- issue 5: course store ---

    // --- issue 6: course editing ---

    // --- issue 7: coupons ---

    // --- issue 8: chats and profiles ---

    // --- issue 9: study material ---

    // --- issue 10: homework ---

    // --- issue 11: batches ---

    // --- issue 12: tests ---

    // --- issue 13: live classes ---
    fun inject(activity: co.valmera.app.ui.live.GoLiveActivity) {
        activity.dataManager = dataManager()
        activity.compositeDisposable = io.reactivex.disposables.CompositeDisposable()
        activity.schedulerProvider = app.main.core.utils.rx.ConnectivityHelper()
    }

    // --- issue 14: video ---

    // --- issue 15: notifications and recharge ---
}
