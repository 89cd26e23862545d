/*
 * Shows one test's results for a batch. The launching intent supplies the test, the batch, the
 * co-owner settings and an ongoing flag. The injected presenter fetches batch stats, and
 * onStatsLoaded then puts either a stats fragment or a marks-entry fragment into the frame layout.
 * Fragment callbacks for upload, submit, refresh and reload go to the presenter, which answers
 * through the TestView methods here. Menu edit and delete first pass premium and faculty checks:
 * edit opens UpdateTestActivity with request code 1016, and delete goes through a confirm dialog
 * built once in initScreen. The caller gets result 5022 with the updated test after a time change,
 * or 4544 after a deletion.
 */
package co.valmera.app.ui.tutor.testdetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.stats.StudentMarks;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment;
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment;
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity;
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment;
import co.valmera.mark.R;

import co.valmera.app.ui.base.ActivityComponent;
import app.core.main.ui.common.helpers.dialogs.ConfirmDialogFragment;
import app.core.main.ui.common.helpers.listeners.ConfirmDialogListener;
import co.valmera.common.ui.tests.performance.Presenter;
import co.valmera.common.ui.tests.performance.TestView;
import app.ui.date.DateUtils2;
import app.ui.date.AppConstants;
import shared.app.core.utils.AnalyticsTracker;
import app.ui.date.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.inject.Inject;

