/*
 * Tests adding weekly class timings to a batch and editing one timing, logged in to the test
 * backend as tutor 1. Days are toggled on the create screen, end times are set through the time
 * picker, and the subject comes from a select screen whose result is fed back by hand. The static
 * helpers openBatch and clickAndGetStarted are also imported by BatchStudentsTest. Saved timings
 * are read back from the backend store.
 */
package co.valmera.app.ui.tutor.batches;

import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity;
import co.valmera.app.ui.tutor.createclass.CreateClassActivity;
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassTimingsTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Package-visible so other tests in this package can open a batch by code. The idle() waits
     * for the batch's data to load.
     */
    static BatchDetailsActivity openBatch(String code) {
        BatchDetailsActivity batch = Robolectric.buildActivity(BatchDetailsActivity.class,
                new Intent().putExtra(BatchDetailsActivity.PARAM_BATCH_CODE, code)).setup().get();
        idle();
        return batch;
    }

    /** Opens the screen the click starts (for a result) and returns its intent. */
    static Intent clickAndGetStarted(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * The class screen is opened from the intent the batch screen's add-class button started, so
     * it carries whatever extras the app sets.
     */
    private CreateClassActivity openCreateClass(BatchDetailsActivity batch) {
        return TestApp.open(CreateClassActivity.class, clickAndGetStarted(batch, R.id.btn_add_class));
    }

    /**
     * Clicks the time view, takes the newest dialog as a TimePickerDialog, sets the time and
     * confirms. The cast fails if the click shows any other kind of dialog.
     */
    private static void pickTime(View timeView, int hour, int minute) {
        timeView.performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Lays out the days list at a fixed size so the row at the position has a view holder. Without
     * layout, findViewHolderForAdapterPosition returns null.
     */
    private static View dayRow(CreateClassActivity create, int position) {
        RecyclerView days = create.findViewById(R.id.rv_days);
        days.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 480, 400);
        return days.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * All timing records of one batch in store order, so index 0 is the first one saved.
     */
    private List<JsonObject> timingsOf(int batchId) {
        return backend.store().where("batchTimings", t -> t.get("batchId").getAsInt() == batchId);
    }

    @Test
    public void addWeeklyClassesToABatch() {
        // sci10 gets two subjects so the picker has a second entry; position 1 is expected to be
        // Chemistry.
        for (String name : List.of("Physics", "Chemistry")) {
            JsonObject subject = new JsonObject();
            subject.addProperty("batchCode", "sci10");
            subject.addProperty("name", name);
            backend.store().insert("subjects", subject);
        }
        BatchDetailsActivity batch = openBatch("sci10");
        CreateClassActivity create = openCreateClass(batch);
        // Two days are ticked, so two timings should be saved. Only the first row, Monday, gets
        // its end time changed to 17:30.
        create.findViewById(R.id.monText).performClick();
        create.findViewById(R.id.wedText).performClick();
        pickTime(dayRow(create, 0).findViewById(R.id.tv_day_end), 17, 30);

        Intent pick = clickAndGetStarted(create, R.id.ll_select_subject);
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, pick).setup().get();
        ListView subjects = select.findViewById(R.id.lv_select_items);
        subjects.performItemClick(null, 1, 1);
        // The select screen's result is passed to the create screen by hand, since nothing returns
        // it automatically here.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertTrue(texts(create).contains("Chemistry"));
        assertTrue(texts(create).contains("Asha Tutor"));

        create.findViewById(R.id.b_done).performClick();
        idle();
        // The sci10 batch is record 2 in the store, and its first saved timing stores the end with
        // seconds, as "17:30:00".
        List<JsonObject> saved = timingsOf(2);
        assertEquals(2, saved.size());
        assertEquals("17:30:00", saved.get(0).get("end").getAsString());
        assertEquals("Chemistry", backend.store().byId("subjects", saved.get(1).get("subjectId").getAsInt()).get("name").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(2, ((ArrayList<?>) shadowOf(create).getResultIntent().getSerializableExtra("PARAM_DAYS")).size());

        // Feeding the create screen's result to the batch screen makes it list the new timing in
        // 12-hour form. It also sets RESULT_BATCHES_CHANGED so the batches list reloads.
        shadowOf(batch).receiveResult(create.getIntent(), Activity.RESULT_OK, shadowOf(create).getResultIntent());
        idle();
        assertTrue(texts(batch).contains("Monday, 03:00 PM - 05:30 PM · Chemistry · Asha Tutor"));
        assertEquals(BatchDetailsActivity.RESULT_BATCHES_CHANGED, shadowOf(batch).getResultCode());
    }

    @Test
    public void addClassesChecksTheDaysTheTimesAndTheSubject() {
        CreateClassActivity create = openCreateClass(openBatch("sci10"));
        // Pressing done with no day ticked is refused first, before times or subject are checked.
        create.findViewById(R.id.b_done).performClick();
        idle();
        assertTrue(texts(create).contains("Select at least one day for the class"));

        // Tapping Friday twice turns it on and off again, so Monday ends up as the only day and is
        // row 0.
        create.findViewById(R.id.friText).performClick();
        create.findViewById(R.id.friText).performClick();
        create.findViewById(R.id.monText).performClick();
        // The 14:00 end is refused as not after the start, while 16:30 passes later, so the
        // default start lies between the two.
        pickTime(dayRow(create, 0).findViewById(R.id.tv_day_end), 14, 0);
        create.findViewById(R.id.b_done).performClick();
        idle();
        assertTrue(texts(create).contains("The class must end after it starts"));

        pickTime(dayRow(create, 0).findViewById(R.id.tv_day_end), 16, 30);
        create.findViewById(R.id.b_done).performClick();
        idle();
        // With valid days and times, the missing subject is reported only by a toast, and nothing
        // is saved for batch 2.
        assertEquals("Select subject", ShadowToast.getTextOfLatestToast());
        assertTrue(timingsOf(2).isEmpty());
        assertTrue(!create.isFinishing());
    }

    @Test
    public void editOneClassTiming() {
        BatchDetailsActivity batch = openBatch("math10");
        ((LinearLayout) batch.findViewById(R.id.ll_batch_timings)).getChildAt(0).performClick();
        UpdateClassActivity update = Robolectric.buildActivity(UpdateClassActivity.class,
                shadowOf(batch).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // The first timing row of math10 opens with its stored subject, tutor and 10:00 to 11:00
        // times.
        assertTrue(texts(update).containsAll(List.of("Mathematics", "Asha Tutor", "10:00 AM", "11:00 AM")));

        // A 9:00 end is before the 10:00 start and is refused. The 11:45 end is then saved to
        // timing 1.
        pickTime(update.findViewById(R.id.ll_end_date), 9, 0);
        update.findViewById(R.id.b_done).performClick();
        idle();
        assertTrue(texts(update).contains("The class must end after it starts"));

        pickTime(update.findViewById(R.id.ll_end_date), 11, 45);
        update.findViewById(R.id.b_done).performClick();
        idle();
        assertEquals("11:45:00", backend.store().byId("batchTimings", 1).get("end").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        assertEquals("Class updated successfully", ShadowToast.getTextOfLatestToast());
    }
}
