/*
 * Hosts the attendance screen for one student in one batch. It reads the batch id, code and
 * creation date and the student from the launching intent. Only when the id, code and student are
 * all present does it build the toolbar and place the attendance fragment; otherwise it shows an
 * error and closes. It then acts as the fragment's listener, returning the creation date and
 * passing refresh requests back to the fragment.
 */
package co.valmera.app.ui.tutor.studentDetails.studentattendance;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment;
import co.valmera.mark.R;

import co.valmera.app.ui.base.ActivityComponent;

public class StudentAttendanceActivity extends BaseActivity implements StudentAttendanceFragment.AttendanceListener {

    public StudentAttendanceFragment attendanceFragment;
    public String batchCode;
    public String batchCreatedDate;
    public int batchId;
    public StudentBaseModel student;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_batch);
        // A batch id of -1 means the extra is absent. The creation date is not checked, so
        // getBatchCreatedDate can return null.
        if (getIntent() != null && getIntent().getIntExtra("PARAM_BATCH_ID", -1) != -1
                && getIntent().getStringExtra("PARAM_BATCH_CODE") != null
                && getIntent().getParcelableExtra("PARAM_STUDENT") != null) {

            batchCode = getIntent().getStringExtra("PARAM_BATCH_CODE");
            batchCreatedDate = getIntent().getStringExtra("PARAM_BATCH_CREATED_DATE");
            batchId = getIntent().getIntExtra("PARAM_BATCH_ID", -1);
            student = getIntent().getParcelableExtra("PARAM_STUDENT");

            setupScreen();
        } else {
            showMessage(getString(R.string.error_showing_attendance_try_again));
            finish();
        }
    }

    @Override
    public ActivityComponent getBaseViewModel() {
        return null;
    }

    public final void setupScreen() {
        setupToolbar();
        addAttendanceFragment();
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Student attendance");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void addAttendanceFragment() {
        attendanceFragment = StudentAttendanceFragment.newInstance(batchCode, batchId, student);
        // The listener is attached before the transaction is committed, so the fragment already
        // has it when it is added.
        attendanceFragment.setAttendanceListener(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment is pushed onto the back stack, but back presses finish the whole activity
        // rather than popping it.
        transaction.replace(R.id.frame_layout, attendanceFragment, StudentAttendanceFragment.TAG)
                .addToBackStack(StudentAttendanceFragment.TAG);
        transaction.commit();
    }

    @Override
    public String getBatchCreatedDate() {
        return batchCreatedDate;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen the same way as the back key.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refreshAttendance() {
        // The fragment asks for a refresh through this listener, and the request is sent straight
        // back to that fragment's reloadAttendance.
        attendanceFragment.reloadAttendance();
    }

}
