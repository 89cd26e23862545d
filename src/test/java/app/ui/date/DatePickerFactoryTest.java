/*
 * Shows a picker from DatePickerFactory in a Robolectric activity. It checks the picker's
 * selection and title, and that its validator accepts exactly the days from START through END.
 */
package app.ui.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DatePickerFactoryTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long START = 1_767_225_600_000L; // 2026-01-01 00:00 UTC
    /**
     * Ten days in all: START's day through the ninth day after it.
     */
    private static final long END = START + 9 * DAY;

    @Test
    public void pickerShowsSelectionAndOnlyDaysInsideBounds() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        MaterialDatePicker<?> picker = DatePickerFactory.INSTANCE.createDatePicker(START, END, START + 3 * DAY);
        picker.show(activity.getSupportFragmentManager(), "date");
        // Runs the pending fragment transaction so the picker is added and has a view.
        ShadowLooper.idleMainLooper();

        assertTrue(picker.isAdded());
        assertEquals(START + 3 * DAY, picker.getSelection());
        TextView title = picker.requireView().findViewById(com.google.android.material.R.id.mtrl_picker_title_text);
        assertEquals(activity.getString(co.valmera.mark.R.string.pick_a_date), title.getText().toString());

        // The constraints are read back from the fragment's arguments under the key the picker
        // stores them with.
        CalendarConstraints.DateValidator validator = picker.getArguments()
                .<CalendarConstraints>getParcelable("CALENDAR_CONSTRAINTS_KEY").getDateValidator();
        assertTrue(validator.isValid(START));
        // END + DAY - 1 is the last millisecond of END's day, so the end bound covers the whole
        // day; END + DAY, the next day's start, is refused.
        assertTrue(validator.isValid(END + DAY - 1));
        assertFalse(validator.isValid(START - 1));
        assertFalse(validator.isValid(END + DAY));
    }
}
