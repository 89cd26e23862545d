/*
 * Runs the multi-step flow in which a tutor assigns a test to a batch: test type first, then
 * subject, chapter, topics and timings for online tests, timings only for offline tests, or a
 * question-paper upload for practice tests. Fragments report each choice back through the listener
 * interfaces, and the presenter reports data back through the CreateTestView setters; both kinds
 * of callback write into this activity's fields. The next fragment is built from those fields. The
 * currentScreen tag records which step is showing and drives back navigation, the step label in
 * the menu and the upload path. onCreate needs a batch extra and must inject the presenter before
 * initTest runs. A saved test is handed back to the caller as the activity result.
 */
package co.valmera.app.ui.tutor.createtest

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import butterknife.ButterKnife
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import co.valmera.app.ui.tutor.createtest.selectchapter.SelectChapterFragment
import co.valmera.app.ui.tutor.createtest.selecttopic.SelectTopicFragment
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment
import co.valmera.mark.R
import shared.app.core.utils.AnalyticsTracker
import co.valmera.app.ui.base.ActivityComponent
import app.core.main.ui.common.upload.AttachmentUploadTask
import app.shared.core.ui.common.utils.ViewUtils
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog
import app.shared.core.ui.tutor.createtest.CreateTestPresenter
import app.shared.core.ui.tutor.createtest.CreateTestView
import app.shared.core.ui.tutor.createtest.practice.PracticeTestQuestionPaperFragment
import app.ui.date.AppConstants
import app.ui.date.DateUtils2
import app.ui.date.ErrorLogger
import app.shared.core.utils.FirebaseAnalyticsProvider
import java.io.File
import java.util.Calendar
import javax.inject.Inject

