/*
 * Robolectric tests for the multi-select sub-category screen, run as user 1 against a backend that
 * setUp starts and tearDown stops. Tests open the screen with an intent built like the one
 * EditCourseActivity sends. They tick rows by their text, press done and read the chosen names
 * back from the result intent's param_selected_items list. open, row and tick are package-visible
 * so EditCourseTest can drive the same screen from the intent the edit screen starts.
 */
package co.valmera.app.ui.common.videostore.editCourse;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.base.NameId;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import io.reactivex.android.plugins.RxAndroidPlugins;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiItemSelectTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // Clears any main-thread scheduler override so Rx answers reach the screen through the
        // main looper after onCreate.
        RxAndroidPlugins.setMainThreadSchedulerHandler(null);
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static MultiItemSelectActivity open(Intent intent) {
        // Package-visible so EditCourseTest can run this screen from the intent the edit screen
        // started.
        return TestApp.open(MultiItemSelectActivity.class, intent);
    }

    /** As EditCourseActivity opens it for Mathematics (category 1), its row 0, with Geometry already chosen. */
    private static MultiItemSelectActivity openMathematics() {
        ArrayList<NameId> chosen = new ArrayList<>();
        chosen.add(new NameId("Geometry", 12));
        // Geometry, id 12, is passed as already chosen, together with category 1, row position 0
        // and the list title.
        return open(MultiItemSelectActivity.Companion.createIntent(app(), chosen, new ArrayList<>(), 1, 1, 0, "Select Sub Categories"));
    }

    static CheckBox row(Activity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.rv_select_items);
        // Only attached children are searched, so a name whose row is not laid out is reported as
        // not listed; the cast expects every row view to be a CheckBox.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i);
            if (box.getText().toString().equals(name)) return box;
        }
        // Failing here names the missing row, which a null return would not.
        throw new AssertionError(name + " is not listed");
    }

    static void tick(Activity screen, String name) {
        row(screen, name).performClick();
    }

    private static List<String> chosen(Activity screen) {
        List<String> names = new ArrayList<>();
        // Names come in the returned list's order, and the tests compare them with List.of, so
        // order matters.
        for (NameId item : shadowOf(screen).getResultIntent().<NameId>getParcelableArrayListExtra("param_selected_items")) names.add(item.getName());
        return names;
    }

    @Test
    public void multiSelectSubCategories() {
        MultiItemSelectActivity screen = openMathematics();
        assertFalse(row(screen, "Algebra").isChecked());
        assertTrue(row(screen, "Geometry").isChecked());

        tick(screen, "Algebra");
        screen.findViewById(R.id.btn_select_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The pick that was already made comes first and the newly ticked one after it.
        assertEquals(List.of("Geometry", "Algebra"), chosen(screen));
        // The category id and row position are echoed back unchanged so the caller knows which row
        // to update.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("PARAM_CAT_ID", -1));
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("PARAM_POS", -1));
    }

    private static void addSubCategory(MultiItemSelectActivity screen, String name) {
        // The menu item opens the add dialog as a DialogFragment tagged TAG_ADD_SUBC; idle lets
        // the fragment transaction commit before it is looked up by that tag.
        shadowOf(screen).clickMenuItem(R.id.option_1);
        idle();
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG_ADD_SUBC")).getDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.et_rename_input)).setText(name);
        // idle lets the create request and the list refresh finish before the caller checks the
        // store or the rows.
        dialog.findViewById(R.id.btn_rename_positive).performClick();
        idle();
    }

    @Test
    public void addNewSubCategory() {
        MultiItemSelectActivity screen = openMathematics();
        addSubCategory(screen, "Trigonometry");

        // The new name is stored and listed, and it is ticked without a click, since done returns
        // it alongside Geometry.
        assertNotNull(backend.store().find("courseSubCategories", c -> c.get("name").getAsString().equals("Trigonometry")));
        assertNotNull(row(screen, "Trigonometry"));
        screen.findViewById(R.id.btn_select_done).performClick();
        assertEquals(List.of("Geometry", "Trigonometry"), chosen(screen));
    }

    @Test
    public void duplicateSubCategoryIsRefused() {
        MultiItemSelectActivity screen = openMathematics();
        // Lower-case algebra is refused as a duplicate of the listed Algebra, so the name check
        // ignores case.
        addSubCategory(screen, "algebra");

        assertTrue(texts(screen).contains("algebra already exists"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void emptySelectionIsNotReturned() {
        MultiItemSelectActivity screen = openMathematics();
        // Unticking the only chosen row leaves nothing selected, and done then shows a message
        // instead of finishing.
        row(screen, "Geometry").performClick();
        screen.findViewById(R.id.btn_select_done).performClick();
        idle();

        assertTrue(texts(screen).contains("Please select a sub-category"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutCategoryTheScreenCloses() {
        // An intent with no extras gives the screen nothing to list, so it finishes at once and
        // explains why in a toast.
        MultiItemSelectActivity screen = open(new Intent(app(), MultiItemSelectActivity.class));

        assertTrue(screen.isFinishing());
        assertEquals("Nothing to select from", ShadowToast.getTextOfLatestToast());
    }
}
