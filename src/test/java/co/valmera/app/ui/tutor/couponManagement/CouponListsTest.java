/*
 * Covers the course and student lists reached from the coupon details screen, and the pickers used
 * when a coupon is created. For the public seed coupon these lists are read-only: the action
 * buttons and checkboxes are hidden. For the private seed coupon, details first opens a list of
 * the current selection; its action button leads to an editable picker whose save writes the id
 * array back to the stored coupon. Pickers can also be opened directly with coursePicker(kind,
 * code), which builds the intent step two would pass on.
 */
package co.valmera.app.ui.tutor.couponManagement;

import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.text;
import static co.valmera.app.testing.TestApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity;
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails;
import co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses.CouponSelectedCourses;
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails;
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection;
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails;
import co.valmera.mark.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponListsTest extends CouponScreens {

    /**
     * Reads the label of each row that rows() has laid out, so the result holds only the children
     * the RecyclerView placed in its 1000 by 4000 layout area.
     */
    private static List<String> courseNames(CouponCourseDetails screen) {
        List<String> names = new ArrayList<>();
        for (View row : rows(screen, R.id.rvCourses)) names.add(rowText(row, R.id.tv_coupon_course));
        return names;
    }

    @Test
    public void viewEligibleCourses() throws Exception {
        CouponDetails details = details("WELCOME50");
        click(details, R.id.ll_assignedcourses);
        CouponCourseDetails screen = next(details, CouponCourseDetails.class);
        List<String> names = courseNames(screen);
        assertTrue(names.contains("Physics Crash Course · ₹1499"));
        assertTrue(names.contains("Geometry Masterclass · ₹1000"));
        assertTrue(names.stream().noneMatch(n -> n.startsWith("Algebra Basics")));
        // A hidden button container and the "Eligible courses" title mark the picker as view-only
        // for the public coupon.
        assertEquals(View.GONE, screen.findViewById(R.id.button_container).getVisibility());
        assertEquals("Eligible courses", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void editCouponCourses() throws Exception {
        CouponDetails details = details("MATHS20");
        click(details, R.id.ll_assignedcourses);
        // Because the coupon is private, details opens the list of selected courses first; the
        // picker is reached only through its action button.
        CouponSelectedCourses selected = next(details, CouponSelectedCourses.class);
        assertEquals("Algebra Basics", firstLine(selected));
        click(selected, R.id.btn_coupon_action);

        CouponCourseDetails screen = next(selected, CouponCourseDetails.class);
        // Ticking one more course adds its id to the existing one, so the stored list becomes
        // [1,2] and saving returns to details.
        row(screen, R.id.rvCourses, R.id.tv_coupon_course, "Physics Crash Course · ₹1499").findViewById(R.id.cb_coupon_course).performClick();
        click(screen, R.id.button);
        assertEquals("[1,2]", coupon("MATHS20").get("courseIds").toString());
        assertEquals("Coupon courses updated", ShadowToast.getTextOfLatestToast());
        next(screen, CouponDetails.class);
    }

    @Test
    public void openCourseFromList() throws Exception {
        // Opened directly with the intent step two would build, here for a new public coupon that
        // applies to all courses.
        CouponCourseDetails screen = open(CouponCourseDetails.class, coursePicker("PUBLIC_STUDENT_ALL_COURSES", "ALLCOURSES"));
        // The tap goes to the row's label rather than its checkbox, which opens the course's own
        // page instead of toggling the selection.
        row(screen, R.id.rvCourses, R.id.tv_coupon_course, "Algebra Basics · ₹999").findViewById(R.id.tv_coupon_course).performClick();
        OnlineBatchDetailActivity course = next(screen, OnlineBatchDetailActivity.class);
        assertTrue(texts(course).contains("Algebra Basics"));
    }

    @Test
    public void viewEligibleStudents() throws Exception {
        CouponDetails details = details("WELCOME50");
        click(details, R.id.tv_total_students);
        CouponStudentSelection screen = next(details, CouponStudentSelection.class);
        List<View> rows = rows(screen, R.id.recyclerView);
        // The header count, the number of laid-out rows and the total shown on details must all
        // agree.
        assertEquals("Student list (" + rows.size() + ")", text(screen, R.id.title_eligible));
        assertEquals(text(details, R.id.number_totalStudents), String.valueOf(rows.size()));
        // The checkbox of the first row is hidden, so the public coupon's student list cannot be
        // edited from here.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.cb_coupon_student).getVisibility());
    }

    @Test
    public void editCouponStudents() throws Exception {
        CouponDetails details = details("MATHS20");
        click(details, R.id.tv_total_students);
        CouponStudentDetails list = next(details, CouponStudentDetails.class);
        assertEquals("Ravi Student", firstLine(list));
        click(list, R.id.btn_coupon_action);

        CouponStudentSelection screen = next(list, CouponStudentSelection.class);
        // Ticking a second student appends that student's id after the existing 2, giving [2,4].
        row(screen, R.id.recyclerView, R.id.tv_coupon_student, "Kiran Student").findViewById(R.id.cb_coupon_student).performClick();
        click(screen, R.id.button);
        assertEquals("[2,4]", coupon("MATHS20").get("studentIds").toString());
        next(screen, CouponDetails.class);
    }

    @Test
    public void untickingEveryStudentMakesTheCouponForAll() throws Exception {
        CouponDetails details = details("MATHS20");
        click(details, R.id.tv_total_students);
        CouponStudentDetails list = next(details, CouponStudentDetails.class);
        click(list, R.id.btn_coupon_action);
        CouponStudentSelection screen = next(list, CouponStudentSelection.class);
        // Unticking the only selected student leaves none; the coupon is then stored with
        // studentIds as JSON null and applicableToAllStudents true, rather than with an empty
        // array.
        row(screen, R.id.recyclerView, R.id.tv_coupon_student, "Ravi Student").findViewById(R.id.cb_coupon_student).performClick();
        click(screen, R.id.button);
        assertTrue(coupon("MATHS20").get("studentIds").isJsonNull());
        assertTrue(coupon("MATHS20").get("applicableToAllStudents").getAsBoolean());
    }

    @Test
    public void showStudentSummary() throws Exception {
        CouponStudentSelection screen = open(CouponStudentSelection.class, coursePicker("PRIVATE_STUDENT_ALL_COURSES", "SUMMARY1"));
        // The info icon opens a summary sheet; idle() delivers the student's data before the
        // latest dialog is read.
        row(screen, R.id.recyclerView, R.id.tv_coupon_student, "Ravi Student").findViewById(R.id.iv_coupon_student_info).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Ravi Student", ((TextView) sheet.findViewById(R.id.studentName)).getText().toString());
        assertEquals("Algebra Basics", ((TextView) sheet.findViewById(R.id.courses)).getText().toString());
        // The student's batches are shown joined by a comma and a space.
        assertEquals("Class 10 Maths, Class 10 Science", ((TextView) sheet.findViewById(R.id.batches)).getText().toString());
    }
}