class CreateTestActivity : BaseActivity(), CreateTestView, TestTypeFragment.TestTypeListener,
    SelectChapterFragment.SelectChapterListener, SelectTopicFragment.SelectTopicListener,
    TestTimingsFragment.TestTimingsListener, PracticeTestQuestionPaperFragment.QuestionPaperListener {

    /**
     * Batch passed in through the intent extra; it seeds the test's batch and subject fields, and
     * it is reused for timings, the practice paper, batch-detail reloads and analytics.
     */
    private var batch: BatchBaseModel? = null
    /**
     * The test being built. Fragment callbacks such as onTestSelected, onChapterChanged and
     * onOnlineTestSelected replace it with the model they return, so fields set earlier survive
     * only if the fragment carried them over.
     */
    private var test: TestBaseModel? = null
    /**
     * Starts at one and is copied onto the test only in the CLP_CMS online branch of
     * submitTestSchedule.
     */
    private var numberOfAttempts:Long = 1
    /**
     * Tag of the fragment last shown by one of the show methods, or the literal practice-paper
     * tag; it is set right after commit is scheduled, not when the fragment actually attaches.
     */
    private var currentScreen: String? = null
    private var batches: ArrayList<BatchBaseModel>? = null
    private var selectedBatch: BatchBaseModel? = null
    private var nameIds: ArrayList<NameId>? = null
    /**
     * Kept as a single list instance that setSelectedSubjects clears and refills; its size chooses
     * between the one-subject and multi-subject paths in navigation and in the step labels.
     */
    private val selectedSubjects = ArrayList<NameId>()
    /**
     * Kept between visits so a reopened chapter screen can show the earlier choice; it is cleared
     * whenever the subject id changes.
     */
    private var selectedChapter: Selectable? = null
    private var selectedSubject: Selectable? = null
    private var topics: ArrayList<Topic>? = null
    private var selectedTopics: ArrayList<Topic>? = null
    private var selectedTopic: Selectable? = null
    private var searchQuery: String? = null
    private var testDate: Calendar? = null
    private var testTime: Calendar? = null
    private var startTime: Calendar? = null
    private var endTime: Calendar? = null
    private var resultTime: Calendar? = null
    private var isBatchOwner = false
    private var attachments: ArrayList<Attachment>? = null
    private var totalMarks: Double? = null
    /**
     * Zero means no negative marking; submitTestWithAttachments passes a literal 0.0 in that case.
     */
    private var negativeMarks = 0.0
    private var passingMarks: Double? = null
    private var duration: Int? = null
    private var isCmsTest = false
    /**
     * These two values are recorded by openCmsWebview, and together with isCmsTest they make
     * submitTestWithAttachments call submitCmsTest instead of submitTest.
     */
    private var cmsFirstValue: Int? = null
    private var cmsSecondValue: Int? = null
    @Inject
    lateinit var presenter: CreateTestPresenter<CreateTestView>
    /**
     * Holds only the most recent transaction; each show method overwrites it before committing.
     */
    private var fragmentTransaction: FragmentTransaction? = null
    /**
     * The single back-stack listener currently registered for the subject picker, kept so it can
     * be removed before a new one is added.
     */
    private var subjectBackStackListener: FragmentManager.OnBackStackChangedListener? = null

    var toolbar: Toolbar? = null

    /**
     * No view model is used; state lives in this activity's fields and in the presenter.
     */
    override fun getBaseViewModel(): Any? {
        return null
    }

    /**
     * Called from onCreate after injection, because it reads presenter.userId and
     * presenter.tutorName. The toolbar must be looked up before setToolbarTitle, which installs it
     * as the action bar. Batch-dependent fields are copied only when a batch exists, and the first
     * screen shown is always the test-type picker.
     */
    fun initTest() {
        toolbar = findViewById(R.id.toolbar)
        test = TestBaseModel()
        test?.setUserId(presenter.userId)
        test?.setTutorName(presenter.tutorName)
        test?.setBatchCode(batch?.batchCode)
        test?.setBatchName(batch?.name)
        test?.setSubjectName(batch?.subjectName)
        batch?.let {
            test?.setSubjectId(it.subjectId)
            test?.setBatchId(it.batchId)
            setSelectedBatch(it)
        }
        setToolbarTitle(getString(R.string.assign_test))
        showTestTypeFragment()
        // The batch code may be null here if no batch was given; it is passed through unchanged.
        presenter.loadSubjects(batch?.batchCode)
        batch?.let {
            presenter.loadBatchDetails(it.batchId, it.courseId)
        }
    }

    override fun setAttachments(attachments: ArrayList<Attachment>) {
        this.attachments = attachments
    }

    override fun setTopics(topics: ArrayList<Topic>?) {
        this.topics = topics
    }

    override fun setAttemptLimit(attempts: Long) {
        numberOfAttempts = attempts
    }

    /**
     * The flag is stored on the test as 1 or 0 rather than as a Boolean.
     */
    override fun setResultSms(sendResultSms: Boolean) {
        if (sendResultSms) {
            test?.setResultSMS(1)
        } else test?.setResultSMS(0)
    }

    override fun setPassingMarks(passingPercent: Double) {
        passingMarks = passingPercent
    }


    /**
     * The CLP_CMS online branch formats the separate start, end and result Calendars and returns
     * early. Every other test type is saved from the merged test date instead.
     */
    override fun submitTestSchedule() {
        if (test != null && test!!.getTestType() == AppConstants.TestType.Online.value && test!!.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.value) {
            test?.startTime = DateUtils2.formatDate(startTime?.time, getString(R.string.valmera_date_format))
            test?.endTime = DateUtils2.formatDate(endTime?.time, getString(R.string.valmera_date_format))
            // A result time is stored only when result checking is YES and a time was picked; in
            // every other case it is cleared to null, so a stale value cannot be saved.
            if (test?.resultCheck == AppConstants.ChatOption.YES.value && resultTime != null)
                test?.resultTime = DateUtils2.formatDate(resultTime?.time, getString(R.string.valmera_date_format))
            else test?.resultTime = null
            test?.numberOfAttempts = numberOfAttempts
            presenter.saveTest(test)
            return
        }

        // The test date takes its hour and minute from the picked time
        if (this.testDate != null && this.testTime != null) {
            // The Calendar passed to setTestDate is changed in place, and its seconds and
            // milliseconds are kept. For example, a date picked at midnight and a time of 14:30
            // give that same date at 14:30.
            this.testDate!!.set(Calendar.HOUR_OF_DAY, this.testTime!!.get(Calendar.HOUR_OF_DAY))
            this.testDate!!.set(Calendar.MINUTE, this.testTime!!.get(Calendar.MINUTE))
        }

        val date = DateUtils2.formatDate(this.testDate?.time, getString(R.string.valmera_date_format))
        // The single formatted date becomes the deadline (endTime) for online tests and the
        // startTime for offline and practice tests.
        if (this.test?.getTestType() == AppConstants.TestType.Online.value) {
            this.test?.endTime = date
        } else {
            this.test?.startTime = date
        }

        this.presenter.saveTest(this.test)
    }

    /**
     * The online or offline event is logged only when a Firebase analytics instance is available.
     * The SMS or non-SMS event is both logged and tracked whatever the analytics result.
     */
    override fun logTestCreated(model: TestBaseModel) {
        val tracker1 = FirebaseAnalyticsProvider.getInstance()
        val mFireBaseAnalytics1 = tracker1.getAnalytics(this)
        if (mFireBaseAnalytics1 != null) {
            if(model.getTestType() == AppConstants.TestType.Online.value)
                AppConstants.logEvent("Online Test Create")
            else AppConstants.logEvent("Offline Test Create")
        }

        if(model.sendSMS) {
            AppConstants.logEvent("Test create SMS")
            AppConstants.trackEvent(this, "Test create SMS")
        }
        else {
            AppConstants.logEvent("Test create NON SMS")
            AppConstants.trackEvent(this, "Test create NON SMS")
        }
    }

    override fun setTotalMarks(marks: Double) {
        totalMarks = marks
    }

    override fun setStartTime(calendar: Calendar) {
        startTime = calendar
    }

    override fun setSelectedChapter(chapter: Selectable?) {
        selectedChapter = chapter
    }

    override fun setSelectedTopic(topic: Selectable?) {
        selectedTopic = topic
    }

    /**
     * Chooses the next step from the returned test type: offline goes to timings and practice goes
     * to the paper upload. Any other type depends on how many subjects the batch has: exactly one
     * subject is picked automatically, several open the subject picker, and none opens a
     * missing-info prompt.
     */
    override fun onTestSelected(testBaseModel: TestBaseModel) {
        test = testBaseModel
        if (test!!.getTestType() == AppConstants.TestType.Offline.value) {
            setToolbarTitle(getString(R.string.select_test_time))
            showTimingsFragment()
        } else if (test!!.getTestType() == AppConstants.TestType.Practice.value) {
            setToolbarTitle(getString(R.string.upload_que_paper))
            showPracticePaperFragment()
        } else if (selectedSubjects.size > 0) {
                if (selectedSubjects.size == 1) {
                    selectedSubject = selectedSubjects[0]
                    if (selectedSubject != null) {
                        // The comparison runs before the subject id is overwritten. Changing
                        // subject drops the remembered chapter and the chapter list, so chapters
                        // from the old subject are not shown.
                        val isSameSubject = test?.getSubjectId() == selectedSubject!!.itemId.toInt()
                        test?.setSubjectId(selectedSubject!!.itemId.toInt())
                        test?.setSubjectName(selectedSubject!!.itemName)
                        if (!isSameSubject) {
                            setSelectedChapter(null)
                            setNameIds(null)
                        }
                    }
                    setToolbarTitle(getString(R.string.select_chapter))
                    showChapterFragment()
                } else {
                    setToolbarTitle(getString(R.string.select_subject))
                    showSubjectFragment()
                }
            } else {
                // With no subjects on the batch, only a batch owner gets the dialog that opens the
                // batch-details editor with request code 9432; anyone else sees a faculty access
                // message.
                var titleDialog: String = getString(R.string.missing_info)
                var messageDialog: String = getString(R.string.we_require_details_regarding_what_subjects)
                var positiveButton: String = getString(R.string.add_batch_details)
                val listener: ConfirmDialog.ConfirmationDialogListener = object : ConfirmDialog.ConfirmationDialogListener {
                    override fun onPositiveClick(from: Int) {
                        val intent = Intent(this@CreateTestActivity, UpdateBatchActivity::class.java)
                        intent.putExtra("param_batch_details", batch)
                        intent.putExtra("OPEN_FROM_SETTINGS", false)
                        this@CreateTestActivity.startActivityForResult(intent, 9432)
                    }

                    override fun onNegativeClick(from: Int) {}
                }

                var negativeButton = getString(R.string.cancel)
                val dialog: Dialog = ConfirmDialog(this, 4, R.drawable.ic_delete_dialog, titleDialog, messageDialog, positiveButton, listener, true, negativeButton, true)
                if (isBatchOwner) {
                    dialog.show()
                } else showMessage(R.string.faculty_access_error)
            }
    }

    override fun setSearchQuery(query: String?) {
        this.searchQuery = query
    }

    /**
     * A successful save from the presenter goes straight to the same exit path used by the CMS
     * return flow.
     */
    override fun onTestCreated(testBaseModel: TestBaseModel, shareabilityData: AppSharingData?) {
        finishWithTest(testBaseModel, shareabilityData)
    }

    override fun setEndTime(calendar: Calendar) {
        endTime = calendar
    }

    override fun setSendSms(sendSms: Boolean) {
        test?.setSendSMS(sendSms)
    }

    override fun setResultCheck(resultCheck: Int) {
        test?.setResultCheck(resultCheck)
    }

    /**
     * Collects local file paths only for attachments that have no uploaded URL yet, and returns an
     * empty list when there are no attachments.
     */
    private val attachmentPaths: ArrayList<String>
        get() {
            val paths = ArrayList<String>()
            if (attachments != null) {
                paths.addAll(getLocalPaths(attachments!!))
            }
            return paths
        }

    /**
     * Files that do not exist on disk are skipped. Only existing files are size-checked, and the
     * first invalid one makes the whole set fail.
     */
    private fun allFilesValid(paths: ArrayList<String>): Boolean {
        for (path in paths) {
            val file = File(path)
            if (file.exists() && !ErrorLogger.isFileSizeValid(file)) {
                return false
            }
        }
        return true
    }

    override fun setSelectedTopics(topics: ArrayList<Topic>?) {
        selectedTopics = topics
    }

    /**
     * Failures inside the analytics call are caught and logged, so tracking can never interrupt
     * navigation or finishing.
     */
    private fun trackEvent(message: String, batch: BatchBaseModel? = null) {
        try {
            val properties = HashMap<String, Any>()
            properties["ACTION"] = message
            if (batch != null) {
                properties["batchId"] = batch.batchId
            }
            AnalyticsTracker.trackEvent(properties, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Offers a retry through retryUpload. The message says all files failed when allFailed is
     * true, and otherwise puts the failed count in front of the x_files text, for example "2 "
     * followed by that string.
     */
    private fun showUploadResult(failed: Int, allFailed: Boolean) {
        var Message = "";
        val title = getString(R.string.failed_to_upload)
        val positiveButton = getString(R.string.try_again_caps)
        val listener: ConfirmDialog.ConfirmationDialogListener = object : ConfirmDialog.ConfirmationDialogListener {
            override fun onPositiveClick(from: Int) {
                retryUpload()
            }

            override fun onNegativeClick(from: Int) {
            }
        }
        val negativeButton = getString(R.string.dismiss)

        if (allFailed) {
            Message = getString(R.string.selected_files_failed_to_upload)
        } else Message = failed.toString() + " " + getString(R.string.x_files_failed_to_upload)

        val dialog: Dialog = ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            title,
            Message,
            positiveButton,
            listener,
            true,
            negativeButton,
            true
        )
        dialog.show()

    }

    /**
     * If the returned chapter has a different name or id, or no chapter name was set before, the
     * topic list, chosen topics, chosen topic and search text are cleared so the topic screen
     * starts empty. The returned model then replaces the test.
     */
    override fun onChapterChanged(chapter: TestBaseModel) {
        if (test?.getChapterName() == null || test?.getChapterName() != chapter.chapterName || test?.getChapterId() != chapter.chapterId) {
            setSelectedTopics(null)
            setTopics(null)
            setSelectedTopic(null)
            setSearchQuery(null)
        }
        test = chapter
        setToolbarTitle(getString(R.string.select_topic))
        showTopicFragment()
    }

    /**
     * Counts attachments whose isUploaded value is 2, and that count is what the callers treat as
     * failures. While counting, it pushes each attachment's state into the practice-paper
     * fragment, but only if that fragment is visible.
     */
    private fun countUploadedAttachments(attachments: ArrayList<Attachment>): Int {
        var failedCount = 0
        for (attachment in attachments) {
            if (attachment.isUploaded == 2) {
                failedCount++
            }
            val fragment = supportFragmentManager.findFragmentByTag("PracticeTestQuestionPaperFragment")
            if (fragment is PracticeTestQuestionPaperFragment && fragment.isVisible) {
                fragment.updateAttachment(attachment)
            }
        }
        return failedCount
    }

    /**
     * The online analytics label is used only when the presenter also allows online tests;
     * otherwise the offline label is sent. The test and sharing data go back to the caller with
     * RESULT_OK before the activity finishes.
     */
    private fun finishWithTest(testBaseModel: TestBaseModel, shareabilityData: AppSharingData?) {
        if (testBaseModel.getTestType() == AppConstants.TestType.Online.value && presenter.isOnlineTestAllowed) {
            trackEvent("Online test create", batch)
        }
        else {
            trackEvent("Offline test create", batch)
        }
        showMessage(getString(R.string.test_assigned_successfully))
        val intent = Intent()
        intent.putExtra("param_test", testBaseModel)
        intent.putExtra("PARAM_SHAREABILITY_DATA", shareabilityData)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun setDuration(duration: Int) {
        this.duration = duration
    }

    override fun setBatches(batches: ArrayList<BatchBaseModel>) {
        this.batches = batches
    }

    /**
     * A blank or whitespace-only URL marks an attachment that has not been uploaded, so its local
     * path is returned for uploading.
     */
    private fun getLocalPaths(attachments: ArrayList<Attachment>): ArrayList<String> {
        val localPaths = ArrayList<String>()
        for (attachment in attachments) {
            if (attachment.url.trim().isEmpty()) {
                localPaths.add(attachment.localPath)
            }
        }
        return localPaths
    }

    override fun setNameIds(list: ArrayList<NameId>?) {
        nameIds = list
    }

    /**
     * Goes back by showing a new instance of the earlier step's fragment rather than popping the
     * back stack. The toolbar title and currentScreen are reset to match. When currentScreen
     * matches no known tag, nothing happens.
     */
    private fun handleBack() {
        if (currentScreen == TestTypeFragment.TAG) {
            finish()
        } else if (currentScreen == SelectSingleItemFragment.TAG || currentScreen == SelectChapterFragment.TAG && selectedSubjects.size <= 1) {
            showTestTypeFragment()
            currentScreen = TestTypeFragment.TAG
            setToolbarTitle(getString(R.string.assign_test))
        } else if (currentScreen == SelectChapterFragment.TAG && selectedSubjects.size > 1) {
            setToolbarTitle(getString(R.string.select_subject))
            currentScreen = SelectSingleItemFragment.TAG
            showSubjectFragment()
        } else if (currentScreen == SelectTopicFragment.TAG) {
            showChapterFragment()
            currentScreen = SelectChapterFragment.TAG
            setToolbarTitle(getString(R.string.select_chapter))
        } else if (currentScreen == TestTimingsFragment.TAG) {
            // Offline tests reach timings straight from the type screen, so they go back there;
            // online tests go back to the topic screen.
            if (test?.getTestType() == AppConstants.TestType.Offline.value) {
                showTestTypeFragment()
                currentScreen = TestTypeFragment.TAG
                setToolbarTitle(getString(R.string.assign_test))
            }
            else {
                showTopicFragment()
                currentScreen = SelectTopicFragment.TAG
                setToolbarTitle(getString(R.string.select_topic))
            }
        } else if (currentScreen == "PracticeTestQuestionPaperFragment") {
            showTestTypeFragment()
            currentScreen = TestTypeFragment.TAG
            setToolbarTitle(getString(R.string.assign_test))
        }
    }

    override fun setTestType(type: Int) {
        test?.setTestType(type)
        setToolbarTitle(getString(R.string.assign_test))
    }

    /**
     * isBatchOwner is only ever set to true, never reset. A match is either the current user
     * appearing among the owners, or any co-owner entry whose type equals the text_batch_caps
     * string, ignoring case.
     */
    override fun onBatchSettingsLoaded(batchSettings: BatchSettingsModel.BatchSettings) {
        for (user in batchSettings.owner) {
            if (presenter.userId == user.id) {
                isBatchOwner = true
            }
        }
        for (coOwner in batchSettings.batchCoownerSettings) {
            if (coOwner.type.equals(getString(R.string.text_batch_caps), ignoreCase = true)) {
                isBatchOwner = true
            }
        }
    }

    override fun setNegativeMarks(negativeMarks: Double) {
        this.negativeMarks = negativeMarks
    }

    /**
     * Nothing is submitted unless total marks, passing marks and duration have all been set. CMS
     * tests are sent through submitCmsTest, and are dropped if either CMS value is missing.
     */
    private fun submitTestWithAttachments(attachments: ArrayList<Attachment>) {
        if (negativeMarks == 0.0 && totalMarks != null && passingMarks != null && duration != null) {
            if(!isCmsTest) {
                presenter.submitTest(attachments, test, totalMarks!!, 0.0, passingMarks!!, duration!!)
            }
            else if(cmsFirstValue != null && cmsSecondValue != null) {
                presenter.submitCmsTest(
                    attachments,
                    test,
                    totalMarks!!,
                    0.0,
                    passingMarks!!,
                    duration!!,
                    cmsFirstValue!!,
                    cmsSecondValue!!
                )
            }
        } else if(totalMarks != null && passingMarks != null && duration != null) {
            if(!isCmsTest) {
                presenter.submitTest(attachments, test, totalMarks!!, negativeMarks, passingMarks!!, duration!!)
            }
            else if(cmsFirstValue != null && cmsSecondValue != null) {
                presenter.submitCmsTest(attachments, test, totalMarks!!, negativeMarks, passingMarks!!, duration!!, cmsFirstValue!!, cmsSecondValue!!)
            }
        }
    }

    /**
     * Submits only from the practice-paper screen and only with a non-empty list, so an empty
     * attachment list never produces a test.
     */
    private fun uploadPracticeAttachments(attachments: ArrayList<Attachment>) {
        if (currentScreen == "PracticeTestQuestionPaperFragment" && attachments.size > 0) {
            submitTestWithAttachments(attachments)
        }
    }

    /**
     * The practice-paper fragment gets every result first, since it may have started its own
     * pickers. The result is then checked for this activity's two request codes.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragment = supportFragmentManager.findFragmentByTag("PracticeTestQuestionPaperFragment")
        fragment?.onActivityResult(requestCode, resultCode, data)
        // Returning from the batch details screen
        if (requestCode == 9432 && resultCode == 12311) {
            if (data != null)
            {
                val batchBaseModel = data.getParcelableExtra<BatchBaseModel>("param_batch_details")
                if(batchBaseModel != null && ViewUtils.isNotEmpty(batchBaseModel.batchCode))
                {
                    val batchCode = batchBaseModel.batchCode
                    batch?.batchCode = batchBaseModel.batchCode
                    test?.batchCode = batchCode
                }
            }
            batch?.let {
                presenter.loadBatchDetails(it.batchId, it.courseId)
            }
        }

        // Returning from the CMS web view
        if(requestCode == 101 && data != null &&  data.getStringExtra("PARAM_TEST_STATE") == AppConstants.ScreenName.TEST_LISTING_SCREEN.value){
            test?.let { finishWithTest(it, null) }
        }

    }


    /**
     * The back press is tracked, then routed through the step logic instead of the default
     * behaviour, so it never pops fragments directly.
     */
    override fun onBackPressed() {
        trackEvent("Test back button click")
        handleBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_batch)
        // Without the batch extra the flow cannot start, so the activity shows an error and
        // finishes before injecting anything.
        if (intent != null && intent.getParcelableExtra<Parcelable>("param_batch_details") != null) {
            batch = intent.getParcelableExtra("param_batch_details")
            injectDependencies()
            initTest()
        } else {
            showError(R.string.error_creating_test)
            finish()
        }
    }

    /**
     * The step label depends on test type, subject count and current screen. Offline has two
     * steps, practice and single-subject online have four, and multi-subject online has five, for
     * example the chapter screen with three subjects shows step_3_5.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)
        val step = menu.findItem(R.id.option_1)
        if (test?.testType == AppConstants.TestType.Offline.value) {
            if (currentScreen == TestTypeFragment.TAG) {
                step.title = getString(R.string.step_1_2)
            } else {
                step.title = getString(R.string.step_2_2)
            }
        } else if (test?.testType == AppConstants.TestType.Practice.value) {
            if (currentScreen == TestTypeFragment.TAG) {
                step.title = getString(R.string.step_1_4)
            } else {
                step.title = getString(R.string.step_2_4)
            }
        } else if (selectedSubjects.size == 1) {
            if (currentScreen == TestTypeFragment.TAG) {
                step.title = getString(R.string.step_1_4)
            } else if (currentScreen == SelectChapterFragment.TAG) {
                step.title = getString(R.string.step_2_4)
            } else if (currentScreen == SelectTopicFragment.TAG) {
                step.title = getString(R.string.step_3_4)
            } else if (currentScreen == TestTimingsFragment.TAG) {
                step.title = getString(R.string.step_4_4)
            }
        } else {
            if (test?.testType == AppConstants.TestType.Online.value) {
                if (currentScreen == TestTypeFragment.TAG) {
                    step.title = getString(R.string.step_1_5)
                } else if (currentScreen == SelectSingleItemFragment.TAG) {
                    step.title = getString(R.string.step_2_5)
                } else if (currentScreen == SelectChapterFragment.TAG) {
                    step.title = getString(R.string.step_3_5)
                } else if (currentScreen == SelectTopicFragment.TAG) {
                    step.title = getString(R.string.step_4_5)
                } else if (currentScreen == TestTimingsFragment.TAG) {
                    step.title = getString(R.string.step_5_5)
                }
            } else if (test?.testType == AppConstants.TestType.Practice.value) {
                if (currentScreen == TestTypeFragment.TAG) {
                    step.title = getString(R.string.step_1_4)
                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            handleBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs each time the menu is invalidated, for example after setSelectedSubjects, so the label
     * follows the current state. It checks offline first, then a single subject, then the test
     * type.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val step = menu.findItem(R.id.option_1)
        if (test?.testType == AppConstants.TestType.Offline.value) {
            if (currentScreen == TestTypeFragment.TAG) {
                step.title = getString(R.string.step_1_2)
            } else {
                step.title = getString(R.string.step_2_2)
            }
        } else if (selectedSubjects.size == 1) {
            if (currentScreen == TestTypeFragment.TAG) {
                step.title = getString(R.string.step_1_4)
            } else if (currentScreen == SelectChapterFragment.TAG) {
                step.title = getString(R.string.step_2_4)
            } else if (currentScreen == SelectTopicFragment.TAG) {
                step.title = getString(R.string.step_3_4)
            } else if (currentScreen == TestTimingsFragment.TAG) {
                step.title = getString(R.string.step_4_4)
            }
        } else {
            if (test?.testType == AppConstants.TestType.Online.value) {
                if (currentScreen == TestTypeFragment.TAG) {
                    step.title = getString(R.string.step_1_5)
                } else if (currentScreen == SelectSingleItemFragment.TAG) {
                    step.title = getString(R.string.step_2_5)
                } else if (currentScreen == SelectChapterFragment.TAG) {
                    step.title = getString(R.string.step_3_5)
                } else if (currentScreen == SelectTopicFragment.TAG) {
                    step.title = getString(R.string.step_4_5)
                } else if (currentScreen == TestTimingsFragment.TAG) {
                    step.title = getString(R.string.step_5_5)
                }
            } else if (test?.testType == AppConstants.TestType.Practice.value) {
                if (currentScreen == TestTypeFragment.TAG) {
                    step.title = getString(R.string.step_1_4)
                } else if (currentScreen == SelectSingleItemFragment.TAG) {
                    step.title = getString(R.string.step_2_4)
                }
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun setTestTime(calendar: Calendar) {
        testTime = calendar
    }

    override fun setTestDate(calendar: Calendar) {
        testDate = calendar
    }

    /**
     * Retries only with the local paths gathered on the practice-paper screen and always reports a
     * partial failure. When there is nothing left to upload, it submits the existing attachments
     * as they are.
     */
    private fun retryUpload() {
        var paths = ArrayList<String>()
        if (currentScreen == "PracticeTestQuestionPaperFragment") {
            paths = attachmentPaths
        }
        if (paths.size > 0) {
            val task = AttachmentUploadTask(
                this,
                paths,
                presenter.dataManager,
                object : AttachmentUploadTask.UploadCallback {
                    // A clean upload submits the returned attachments, which can then carry their
                    // uploaded URLs; any failure shows the retry dialog again.
                    override fun onUploadComplete(attachments: ArrayList<Attachment>) {
                        val failed = countUploadedAttachments(attachments)
                        if (failed > 0) {
                            showUploadResult(failed, false)
                        } else {
                            uploadPracticeAttachments(attachments)
                        }
                    }

                    override fun onCancelled() {
                        showError(R.string.attachment_upload_cancelled)
                    }
                })
            task.show()
        } else {
            attachments?.let { uploadPracticeAttachments(it) }
        }

    }

    /**
     * A PRO_PROFS test asks only for a deadline; other online types ask for both start and end
     * times. Both go on to the timings screen.
     */
    override fun onOnlineTestSelected(test: TestBaseModel) {
        this.test = test
        if (test.getOnlineTestType() == AppConstants.OnlineTestType.PRO_PROFS.value) {
            setToolbarTitle(getString(R.string.select_deadline))
        } else setToolbarTitle(getString(R.string.select_start_end_time))
        showTimingsFragment()
    }

    /**
     * Passes the remembered chapter and chapter list, so a revisit shows the earlier choice unless
     * a subject change cleared them.
     */
    private fun showChapterFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        if (fragmentTransaction != null) {
            fragmentTransaction!!.replace(
                R.id.frame_layout,
                SelectChapterFragment.newInstance(test, nameIds, selectedChapter),
                SelectChapterFragment.TAG
            )?.addToBackStack(SelectChapterFragment.TAG)
        }
        if (fragmentTransaction != null) fragmentTransaction!!.commit()
        currentScreen = SelectChapterFragment.TAG
    }

    override fun setSelectedBatch(batchModel: BatchBaseModel) {
        selectedBatch = batchModel
    }

    override fun setResultTime(calendar: Calendar) {
        resultTime = calendar
    }

    /**
     * The done button hands the chosen item to onSubjectSelected.
     */
    private fun showSubjectFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val selectSingleItemFragment = SelectSingleItemFragment.newInstance(
            selectedSubjects,
            false,
            true
        )
        selectSingleItemFragment.setOnDoneClickListener { onSubjectSelected(selectSingleItemFragment) }
        // The previous back stack listener is replaced, so only the latest fragment instance is
        // restored.
        subjectBackStackListener?.let { supportFragmentManager.removeOnBackStackChangedListener(it) }
        // Back-stack changes restore the remembered subject into this particular instance, but
        // only while the subject picker is the current screen.
        val backStackListener = FragmentManager.OnBackStackChangedListener { restoreSubjectSelection(selectSingleItemFragment) }
        subjectBackStackListener = backStackListener
        supportFragmentManager.addOnBackStackChangedListener(backStackListener)
        if (fragmentTransaction != null) {
            fragmentTransaction!!.replace(
                R.id.frame_layout,
                selectSingleItemFragment,
                SelectSingleItemFragment.TAG
            )?.addToBackStack(SelectSingleItemFragment.TAG)
        }
        if (fragmentTransaction != null) fragmentTransaction!!.commit()
        currentScreen = SelectSingleItemFragment.TAG
    }

    /**
     * Shows an error and stays on the picker when nothing is chosen. Otherwise it applies the same
     * subject-change reset as the single-subject path in onTestSelected.
     */
    private fun onSubjectSelected(selectSingleItemFragment: SelectSingleItemFragment) {
        val selectedSubject: Selectable? = selectSingleItemFragment.getSelectedItem()
        if (selectedSubject != null) {
            this.selectedSubject = selectedSubject
            val isSameSubject = test?.getSubjectId() == selectedSubject.itemId.toInt()
            test?.setSubjectId(selectedSubject.itemId.toInt())
            test?.setSubjectName(selectedSubject.itemName)
            if (!isSameSubject) {
                setSelectedChapter(null)
                setNameIds(null)
            }
            setToolbarTitle(getString(R.string.select_chapter))
            showChapterFragment()
        } else {
            showError(R.string.please_select_subject)
        }
    }

    /**
     * The list is copied into the field so later changes to the caller's list cannot affect it.
     * The menu is invalidated because the step labels depend on the subject count.
     */
    override fun setSelectedSubjects(selectedSubjects: ArrayList<NameId>) {
        this.selectedSubjects.clear()
        this.selectedSubjects.addAll(selectedSubjects)
        invalidateOptionsMenu()
    }

    /**
     * Files are validated before uploading. The starting count is saved so the callback can tell a
     * total failure (failed equals size) from a partial one. When no local paths remain, the
     * existing attachments are submitted directly.
     */
    override fun onUploadClicked() {
        var paths = ArrayList<String>()
        if (currentScreen != null) {
            paths = attachmentPaths
        }
        if (paths.size > 0) {
            var validFile = allFilesValid(paths)
            if (validFile) {
                val size = paths.size
                val task = AttachmentUploadTask(
                    this,
                    paths,
                    presenter.dataManager,
                    object : AttachmentUploadTask.UploadCallback {
                        override fun onUploadComplete(attachments: ArrayList<Attachment>) {
                            val failed = countUploadedAttachments(attachments)
                            if (failed > 0) {
                                if (failed == size) showUploadResult(
                                    failed,
                                    true
                                ) else showUploadResult(failed, false)
                            } else {
                                uploadPracticeAttachments(attachments)
                            }
                        }

                        override fun onCancelled() {
                            showError(R.string.attachment_upload_cancelled)
                        }
                    })
                task.show()
            } else showError(R.string.file_should_be_1kb_40mb)
        } else {
            attachments?.let { uploadPracticeAttachments(it) }
        }
    }

    /**
     * Restores the earlier topic list, selections and search text, which onChapterChanged clears
     * when the chapter changes.
     */
    private fun showTopicFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        if (fragmentTransaction != null) {
            fragmentTransaction!!.replace(
                R.id.frame_layout,
                SelectTopicFragment.newInstance(
                    test,
                    topics,
                    selectedTopics,
                    selectedTopic,
                    searchQuery
                ),
                SelectTopicFragment.TAG
            )?.addToBackStack(SelectTopicFragment.TAG)
        }
        if (fragmentTransaction != null) fragmentTransaction!!.commit()
        currentScreen = SelectTopicFragment.TAG
    }

    /**
     * All picked Calendars are passed back in so the timings screen can show earlier choices; the
     * final argument is always false here.
     */
    private fun showTimingsFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        if (fragmentTransaction != null) {
            fragmentTransaction!!.replace(
                R.id.frame_layout,
                TestTimingsFragment.newInstance(
                    batch,
                    test,
                    testDate,
                    testTime,
                    startTime,
                    endTime,
                    resultTime,
                    false
                ),
                TestTimingsFragment.TAG
            )?.addToBackStack(TestTimingsFragment.TAG)
        }
        if (fragmentTransaction != null) fragmentTransaction!!.commit()
        currentScreen = TestTimingsFragment.TAG
    }

    /**
     * Records the CMS values for later submission, then opens the web view with request code 101,
     * which onActivityResult watches for the return.
     */
    override fun openCmsWebview(webViewUrl: String, redirectionType: Int, categoryId: Int) {
        isCmsTest = true
        cmsFirstValue = redirectionType
        cmsSecondValue = categoryId
        val intent = Intent(this, CMSWebviewActivity::class.java)
        intent.putExtra("PARAM_CMS_URL", webViewUrl)
        startActivityForResult(intent, 101)
    }

    private fun showTestTypeFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        if (fragmentTransaction != null) {
            fragmentTransaction!!.replace(
                R.id.frame_layout,
                TestTypeFragment.newInstance(test, batches, selectedBatch, false, -1),
                TestTypeFragment.TAG
            )?.addToBackStack(TestTypeFragment.TAG)
        }
        if (fragmentTransaction != null) fragmentTransaction!!.commit()
        currentScreen = TestTypeFragment.TAG
    }

    /**
     * Reinstalls the toolbar as the action bar on every call and re-enables the back arrow, so it
     * must run after initTest has found the toolbar.
     */
    fun setToolbarTitle(title: String?) {
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Uses a literal tag string; handleBack, retryUpload, upload submission and onActivityResult
     * all match on that same string.
     */
    fun showPracticePaperFragment() {
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout,
                PracticeTestQuestionPaperFragment.newInstance(batch),
                "PracticeTestQuestionPaperFragment")
                .addToBackStack("PracticeTestQuestionPaperFragment").commit()
        currentScreen = "PracticeTestQuestionPaperFragment"
    }

    private fun restoreSubjectSelection(selectSingleItemFragment: SelectSingleItemFragment) {
        if (currentScreen == SelectSingleItemFragment.TAG) {
            if (selectedSubject != null) selectSingleItemFragment.setSelectedItem(selectedSubject!!)
        }
    }

    /**
     * Views are bound first, then the component injects the presenter, then the presenter is
     * attached; initTest depends on all three.
     */
    private fun injectDependencies() {
        setUnBinder(ButterKnife.bind(this))
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    companion object
}
