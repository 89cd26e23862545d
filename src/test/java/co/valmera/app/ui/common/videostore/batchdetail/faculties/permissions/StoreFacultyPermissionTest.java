/*
 * Opens the faculty permission screen with a FacultyPermissionModel passed as the
 * param_faculty_permission extra. It then checks the exact list of visible texts in order: the
 * title, the model's header line, its allowed entries, then its disallowed entries. No backend is
 * started.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionModel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreFacultyPermissionTest {

    /** The header line, then what the faculty member may do, then what not. */
    @Test
    public void facultyPermissions() {
        FacultyPermissionModel model = new FacultyPermissionModel("As a faculty member you can",
                new ArrayList<>(List.of("Add content")), new ArrayList<>(List.of("Change the price")));
        StoreFacultyPermissionActivity screen = Robolectric.buildActivity(StoreFacultyPermissionActivity.class,
                new Intent(app(), StoreFacultyPermissionActivity.class).putExtra("param_faculty_permission", model)).setup().get();
        assertEquals(List.of("Faculty permissions", "As a faculty member you can", "Add content", "Change the price"), texts(screen));
    }
}
