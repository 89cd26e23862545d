/*
 * Sets a test's schedule in one of two layouts, chosen by whether the test is an online test of
 * the CLP_CMS online type. Each time shown is a Calendar taken from the arguments or made by
 * orDefault. It is handed to the host at once and then changed in place by the date and time
 * pickers, so no setter runs again after a pick. Check boxes report to the host as they change,
 * while the attempt limit is read and reported only on save, just before submitTestSchedule. The
 * host activity must implement TestTimingsListener.
 */
package co.valmera.app.ui.tutor.createtest.testtimings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import app.core.main.ui.common.dialogs.datetime.DatePickerFragment;
import app.core.main.ui.common.dialogs.datetime.TimePickerFragment;
import app.ui.date.AppConstants;
import app.ui.date.DateUtils2;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.mark.R;
import kotlin.Unit;
import shared.app.core.ui.base.BaseFragment;

/**
 * The times of a test. A test-builder test has a start, an end, an optional result time and a number of
 * attempts; any other test one date and time (an online test's deadline, an offline test's start). The
 * times start at the given ones, or tomorrow at ten. Save hands the test to the screen.
 */
public class TestTimingsFragment extends BaseFragment {

    public static final String TAG = "TestTimingsFragment";

    /** The screen the timings step reports to. */
    public interface TestTimingsListener {
        void setTestDate(Calendar calendar);

        void setTestTime(Calendar calendar);

        void setStartTime(Calendar calendar);

        void setEndTime(Calendar calendar);

        void setResultTime(Calendar calendar);

        /**
         * Receives -1 when the attempts field is left empty.
         */
        void setAttemptLimit(long attempts);

        void setSendSms(boolean sendSms);

        void setResultSms(boolean sendResultSms);

        /** Whether results come out at the result time (ChatOption value). */
        void setResultCheck(int resultCheck);

        void submitTestSchedule();
    }

    /**
     * Label patterns: DATE and TIME serve the two separate buttons, and DATE_TIME serves each
     * builder button, which shows both.
     */
    private static final String DATE = "dd MMM yyyy";
    private static final String TIME = "hh:mm a";
    private static final String DATE_TIME = "hh:mm a, dd MMM yyyy";

