/*
 * Lets a tutor edit an existing test. onCreate reads the test, the batch, the student selections,
 * the marking values and the attachments from the launching intent, and loadTestDetails turns the
 * stored times into calendars before showing a test-type fragment. onTestSelected then moves to a
 * timings fragment for online and offline tests, or to a question-paper fragment for practice
 * tests. Those fragments report values through the setter callbacks into this activity's shared
 * fields. submitTestSchedule, or the attachment upload path for practice tests, writes those
 * fields into the test and hands it to the presenter, and finishWithResult closes the screen with
 * result code 5022.
 */
package co.valmera.app.ui.tutor.testdetails.testupdate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment;
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment;
import co.valmera.mark.R;

import shared.app.core.utils.AnalyticsTracker;
import app.ui.date.AppConstants;
import app.ui.date.DateUtils2;
import app.ui.date.ErrorLogger;

import co.valmera.app.ui.base.ActivityComponent;
import app.core.main.ui.common.upload.AttachmentUploadTask;
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog;
import app.shared.core.ui.tutor.createtest.practice.PracticeTestQuestionPaperFragment;
import core.app.common.ui.tutor.details.update.TestUpdatePresenter;
import core.app.common.ui.tutor.details.update.TestUpdateView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.inject.Inject;

public class UpdateTestActivity extends BaseActivity implements TestUpdateView,
		TestTimingsFragment.TestTimingsListener,
		TestTypeFragment.TestTypeListener,
		PracticeTestQuestionPaperFragment.QuestionPaperListener {

	/**
	 * Intent extra keys: paramAttachmentUrls fills attachments in onCreate, and paramTestId and
	 * paramBatchId fill testId and batchTestId.
	 */
	public static String paramTestId = "PARAM_PRACTICE_TEST_ID";
	public static String paramBatchId = "PARAM_PRACTICE_TEST_BATCH_ID";
	public static String paramAttachmentUrls = "PARAM_PRACTICE_TEST_ATTACHMENT_URLS";
	public BatchBaseModel batchDetails;
	public TestBaseModel test;
	public FragmentTransaction fragmentTransaction;
	/**
	 * startTime, endTime and resultTime are only parsed and submitted for online tests of the
	 * CLP_CMS type.
	 */
	public Calendar startTime;
	public Calendar endTime;
	public Calendar resultTime;
	public long numberOfAttempts;
	public int studentsInTest;
	/**
	 * For the other timed tests, offlineStartTime carries the chosen day (setTestDate) and
	 * offlineEndTime the chosen time of day (setTestTime); submitTestSchedule merges the two.
	 */
	public Calendar offlineStartTime;
	public Calendar offlineEndTime;
	/**
	 * Replaced in onCreate by the intent value. onTestSelected compares it with ChatOption.NO to
	 * decide whether the question paper can still be edited.
	 */
	public int isPracticeTestEditable = AppConstants.ChatOption.YES.getValue();
	public ArrayList<Attachment> attachments;
	/**
	 * correctMarks and incorrectMarks start as -1 when their float extras are absent;
	 * unattemptedMarks changes only through setPartialMarks and otherwise stays 0.0.
	 */
	public double correctMarks;
	public double incorrectMarks;
	public double unattemptedMarks;
	public int totalQuestions;
	/**
	 * Both default to 0 when absent and go as the last two arguments of every updatePracticeTest
	 * call.
	 */
	public int batchTestId;
	public int testId;

	@Inject
	public TestUpdatePresenter<TestUpdateView> presenter;


	@Override
	public void setResultSms(boolean resultSms) {
		// The model stores the flag as 1 or 0 rather than as a boolean.
		if (resultSms) {
			test.setResultSMS(1);
		} else {
			test.setResultSMS(0);
		}
	}

	@Override
	public void setAttachments(ArrayList<Attachment> attachments) {
		this.attachments = attachments;
	}

	@Override
	public void setPartialMarks(double partialMarks) {
		this.unattemptedMarks = partialMarks;
	}

	@Override
	public void submitTestSchedule() {
		String endTimeString = null;
		String startTimeString = null;
		// Only CLP_CMS online tests send both a start and an end string. Every other case sends a
		// single merged value, and startTimeString stays null.
		if (test.getTestType() == AppConstants.TestType.Online.getValue() && test.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue()) {
			test.setStartTime(DateUtils2.formatDate(startTime.getTime(), getString(R.string.valmera_date_format)));
			test.setEndTime(DateUtils2.formatDate(endTime.getTime(), getString(R.string.valmera_date_format)));
			// A result time is kept only when result checking is on and a result calendar exists;
			// otherwise it is cleared to null.
			if (test.getResultCheck() == AppConstants.ChatOption.YES.getValue() && resultTime != null) {
				test.setResultTime(DateUtils2.formatDate(resultTime.getTime(), getString(R.string.valmera_date_format)));
			} else {
				test.setResultTime(null);
			}
			endTimeString = test.getEndTime();
			// The attempt limit picked through setAttemptLimit reaches the test only on this
			// branch.
			test.setNumberOfAttempts(numberOfAttempts);
			startTimeString = test.getStartTime();
		} else {
			// Merge the picked time of day into the picked date
			offlineStartTime.set(Calendar.HOUR_OF_DAY, offlineEndTime.get(Calendar.HOUR_OF_DAY));
			offlineStartTime.set(Calendar.MINUTE, offlineEndTime.get(Calendar.MINUTE));
			// Example: if the date calendar holds some day and the time calendar holds 14:30, the
			// formatted value is that day at 14:30, with the seconds taken from the date calendar.
			// The string is called endTimeString even when it becomes an offline test's start
			// time.
			endTimeString = DateUtils2.formatDate(offlineStartTime.getTime(), getString(R.string.valmera_date_format));
			if (test.getTestType() == AppConstants.TestType.Online.getValue()) {
				test.setEndTime(endTimeString);
			} else {
				test.setStartTime(endTimeString);
			}
		}
		presenter.updateTest(test, endTimeString, startTimeString);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_batch);
		ArrayList<Integer> selectedIds = getIntent().getIntegerArrayListExtra("param_selected_student_ids");
		ArrayList<Integer> unselectedIds = getIntent().getIntegerArrayListExtra("param_unselected_student_ids");
		studentsInTest = getIntent().getIntExtra("param_students_in_test", -1);

		// Leaves at once, with a toast, when the batch, the test or either id list is missing.
		// Nothing else in the screen is set up in that case.
		if (getIntent() == null || getIntent().getParcelableExtra("param_batch_details") == null
				|| getIntent().getParcelableExtra("param_test") == null || selectedIds == null || unselectedIds == null) {
			showToast(R.string.error_updating_test_try_again);
			finish();
			return;
		}
		batchDetails = getIntent().getParcelableExtra("param_batch_details");
		test = getIntent().getParcelableExtra("param_test");
		// The selections are stored on the test before any fragment receives it, so every later
		// update carries them.
		test.setUnselectedIds(unselectedIds);
		test.setSelectedIds(selectedIds);
		numberOfAttempts = test.getNumberOfAttempts();
		isPracticeTestEditable = getIntent().getIntExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", 1);
		attachments = getIntent().getParcelableArrayListExtra(paramAttachmentUrls);
		// Float extras are widened to double; -1 marks a missing value.
		correctMarks = getIntent().getFloatExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", -1);
		incorrectMarks = getIntent().getFloatExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", -1);
		totalQuestions = getIntent().getIntExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", 0);
		batchTestId = getIntent().getIntExtra(paramBatchId, 0);
		testId = getIntent().getIntExtra(paramTestId, 0);
		// Injection has to come first: loadTestDetails installs the first fragment, and its
		// callbacks reach the presenter through onTestSelected.
		injectDependencies();
		loadTestDetails();
	}

	@Override
	public void setTotalQuestions(int totalQuestions) {
		this.totalQuestions = totalQuestions;
	}

	@Override
	public void setCorrectMarks(double correctMarks) {
		this.correctMarks = correctMarks;
	}

	@Override
	public void setTestTime(Calendar timeCalendar) {
		// The time picker's value lands here, and only its hour and minute are read in
		// submitTestSchedule.
		this.offlineEndTime = timeCalendar;
	}

	@Override
	public void setTestDate(Calendar dateCalendar) {
		this.offlineStartTime = dateCalendar;
	}

	@Override
	public void setResultTime(Calendar resultCalendar) {
		this.resultTime = resultCalendar;
	}

	@Override
	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	@Override
	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	@Override
	public void setNegativeMarks(double negativeMarks) {
		this.incorrectMarks = negativeMarks;
	}

	@Override
	public void setSendSms(boolean send) {
		test.setSendSMS(send);
	}

	@Override
	public void setResultCheck(int resultCheck) {
		test.setResultCheck(resultCheck);
	}

	@Override
	public void setAttemptLimit(long attemptsNum) {
		this.numberOfAttempts = attemptsNum;
	}

	@Override
	public void onTestSelected(TestBaseModel testBaseModel) {
		// The fragment's model replaces the current test, so later saves use its values.
		test = testBaseModel;
		if (testBaseModel.getTestType() == AppConstants.TestType.Practice.getValue()) {
			// A practice test that can no longer be edited skips the question paper step and is
			// saved at once with null attachments.
			if (isPracticeTestEditable == AppConstants.ChatOption.NO.getValue()) {
				presenter.updatePracticeTest(null, testBaseModel, correctMarks, incorrectMarks, unattemptedMarks, totalQuestions, testBaseModel.getBatchTestId(), testId, batchTestId);
			} else {
				showQuestionPaperFragment();
				setupToolbar(getString(R.string.upload_que_paper));
			}
		} else {
			setupToolbar(getString(R.string.edit_test_timings));
			showTimingsFragment();
		}
	}

	public final void showQuestionPaperFragment() {
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The tag is how onActivityResult and countFailedUploads find this fragment again.
		fragmentTransaction.replace(R.id.frame_layout,
				PracticeTestQuestionPaperFragment.newInstance(batchDetails, test, true, isPracticeTestEditable, attachments,
						correctMarks, incorrectMarks, totalQuestions),
				"PracticeTestQuestionPaperFragment").addToBackStack("PracticeTestQuestionPaperFragment");
		fragmentTransaction.commit();
	}

	public final void showTimingsFragment() {
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The current calendars are passed in so the fragment opens with the existing timings.
		fragmentTransaction.replace(R.id.frame_layout, TestTimingsFragment.newInstance(batchDetails, test, offlineStartTime,
				offlineEndTime, startTime, endTime, resultTime, true), TestTimingsFragment.TAG).addToBackStack(TestTimingsFragment.TAG);
		fragmentTransaction.commit();
	}

	@Override
	public void finishWithResult(String testTime) {
		// Only offline tests send an analytics event when they are saved.
		if (test.getTestType() == AppConstants.TestType.Offline.getValue()) {
			trackTestEvent("Offline test edit save", test);
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra("param_test_time", testTime);
		// 5022 is also the code onActivityResult returns when the CMS flow ends on the test
		// listing.
		setResult(5022, returnIntent);
		finish();
	}

	@Override
	public Object getBaseViewModel() {
		return null;
	}

	@Override
	public void onBackPressed() {
		// Finishes the whole screen rather than popping the fragment back stack.
		finish();
	}

	@Override
	public void trackScreen() {
		AnalyticsTracker.getInstance().track(this);
		AppConstants.logEvent("Test Update");
	}

	public final void injectDependencies() {
		// Order matters: views are bound, then injection sets presenter, and only then can the
		// presenter be attached.
		setUnBinder(ButterKnife.bind(this));
		getActivityComponent().inject(this);
		presenter.onAttach(this);
	}

	public final void setupToolbar(String title) {
		// Called again at each step to change the title, so the toolbar is looked up and installed
		// every time.
		Toolbar toolBar = findViewById(R.id.toolbar);
		toolBar.setNavigationIcon(R.drawable.ic_arrow_back);
		setSupportActionBar(toolBar);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public final void loadTestDetails() {
		setupToolbar(getString(R.string.edit_test));
		if (test.getTestType() == AppConstants.TestType.Online.getValue()) {
			if (test.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue()) {
				// Stored times are read with the GMT pattern but written back in
				// submitTestSchedule with valmera_date_format.
				startTime = DateUtils2.toCalendar(test.getStartTime(), getString(R.string.date_format_Z_gmt));
				endTime = DateUtils2.toCalendar(test.getEndTime(), getString(R.string.date_format_Z_gmt));
				resultTime = DateUtils2.toCalendar(test.getResultTime(), getString(R.string.date_format_Z_gmt));
			} else {
				// These online tests keep a single time, their end time, which is edited through
				// the date and time pair.
				offlineStartTime = DateUtils2.toCalendar(test.getEndTime(), getString(R.string.date_format_Z_gmt));
				// Both fields point at the same Calendar until the timings fragment reports a
				// separate date or time.
				offlineEndTime = offlineStartTime;
			}
		} else if (test.getTestType() == AppConstants.TestType.Offline.getValue()) {
			// Practice tests match neither branch and leave every calendar null.
			offlineStartTime = DateUtils2.toCalendar(test.getStartTime(), getString(R.string.date_format_Z_gmt));
			offlineEndTime = offlineStartTime;
		}
		showTestTypeFragment();
	}

	public final void showTestTypeFragment() {
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Unlike the later steps, this first fragment is not added to the back stack.
		// studentsInTest is -1 when the extra was absent.
		fragmentTransaction.replace(R.id.frame_layout, TestTypeFragment.newInstance(test,
				null, batchDetails, true, studentsInTest), TestTypeFragment.TAG);
		fragmentTransaction.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each result is also passed to the question-paper fragment whenever it is attached,
		// before the CMS check below.
		PracticeTestQuestionPaperFragment fragment = (PracticeTestQuestionPaperFragment)
				getSupportFragmentManager().findFragmentByTag("PracticeTestQuestionPaperFragment");
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
		// Request code 101 matches openCmsWebview. Reaching the test listing state ends this screen
		// with the same 5022 code as a normal save, and the test's (unchanged) end time.
		if (requestCode == 101 && data != null) {
			String state = data.getStringExtra("PARAM_TEST_STATE");
			if (state.equals(AppConstants.ScreenName.TEST_LISTING_SCREEN.getValue())) {
				// The stored end time is converted from the GMT pattern to the app's date format
				// for the caller.
				setResult(5022, new Intent().putExtra("param_test_time", DateUtils2.formatDate(test.getEndTime(), getString(R.string.date_format_Z_gmt), getString(R.string.valmera_date_format))));
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow closes the screen without saving.
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * These view callbacks have no role on this screen and do nothing.
	 */
	@Override
	public void setBatches(ArrayList<BatchBaseModel> batches) {

	}

	@Override
	public void setSelectedBatch(BatchBaseModel batch) {

	}

	@Override
	public void onStudentCountLoaded(int students) {

	}

	@Override
	public void onUploadClicked() {
		ArrayList<Attachment> oldFiles = new ArrayList<>();
		// Only attachments that have no remote url yet are collected for upload.
		ArrayList<String> attachmentPaths = getAttachmentPaths();
		// With nothing to upload, the practice test is saved right away with the current
		// attachment list.
		if (attachmentPaths.size() > 0) {
			if (areFilesValid(attachmentPaths)) {
				// Kept so the callback can tell a total failure from a partial one: with 3 files,
				// 3 failures show the all-failed message, and 1 failure shows the count-based
				// message.
				final int totalFiles = attachmentPaths.size();
				new AttachmentUploadTask(this, attachmentPaths, presenter.getDataManager(), new AttachmentUploadTask.UploadCallback() {
					@Override
					public void onUploadComplete(ArrayList<Attachment> attachments) {
						final int numFailedUploads = countFailedUploadsFor(UpdateTestActivity.this, attachments);
						if (numFailedUploads > 0) {
							if (numFailedUploads == totalFiles) {
								showUploadFailure(UpdateTestActivity.this, numFailedUploads, true);
							} else {
								showUploadFailure(UpdateTestActivity.this, numFailedUploads, false);
							}
						} else {
							// On success this saves the activity's own attachment list, which
							// countFailedUploads has just updated through the fragment (it holds
							// the same list); the callback's list has only the new files.
							saveAttachmentsOf(UpdateTestActivity.this, getAttachmentsOf(UpdateTestActivity.this));
						}
					}

					@Override
					public void onCancelled() {
						showToast(R.string.attachment_upload_cancelled);
					}
				}).show();

			} else {
				showToast(R.string.file_should_be_1kb_40mb);
			}
		} else {
			presenter.updatePracticeTest(attachments, test, correctMarks, incorrectMarks, unattemptedMarks, totalQuestions, test.getBatchTestId(), testId, batchTestId);

		}

	}

	/**
	 * Paths whose file no longer exists are not checked, and the first file that fails the size
	 * check stops the loop.
	 */
	public final Boolean areFilesValid(ArrayList<String> attachmentPaths) {
		for (String filePath : attachmentPaths) {
			File file = new File(filePath);

			if (file.exists()) {
				if (!ErrorLogger.isFileSizeValid(file)) {
					return false;
				}
			}
		}
		return true;
	}

	public final void trackTestEvent(String event, TestBaseModel test) {
		// Any analytics error is logged and swallowed, so finishWithResult still finishes.
		try {
			HashMap<String, Object> properties = new HashMap<>();
			properties.put("ACTION", event);
			properties.put("batchId", test.getBatchId());
			properties.put("testName", test.getTestName());
			AnalyticsTracker.INSTANCE.trackEvent(properties, this);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}


	public final ArrayList<String> getAttachmentPaths() {

		ArrayList<String> attachmentPaths = new ArrayList<>();
		// A null attachment list gives an empty result, which onUploadClicked treats as nothing to
		// upload.
		if (attachments != null) {
			attachmentPaths.addAll(getLocalPathsToUpload(attachments));
		}
		return attachmentPaths;
	}

	public final ArrayList<String> getLocalPathsToUpload(ArrayList<Attachment> attachments) {
		ArrayList<String> attachmentPaths = new ArrayList<>();
		for (Attachment attachment : attachments) {
			// An attachment counts as pending when its url is blank after trimming, and its local
			// path is taken for upload.
			if (TextUtils.isEmpty(attachment.getUrl().trim())) {
				attachmentPaths.add(attachment.getLocalPath());
			}
		}
		return attachmentPaths;
	}


	@Override
	public void openCmsWebview(String url, int redirectionType, int categoryId) {
		Intent intent = new Intent(this, CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", url);
		// Request code 101 is the one onActivityResult checks for the CMS outcome.
		startActivityForResult(intent, 101);
	}

	public final void showUploadErrorDialog(int numFailedUploads, boolean fullFailure) {
		// In the partial case the number is put in front of the message text, for example 2
		// followed by the failed-files string.
		String errorMessage = fullFailure ?
				getString(R.string.selected_files_failed_to_upload) :
				numFailedUploads + getString(R.string.x_files_failed_to_upload);
		// Try again starts uploadPendingAttachments; the dismiss button does nothing more.
		ConfirmDialog dialog = new ConfirmDialog(this, 3,
				R.drawable.ic_error, getString(R.string.failed_to_upload),
				errorMessage,
				getString(R.string.try_again_caps), new ConfirmDialog.ConfirmationDialogListener() {
			@Override
			public void onPositiveClick(int requestCode) {
				retryPendingUploads(UpdateTestActivity.this);
			}

			@Override
			public void onNegativeClick(int requestCode) {

			}
		}, true, getString(R.string.dismiss), true);
		dialog.show();
	}

	// Static accessors used by the upload and dialog callbacks
	public static int countFailedUploadsFor(UpdateTestActivity ac, ArrayList<Attachment> attachments) {
		return ac.countFailedUploads(attachments);
	}

	public static void showUploadFailure(UpdateTestActivity ac, int numFailedUploads, boolean fullFailure) {
		ac.showUploadErrorDialog(numFailedUploads, fullFailure);
	}

	/**
	 * Every returned attachment, failed or not, is passed to the question-paper fragment; only
	 * those marked UPLOAD_FAILED are counted.
	 */
	public final int countFailedUploads(ArrayList<Attachment> attachments) {
		int numFailedUploads = 0;
		for (Attachment attachment : attachments) {
			if (attachment.getIsUploaded() == AppConstants.UploadStatus.UPLOAD_FAILED.getValue()) {
				numFailedUploads++;
			}
			PracticeTestQuestionPaperFragment fragment = (PracticeTestQuestionPaperFragment)
					getSupportFragmentManager().findFragmentByTag("PracticeTestQuestionPaperFragment");

			fragment.updateAttachment(attachment);
		}
		return numFailedUploads;
	}

	public static ArrayList<Attachment> getAttachmentsOf(UpdateTestActivity ac) {
		return ac.attachments;
	}

	public static void saveAttachmentsOf(UpdateTestActivity ac, ArrayList<Attachment> attachments) {
		ac.saveTestWithAttachments(attachments);
	}

	public static void retryPendingUploads(UpdateTestActivity ac) {
		ac.uploadPendingAttachments();
	}

	/**
	 * The retry path picks up again whatever still lacks a url. Any failure here is shown as
	 * partial, even when every file failed.
	 */
	public final void uploadPendingAttachments() {
		ArrayList<String> newAttachments = getAttachmentPaths();
		getAttachmentPaths();
		if (newAttachments.size() > 0) {
			new AttachmentUploadTask(this, newAttachments, presenter.getDataManager(), new AttachmentUploadTask.UploadCallback() {
				@Override
				public void onCancelled() {
					showToast(R.string.attachment_upload_cancelled);
				}

				@Override
				public void onUploadComplete(ArrayList<Attachment> attachments) {
					int numFailedUploads = countFailedUploadsFor(UpdateTestActivity.this, attachments);
					if (numFailedUploads > 0) {
						showUploadFailure(UpdateTestActivity.this, numFailedUploads, false);
					} else {
						saveAttachmentsOf(UpdateTestActivity.this, getAttachmentsOf(UpdateTestActivity.this));
					}
				}
			}).show();
		} else {
			// When nothing is left pending, the test is saved straight away with the current list.
			saveTestWithAttachments(attachments);
		}
	}

	public final void saveTestWithAttachments(ArrayList<Attachment> attachments) {
		// Takes the batch test id from the current test model, plus the testId and batchTestId
		// read in onCreate, as the other practice-test saves do.
		presenter.updatePracticeTest(attachments, test, correctMarks, incorrectMarks, unattemptedMarks, totalQuestions, test.getBatchTestId(),testId,batchTestId);
	}
}
