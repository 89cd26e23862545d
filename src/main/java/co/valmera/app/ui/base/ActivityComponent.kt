package co.valmera.app.ui.base

import android.content.Context
import co.valmera.app.ValmeraApplication
import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.data.network.env.BuildEnvironment
import co.valmera.app.ui.common.loginV2.OtpFragment
import co.valmera.mark.R
import shared.app.core.data.AppPreferences
// --- issue 11: batches ---
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.createclass.CreateClassPresenter
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
import co.valmera.app.ui.tutor.home.batches.AllBatchesPresenter
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import co.valmera.app.ui.tutor.updateclass.UpdateClassPresenter
import core.app.main.ui.batch.details.BatchDetailsPresenter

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
    fun inject(activity: AllBatchesActivity) {
        activity.presenter = AllBatchesPresenter(dataManager())
    }

    fun inject(activity: CreateClassActivity) {
        activity.presenter = CreateClassPresenter(dataManager())
    }

    fun inject(activity: UpdateClassActivity) {
        activity.presenter = UpdateClassPresenter(dataManager())
    }

    fun inject(activity: AddStudentFromContactsActivity) {
    }

    fun inject(activity: AddContactManuallyActivity) {
    }

    fun inject(activity: BatchDetailsActivity) {
        activity.presenter = BatchDetailsPresenter(dataManager()) { activity.isNetworkAvailable }
    }

    fun inject(activity: BatchTimingActivity) {
        activity.presenter = BatchDetailsPresenter(dataManager()) { activity.isNetworkAvailable }
    }

    // --- issue 12: tests ---

    // --- issue 13: live classes ---

    // --- issue 14: video ---

    // --- issue 15: notifications and recharge ---
}