    public static TestTimingsFragment newInstance(BatchBaseModel batch, TestBaseModel test, Calendar date, Calendar time,
                                                  Calendar start, Calendar end, Calendar result, boolean isEdit) {
        Bundle args = new Bundle();
        args.putParcelable("test", test);
        // Calendar is Serializable, so each time, or null for none, travels in the arguments;
        // orDefault fills the nulls later.
        args.putSerializable("date", date);
        args.putSerializable("time", time);
        args.putSerializable("start", start);
        args.putSerializable("end", end);
        args.putSerializable("result", result);
        args.putBoolean("isEdit", isEdit);
        TestTimingsFragment fragment = new TestTimingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private TestTimingsListener listener() {
        return (TestTimingsListener) requireActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_test_timings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        TestBaseModel test = args.getParcelable("test");
        // Decides which layout is visible and which branch runs, both here and on save.
        boolean builderTest = test.getTestType() == AppConstants.TestType.Online.getValue()
                && test.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue();
        view.findViewById(R.id.ll_timing_single).setVisibility(builderTest ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.ll_timing_builder).setVisibility(builderTest ? View.VISIBLE : View.GONE);
        if (builderTest) {
            // With no given times, start falls on tomorrow at 10:00, and end and result on the day
            // after at 10:00.
            Calendar start = orDefault((Calendar) args.getSerializable("start"), 1);
            Calendar end = orDefault((Calendar) args.getSerializable("end"), 2);
            Calendar result = orDefault((Calendar) args.getSerializable("result"), 2);
            // Handed over before any pick, so a save made without touching the times still carries
            // them.
            listener().setStartTime(start);
            listener().setEndTime(end);
            listener().setResultTime(result);
            bindDateTime(view.findViewById(R.id.btn_timing_start), start);
            bindDateTime(view.findViewById(R.id.btn_timing_end), end);
            bindDateTime(view.findViewById(R.id.btn_timing_result), result);
            CheckBox resultCheck = view.findViewById(R.id.cb_timing_result_check);
            // Checked only when the test's value equals ChatOption YES; it is set before the
            // listener, so the restored state is not reported back.
            resultCheck.setChecked(test.getResultCheck() == AppConstants.ChatOption.YES.getValue());
            resultCheck.setOnCheckedChangeListener((box, checked) -> listener().setResultCheck(
                    (checked ? AppConstants.ChatOption.YES : AppConstants.ChatOption.NO).getValue()));
            CheckBox resultSms = view.findViewById(R.id.cb_timing_result_sms);
            // Starts unchecked and reports only when the user changes it.
            resultSms.setOnCheckedChangeListener((box, checked) -> listener().setResultSms(checked));
            ((EditText) view.findViewById(R.id.et_timing_attempts)).setText(String.valueOf(test.getNumberOfAttempts()));
        } else {
            // Date and time are separate calendars, both tomorrow at 10:00 by default. The date
            // button changes only the date fields of the first, and the time button only the hour
            // and minute of the second.
            Calendar date = orDefault((Calendar) args.getSerializable("date"), 1);
            Calendar time = orDefault((Calendar) args.getSerializable("time"), 1);
            listener().setTestDate(date);
            listener().setTestTime(time);
            Button dateButton = view.findViewById(R.id.btn_timing_date);
            Button timeButton = view.findViewById(R.id.btn_timing_time);
            dateButton.setText(DateUtils2.formatDate(date.getTime(), DATE));
            timeButton.setText(DateUtils2.formatDate(time.getTime(), TIME));
            dateButton.setOnClickListener(v -> pickDate(date, () -> dateButton.setText(DateUtils2.formatDate(date.getTime(), DATE))));
            timeButton.setOnClickListener(v -> pickTime(time, () -> timeButton.setText(DateUtils2.formatDate(time.getTime(), TIME))));
        }
        CheckBox sms = view.findViewById(R.id.cb_timing_send_sms);
        // Set before the listener is attached, so the restored value is not reported back.
        sms.setChecked(test.getSendSMS());
        sms.setOnCheckedChangeListener((box, checked) -> listener().setSendSms(checked));
        Button save = view.findViewById(R.id.btn_timing_save);
        // The label depends on whether an existing test is being edited.
        save.setText(args.getBoolean("isEdit") ? R.string.tests_save_changes : R.string.assign_test);
        save.setOnClickListener(v -> {
            if (builderTest) {
                // Read on save, not on each edit: an empty field gives -1, and "3" gives 3.
                String attempts = ((EditText) view.findViewById(R.id.et_timing_attempts)).getText().toString().trim();
                listener().setAttemptLimit(attempts.isEmpty() ? -1 : Long.parseLong(attempts));
            }
            listener().submitTestSchedule();
        });
    }

    /** The given time, or daysAhead days from today at 10:00. */
    private static Calendar orDefault(Calendar calendar, int daysAhead) {
        // A given calendar is returned as it is, so later picks change the object that came in the
        // arguments.
        if (calendar != null) return calendar;
        Calendar fallback = Calendar.getInstance();
        // add rolls over months and years, so December 31 plus one day is January 1.
        fallback.add(Calendar.DAY_OF_YEAR, daysAhead);
        fallback.set(Calendar.HOUR_OF_DAY, 10);
        fallback.set(Calendar.MINUTE, 0);
        fallback.set(Calendar.SECOND, 0);
        fallback.set(Calendar.MILLISECOND, 0);
        return fallback;
    }

    /**
     * The date is picked first, and the time dialog opens only once a date is set. The label
     * changes only after the time listener runs, although the new date is already in the calendar
     * by then.
     */
    private void bindDateTime(Button button, Calendar calendar) {
        button.setText(DateUtils2.formatDate(calendar.getTime(), DATE_TIME));
        button.setOnClickListener(v -> pickDate(calendar, () -> pickTime(calendar,
                () -> button.setText(DateUtils2.formatDate(calendar.getTime(), DATE_TIME)))));
    }

    private void pickDate(Calendar calendar, Runnable then) {
        DatePickerFragment picker = new DatePickerFragment();
        picker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Passes the current moment as the lowest date the picker offers.
        picker.setMinDate(System.currentTimeMillis());
        picker.setOnDateSetListener((year, month, day) -> {
            // Sets only year, month and day, so hour and minute stay as they were.
            calendar.set(year, month, day);
            then.run();
            // The listener is a Kotlin function type returning Unit, so Java code has to return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        picker.show(getChildFragmentManager(), DatePickerFragment.TAG);
    }

    private void pickTime(Calendar calendar, Runnable then) {
        TimePickerFragment picker = new TimePickerFragment();
        picker.setInitialTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        picker.setTimeSetListener((hour, minute) -> {
            // Seconds and milliseconds are left alone; for a calendar made by orDefault they stay
            // at zero.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            then.run();
            return Unit.INSTANCE;
        });
        picker.show(getChildFragmentManager(), TimePickerFragment.TAG);
    }
}
