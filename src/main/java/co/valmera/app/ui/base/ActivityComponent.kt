/*
 * Hands each screen its collaborators by hand. Every inject overload assigns the fields or
 * presenter of one screen type, and each call builds a fresh presenter from the AppPreferences
 * that dataManager reads from the application. Kotlin picks the overload from the argument's
 * static type, so a screen must pass itself as its own type to reach its overload. Several
 * overloads assign nothing. BaseActivity creates one component per activity on first use and hands
 * it out through getActivityComponent.
 */
package co.valmera.app.ui.base

import android.content.Context
import co.valmera.app.ValmeraApplication
import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.ui.common.loginV2.OtpFragment
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerPresenter
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity
import co.valmera.app.ui.tutor.grow.videos.GrowVideosActivity
import co.valmera.mark.R
import shared.app.core.data.AppPreferences
// --- batches ---
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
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

    /**
     * Works for any Context, activity or not, because it goes to the application context. The cast
     * fails with a ClassCastException when the application class is not ValmeraApplication.
     */
    private val application = context.applicationContext as ValmeraApplication

    /**
     * Read again on each call, so every presenter below gets whatever appPreferences the
     * application holds at injection time.
     */
    fun dataManager(): AppPreferences = application.appPreferences

    /**
     * Builds a new factory on each call, from the application and the data manager.
     */
    fun viewModelFactory() = ViewModelFactory(application, dataManager())

    fun appName(): String = application.getString(R.string.app_name)

    /**
     * The version name of the installed package, or an empty text when the package has none.
     */
    fun appVersion(): String =
        application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: ""

    // --- the start ---
    fun inject(activity: ValmeraBuildInfo) {
        // Assigns the application's own buildEnvironment reference, so the build-info screen and
        // the application work on the same object.
        activity.environment = application.buildEnvironment
    }

    /**
     * OtpFragment receives nothing from this overload.
     */
    fun inject(fragment: OtpFragment) {
    }

    // --- hub: shared screens ---

    // --- home screens ---
    /** The home screens have no injected fields: their view model comes from the factory. */
    fun inject(activity: BaseHomeActivity) {
    }

    // --- course store ---
    fun inject(activity: co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity) {
        // Each call builds a new presenter on the data manager, so two screens never share one
        // presenter instance.
        activity.presenter = core.app.main.ui.common.courses.batchdetail.OnlineBatchDetailPresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.common.videostore.batchdetail.ContentActivity) {
        // This screen's presenter field takes a GoLiveViewModel, which gets its own new
        // CompositeDisposable and ConnectivityHelper rather than ones shared with other screens.
        activity.presenter = app.main.core.ui.live.GoLiveViewModel(dataManager(),
            io.reactivex.disposables.CompositeDisposable(), app.main.core.utils.rx.ConnectivityHelper())
    }

    fun inject(activity: co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity) {
        activity.presenter = app.shared.core.ui.common.store.listing.CoursePresenter(dataManager())
        // Assigns the AnalyticsTracker singleton itself, the same instance on every injection,
        // rather than a new tracker.
        activity.uxCamSingleton = shared.app.core.utils.AnalyticsTracker
    }

    fun inject(activity: co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity) {
        activity.presenter = app.core.main.ui.common.bundle.BundlePresenter(dataManager())
    }

    // --- course editing ---
    fun inject(activity: co.valmera.app.ui.common.videostore.editCourse.EditCourseActivity) {
        // Results reach the activity only after it calls onAttach on this presenter, because the
        // presenter drops them while its view is null. onDetach disposes any requests still
        // running.
        activity.presenter = co.valmera.app.presentation.screens.videostore.editcourse.EditCoursePresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity) {
        activity.presenter = shared.app.core.ui.common.videostore.editcourse.subcategory.MultiItemSelectPresenter(dataManager())
    }

    // --- coupons ---
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType) {
        activity.presenter = app.core.main.ui.tutor.coupon.discounttype.CouponDiscountTypePresenter(dataManager())
        // A new DatePickerFragment per injection, so each coupon screen owns its own date picker.
        activity.datePickerDialogFragment = app.core.main.ui.common.dialogs.datetime.DatePickerFragment()
    }

    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon) {
        activity.presenter = co.valmera.app.ui.tutor.couponManagement.createCoupon.MvpPresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails) {
        activity.presenter = core.app.base.ui.tutor.coupon.courses.CouponCourseDetailsPresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection) {
        activity.presenter = co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelectionPresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails) {
        activity.presenter = app.common.core.ui.tutor.coupons.details.CouponPresenter(dataManager())
    }

    // --- chats and profiles ---
    fun inject(activity: co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity) {
        activity.presenter = co.valmera.app.ui.common.chatV2.createGroup.CreateGroupPresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity) {
        activity.presenter = co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientPresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.common.edituserprofile.EditUserProfile) {
        // Both profile screens use ProfilePresenter, but each injection builds its own instance.
        activity.presenter = co.valmera.app.ui.shared.profile.ProfilePresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.common.userprofile.UserProfileActivity) {
        activity.presenter = co.valmera.app.ui.shared.profile.ProfilePresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity) {
        activity.presenter = co.valmera.app.ui.common.userprofile.paymentsfragment.MvpPresenter(dataManager())
    }

    // --- study material ---
    fun inject(fragment: co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment) {
        fragment.presenter = app.core.main.ui.common.resources.material.StudyMaterialPresenter(dataManager())
    }

    fun inject(fragment: co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment) {
        fragment.presenter = shared.app.core.ui.tutor.batch.resources.ResourcePresenter(dataManager())
    }

    /**
     * AddResourceActivity, like the two add-student screens further down, receives nothing from
     * this component.
     */
    fun inject(activity: co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity) {
    }

    // --- homework ---
    fun inject(activity: co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity) {
        activity.presenter = shared.app.core.ui.screens.homework.detail.MvpPresenter(dataManager())
        // The data manager is handed over a second time as the screen's upload helper, alongside
        // the presenter built on it.
        activity.uploadHelper = dataManager()
    }

    fun inject(activity: co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity) {
        // The screen gets the data manager directly as well as inside its presenter.
        activity.dataManager = dataManager()
        activity.presenter = main.core.app.ui.tutor.batch.homework.student.StudentHwPresenter(dataManager())
    }

    // --- batches ---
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

    fun inject(activity: StudentBatchDetailsActivity) {
        // The lambda reads isNetworkAvailable each time the presenter calls it, so it reports
        // connectivity at that moment rather than at injection. It also keeps a reference to the
        // activity for as long as the presenter lives.
        activity.presenter = BatchDetailsPresenter(dataManager()) { activity.isNetworkAvailable }
    }

    fun inject(activity: BatchDetailsActivity) {
        // This uses the same presenter class as the student screen, with its own instance and its
        // own connectivity lambda.
        activity.presenter = BatchDetailsPresenter(dataManager()) { activity.isNetworkAvailable }
    }

    fun inject(activity: BatchTimingActivity) {
        // The timings screen reuses BatchDetailsPresenter too, wired exactly as the two
        // batch-details screens are.
        activity.presenter = BatchDetailsPresenter(dataManager()) { activity.isNetworkAvailable }
    }

    // --- tests ---
    fun inject(activity: co.valmera.app.ui.tutor.createtest.CreateTestActivity) {
        activity.presenter = app.shared.core.ui.tutor.createtest.CreateTestPresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity) {
        activity.presenter = co.valmera.common.ui.tests.performance.Presenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity) {
        activity.presenter = core.app.common.ui.tutor.details.update.TestUpdatePresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.student.testdetails.StudentTestPerformanceActivity) {
        activity.presenter = app.core.common.ui.student.tests.performance.MvpPresenter(dataManager())
        activity.dataManager = dataManager()
    }

    fun inject(activity: co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity) {
        activity.presenter = co.valmera.app.ui.common.videostore.teststats.Presenter(dataManager())
    }

    // --- live classes ---
    fun inject(activity: co.valmera.app.ui.live.GoLiveActivity) {
        // This overload assigns no presenter. The screen receives the data manager, a new
        // CompositeDisposable and a ConnectivityHelper as its scheduler provider, the same three
        // parts that ContentActivity's GoLiveViewModel is built from.
        activity.dataManager = dataManager()
        activity.compositeDisposable = io.reactivex.disposables.CompositeDisposable()
        activity.schedulerProvider = app.main.core.utils.rx.ConnectivityHelper()
    }

    // --- video ---
    fun inject(activity: OnlineExoPlayerActivity) {
        // Injected through a setter. The presenter gets the application object, not the activity.
        activity.setPresenter(OnlineExoPlayerPresenter(dataManager(), application))
    }

    /**
     * The two grow-video screens receive nothing here.
     */
    fun inject(activity: GrowVideosActivity) {
    }

    fun inject(activity: GrowVideoPlayActivity) {
    }

    // --- notifications and recharge ---
    fun inject(activity: co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity) {
        activity.presenter = shared.app.core.ui.common.notifications.create.NotificationsPresenter(dataManager())
    }

    fun inject(activity: co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity) {
        activity.presenter = co.valmera.app.ui.tutor.smsrecharge.SmsRechargePresenter(dataManager())
    }
}