public class TestPerformanceActivity extends BaseActivity implements TestView, TestStatsFragment.OnStatsActionListener,
        EditTestMarksFragment.OnMarksEditListener {


    /**
     * Set by the activity component in initDependencies, which runs before any presenter call in
     * this class.
     */
    @Inject
    public Presenter<TestView> presenter;

    /**
     * Null until onStatsLoaded stores the presenter's result; each later fetch replaces it.
     */
    public BatchStats batchStats;
    public BatchBaseModel batchModel;
    public BatchCoownerSettings batchCoownerSettings;
    public TestBaseModel testModel;
    public boolean isOngoing;
    /**
     * Holds only the most recent fragment transaction; each show method overwrites it.
     */
    public FragmentTransaction transaction;

    /**
     * Built once in setupDeleteDialog and shown again on every delete tap.
     */
    public ConfirmDialogFragment confirmDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_batch);
        // All four extras are required. If any is missing, the screen toasts and returns before
        // injection, so the presenter is never attached and no stats are fetched.
        if (getIntent() == null || getIntent().getParcelableExtra("param_test") == null || getIntent().getParcelableExtra("param_batch_details") == null || getIntent().getParcelableExtra("param_coowner_settings") == null || !getIntent().hasExtra("param_is_ongoing")) {
            showToast(R.string.error_showing_stats_exclamation_try_again);
            finish();
            return;
        }
        testModel = getIntent().getParcelableExtra("param_test");
        batchModel = getIntent().getParcelableExtra("param_batch_details");
        batchCoownerSettings = getIntent().getParcelableExtra("param_coowner_settings");
        isOngoing = getIntent().getBooleanExtra("param_is_ongoing", true);

        // Injection must come first because initScreen calls the presenter.
        initDependencies();
        initScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the whole screen rather than popping fragments from the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.option_edit) {
            // When checkPremiumAccess returns false, it has already shown its own prompt, so
            // nothing more happens here. For practice tests, the event logged depends on whether
            // the stats mark the test as editable (YES) or not.
            if (checkPremiumAccess()) {
                if (testModel.getTestType() == AppConstants.TestType.Practice.getValue()) {
                    if (batchStats.getIsEditable() == AppConstants.YesNo.YES.getValue())
                        logTrackingEvent("DPP edit click", testModel);
                    else
                        logTrackingEvent("After DPP edit click", testModel);
                }
                openUpdateTest();
            }
            return true;
        } else if (item.getItemId() == R.id.option_delete) {
            // Premium is checked before faculty access, so a blocked premium check never reaches
            // the faculty error.
            if (checkPremiumAccess()) {
                if (hasFacultyAccess()) {
                    if (testModel.getTestType() == AppConstants.TestType.Offline.getValue()) {
                        logTrackingEvent("Offline test delete click", testModel);
                        AppConstants.trackEvent(this, "Offline test delete");
                    }
                    if (testModel.getTestType() == AppConstants.TestType.Practice.getValue())
                        logTrackingEvent("DPP delete click", testModel);
                    // Deletion itself waits for the dialog's onConfirm.
                    confirmDialog.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
                } else {
                    showError(R.string.faculty_access_error);
                }
            }
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Reads batchStats, so it relies on stats having been loaded. It copies the current student
     * selection into testModel before that model goes into the intent.
     */
    public final void openUpdateTest() {
        if (hasFacultyAccess()) {
            if (testModel.getTestType() == AppConstants.TestType.Offline.getValue())
                logTrackingEvent("Offline test edit click", testModel);
            copyStatsToModel(batchStats, testModel);
            Intent i = new Intent(this, UpdateTestActivity.class);
            i.putExtra("param_batch_details", batchModel);
            i.putExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", batchStats.getIsEditable());
            i.putExtra("param_test", testModel);
            i.putExtra("param_students_in_test", batchStats.getTotalStudents());
            i.putIntegerArrayListExtra("param_selected_student_ids", batchStats.getSelectedStudentsIds());
            i.putIntegerArrayListExtra("param_unselected_student_ids", batchStats.getUnselectedStudentsIds());
            // The practice-test extras (question count, positive and negative marks, ids and
            // attachment URLs) are added only when the stats carry test details with marks.
            if (batchStats.getTestDetails() != null && batchStats.getTestDetails().getMarks() != null) {
                i.putExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", batchStats.getTestDetails().getNumberOfQuestions());
                i.putExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", batchStats.getTestDetails().getMarks().getPositive());
                i.putExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", batchStats.getTestDetails().getMarks().getNegative());
                i.putExtra(UpdateTestActivity.paramBatchId, batchStats.getTestDetails().getBatchId());
                i.putExtra(UpdateTestActivity.paramTestId, batchStats.getTestDetails().getTestId());
                if (batchStats.getTestDetails().getPracticeTestUrls() != null)
                    i.putExtra(UpdateTestActivity.paramAttachmentUrls, batchStats.getTestDetails().getPracticeTestUrls());
            }
            // Request code 1016 is matched in onActivityResult.
            startActivityForResult(i, 1016);
        } else {
            showError(R.string.faculty_access_error);
        }
    }

    /**
     * Along with the next two callbacks, this only records analytics and changes no screen state.
     */
    @Override
    public void onDeleteTest() {
        AnalyticsTracker.getInstance().track(this);
        AppConstants.logEvent("Test Delete");
    }

    @Override
    public void onEditOfflineMarks() {
        AnalyticsTracker.getInstance().track(this);
        AppConstants.logEvent("Edit Offline Test Marks");
    }

    @Override
    public void onUploadOfflineMarks() {
        AnalyticsTracker.getInstance().track(this);
        AppConstants.logEvent("Upload Offline Test Marks");
    }

    /**
     * The presenter calls this after a successful delete. The screen dismisses the dialog, toasts,
     * and returns 4544 to the caller.
     */
    @Override
    public void onTestDeleted() {
        if (testModel.getTestType() == AppConstants.TestType.Offline.getValue()) {
            logTrackingEvent("Offline test delete", testModel);
        }
        confirmDialog.dismiss();
        showToast(R.string.test_deletion_successful_exclamation);
        finishWithDeleted();
    }

    /**
     * A failed stats fetch closes the screen, because there is nothing to show.
     */
    @Override
    public void onStatsError() {
        showToast(R.string.error_fetching_stats_try_again);
        finish();
    }

    /**
     * Finishes instead of popping the fragment back stack, even though every shown fragment is
     * added to that stack.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1016 && resultCode == 5022) {
            // The returned time is written into testModel, which goes back to the caller with the
            // same 5022 code before the activity goes away.
            updateTestTime(data.getStringExtra("param_test_time"));
            setResult(5022, new Intent().putExtra("param_test", testModel));
            finish();
        }
    }

    @Override
    public void onStatsLoaded(BatchStats stats) {
        this.batchStats = stats;
        // Online and practice tests always show stats; other tests open marks entry until someone has appeared
        if (testModel.getTestType() == AppConstants.TestType.Online.getValue() || testModel.getTestType() == AppConstants.TestType.Practice.getValue()) {
            // For example, a practice test with 0 appeared students gets a stats fragment with
            // isOnline false. An offline test with 0 appeared goes to marks entry, and with 3
            // appeared it shows stats with isOnline false.
            if (batchStats.getAppearedStudents() > 0) {
                showStatsFragment(batchStats, true);
            } else {
                showStatsFragment(null, false);
            }
        } else {
            if (batchStats.getAppearedStudents() > 0) {
                showStatsFragment(batchStats, false);
            } else {
                showEditMarksFragment(batchStats);
            }
        }
    }

    @Override
    public void onTestRefresh() {
        // The fresh result comes back through onStatsLoaded, which may swap the visible fragment.
        presenter.fetchBatchStats(testModel.getBatchTestId());
    }

    @Override
    public BatchStats getBatchStats() {
        return this.batchStats;
    }

    @Override
    public void onShowEditMarks() {
        showEditMarksFragment(batchStats);
    }

    /**
     * After a successful upload, the stats are fetched again. Once students have appeared, an
     * offline test moves from marks entry to the stats view.
     */
    @Override
    public void onMarksUploaded(boolean fromSMS) {
        if (testModel.getTestType() == AppConstants.TestType.Offline.getValue()) {
            logTrackingEvent("Offline test marks upload", testModel);
        }
        // The fromSMS flag chooses which analytics event name goes to both the logger and the
        // tracker.
        if (fromSMS) {
            AppConstants.logEvent("Upload marks SMS");
            AppConstants.trackEvent(this, "Upload marks SMS");
        } else {
            AppConstants.logEvent("Upload marks NON SMS");
            AppConstants.trackEvent(this, "Upload marks NON SMS");
        }
        showToast(R.string.marks_uploaded_successfully_exclamation);
        presenter.fetchBatchStats(testModel.getBatchTestId());
    }

    @Override
    public void onMarksUploadRequested(int index, ArrayList<TestSections> testSections, int course_id) {
        if (testModel.getTestType() == AppConstants.TestType.Offline.getValue()) {
            logTrackingEvent("Offline test marks upload", testModel);
        }
        // The section index, sections and course id are passed through unchanged.
        presenter.uploadSectionMarks(index, testSections, course_id);
    }

    @Override
    public void onMarksSubmitted(int studentNumber, int totalStudent, ArrayList<StudentMarks> marksList, boolean result, HashSet<Integer> deletedIds) {
        if (testModel.getTestType() == AppConstants.TestType.Offline.getValue()) {
            logTrackingEvent("Offline test edit upload marks", testModel);
        }
        // The presenter receives the progress counters (studentNumber of totalStudent), the marks,
        // the result flag and the ids removed from the list.
        presenter.updateStudentMarks(studentNumber, totalStudent, marksList, result, deletedIds);
    }

    /**
     * Changes the given model in place, so the caller's testModel carries the all-selected flag
     * and both id lists.
     */
    public final void copyStatsToModel(BatchStats batchStats, TestBaseModel testModel) {
        testModel.setIsAllSelected(batchStats.getIsAllSelected());
        testModel.setSelectedIds(batchStats.getSelectedStudentsIds());
        testModel.setUnselectedIds(batchStats.getUnselectedStudentsIds());
    }

    /**
     * Every call replaces the frame content and also pushes a back stack entry, so repeated
     * reloads stack up entries.
     */
    public final void showEditMarksFragment(BatchStats batchStats) {
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout, EditTestMarksFragment.newInstance(testModel, batchStats), EditTestMarksFragment.TAG)
                .addToBackStack(EditTestMarksFragment.TAG);
        transaction.commit();
    }

    /**
     * The fragment gets null as its first argument. The current stats stay available through
     * getBatchStats.
     */
    public final void showStatsFragment(BatchStats batchStats, boolean isOnline) {
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout, TestStatsFragment.newInstance(null, testModel, isOnline), TestStatsFragment.TAG)
                .addToBackStack(TestStatsFragment.TAG);
        transaction.commit();
    }

    /**
     * Both buttons dismiss the dialog themselves. Practice tests also log a confirm or cancel
     * event before that.
     */
    public final void setupDeleteDialog() {
        confirmDialog = ConfirmDialogFragment.newInstance(getString(R.string.cancel), getString(R.string.delete_test),
                getString(R.string.are_you_sure_you_want_to_delete_this_test), null);

        confirmDialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                if (testModel.getTestType() == AppConstants.TestType.Practice.getValue())
                    logEventForModel(TestPerformanceActivity.this, "DPP delete confirm", testModel);
                // The batch test id and batch code identify the test. Success comes back through
                // onTestDeleted.
                presenter.deleteTest(testModel.getBatchTestId(), testModel.getBatchCode());
                confirmDialog.dismiss();
            }

            @Override
            public void onCancel() {
                if (testModel.getTestType() == AppConstants.TestType.Practice.getValue())
                    logEventForModel(TestPerformanceActivity.this, "DPP delete cancel", testModel);

                confirmDialog.dismiss();
            }
        });
    }

    public final void initDependencies() {
        getActivityComponent().inject(this);
        setUnBinder(ButterKnife.bind(this));
        // Attaching makes this activity the target of the presenter's TestView callbacks.
        presenter.onAttach(this);
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // The title comes from a resource, and the up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setTitle(R.string.test_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The toolbar and dialog are set up before the fetch, so the menu and delete flow exist by the
     * time stats arrive.
     */
    public final void initScreen() {
        setupToolbar();
        setupDeleteDialog();
        presenter.fetchBatchStats(testModel.getBatchTestId());
        // The return value is ignored here. A non-premium owner sees the upgrade sheet on opening,
        // but the stats are still fetched.
        checkPremiumAccess();
    }


    /**
     * Code 4544 tells the caller that the test no longer exists; the intent carries no extras.
     */
    public final void finishWithDeleted() {
        setResult(4544, new Intent());
        finish();
    }

    /**
     * Converts the time string between the two resource-defined date formats. An offline test
     * stores the result as its start time; every other type stores it as its end time.
     */
    public final void updateTestTime(String time) {
        String startTime = DateUtils2.formatDate(time,
                getString(R.string.valmera_date_format),
                getString(R.string.date_format_Z_gmt));
        if (testModel.getTestType() == AppConstants.TestType.Offline.getValue()) {
            testModel.setStartTime(startTime);
        } else {
            testModel.setEndTime(startTime);
        }
    }

    /**
     * Each event carries the action name, the batch id and the test name.
     */
    public final void logTrackingEvent(String key, TestBaseModel testModel) {
        try {
            HashMap<String, Object> eventProperties = new HashMap<>();
            eventProperties.put("ACTION", key);
            eventProperties.put("batchId", testModel.getBatchId());
            eventProperties.put("testName", testModel.getTestName());
            AnalyticsTracker.INSTANCE.trackEvent(eventProperties, TestPerformanceActivity.this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public boolean hasFacultyAccess() {
        // Access is granted to the batch owner, or to any user when the co-owner settings give
        // test permission YES.
        return presenter.isLoggedInUser(batchModel.getOwnerId()) || batchCoownerSettings.getTestPermission() == AppConstants.YesNo.YES.getValue();
    }

    @Override
    public boolean checkPremiumAccess() {
        // This blocks only when the presenter enables the premium check and the owner's premium
        // status is NO. Otherwise it returns true and shows nothing.
        if (presenter.isPremiumCheckEnabled() && batchModel.getOwnerPremiumStatus() == (AppConstants.YesNo.NO.getValue())) {
            // The owner gets the upgrade sheet; anyone else gets a message asking for a
            // repurchase. Both cases return false.
            if (presenter.isLoggedInUser(batchModel.getOwnerId())) {
                UpgradeProTutorFragment
                        upgradeProTutorFragment = new UpgradeProTutorFragment();
                upgradeProTutorFragment.show(getSupportFragmentManager(), UpgradeProTutorFragment.TAG);
            } else {
                showMessage(R.string.premium_expired_purchase_again);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onStatsReload() {
        // Same fetch as a refresh. The result goes through onStatsLoaded again.
        presenter.fetchBatchStats(testModel.getBatchTestId());
    }

    @Override
    public Object getBaseViewModel() {
        // No view model is exposed; the activity holds its state in the fields above.
        return null;
    }

    /**
     * Takes the activity explicitly so that the dialog listener's anonymous class can log through
     * it.
     */
    public static void logEventForModel(TestPerformanceActivity context, String key, TestBaseModel testModel) {
        context.logTrackingEvent(key, testModel);
    }

    /**
     * Like getDeleteDialog below, this reads the field straight from the given activity, which may
     * be null before onCreate sets it.
     */
    public static TestBaseModel getTestModel(TestPerformanceActivity context) {
        return context.testModel;
    }

    public static ConfirmDialogFragment getDeleteDialog(TestPerformanceActivity context) {
        return context.confirmDialog;
    }

}
