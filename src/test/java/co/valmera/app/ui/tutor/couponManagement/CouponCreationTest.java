/*
 * Walks a coupon through discount type, name and code, course choice and student choice, using
 * helpers from CouponScreens. Each step passes a CouponCreateModel as JSON under
 * PARAM_COUPON_BUNDLE to the next screen, and handedOn reads it back from the started intent. Date
 * and time fields use a date dialog followed by a time dialog. Later steps save the coupon,
 * checked through coupon(code).
 */
package co.valmera.app.ui.tutor.couponManagement;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.text;
import static co.valmera.app.testing.TestApp.type;
import static co.valmera.app.testing.TestApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.valmera.app.data.model.coupon.CouponCreateModel;
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails;
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType;
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection;
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails;
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon;
import co.valmera.mark.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponCreationTest extends CouponScreens {

    /**
     * getNextStartedActivity removes the intent from Robolectric's queue, so a second call would
     * see the next started screen, or null.
     */
    private static CouponCreateModel handedOn(android.app.Activity screen) {
        return new Gson().fromJson(shadowOf(screen).getNextStartedActivity().getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel.class);
    }

    private static void pickEnd(CouponCreateDiscountType screen, Calendar day, int hour, int minute) {
        pick(screen, R.id.endDateTime, "End date", day, hour, minute);
    }

    /**
     * The field's click opens a date dialog, and confirming it opens a time dialog. The title
     * check makes sure the intended field was clicked. idle() after each confirm lets the next
     * dialog appear and the result reach the screen.
     */
    private static void pick(CouponCreateDiscountType screen, int field, String title, Calendar day, int hour, int minute) {
        click(screen, field);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(date).getTitle());
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void chooseDiscountAndDates() {
        CouponCreateDiscountType screen = open(CouponCreateDiscountType.class, new Intent(app(), CouponCreateDiscountType.class));
        click(screen, R.id.percentageDisc);
        type(screen, R.id.discountAmount, "20");
        type(screen, R.id.maximumDiscountUpto, "300");
        type(screen, R.id.minOrderValue, "500");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 10);
        pickEnd(screen, end, 10, 30);
        click(screen, R.id.button);

        CouponCreateModel model = handedOn(screen);
        assertEquals("PERCENTAGE", model.getDiscountType());
        assertEquals(20f, model.getAmount(), 0);
        assertEquals(300f, model.getMaxAmount(), 0);
        assertEquals(500f, model.getMinimumCartValueAllowed(), 0);
        end.set(Calendar.HOUR_OF_DAY, 10);
        end.set(Calendar.MINUTE, 30);
        // The calendar keeps the current seconds and milliseconds while the picker sets only hour
        // and minute. So both times are compared as whole minutes, for example 1 000 059 999 /
        // 60000 = 16667.
        assertEquals(end.getTimeInMillis() / 60000, Long.parseLong(model.getEndDateTime()) / 60000);
    }

    @Test
    public void endBeforeStartIsRefused() {
        CouponCreateDiscountType screen = open(CouponCreateDiscountType.class, new Intent(app(), CouponCreateDiscountType.class));
        // An end of today at 00:00 is already past, so it falls before the start and the screen
        // refuses it with a toast.
        pickEnd(screen, Calendar.getInstance(), 0, 0);
        assertEquals("End time should be after the start time", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pastStartIsNotKept() {
        // Taken before the screen opens, so a start that was reset to now is never earlier than
        // this value minus the one-minute slack.
        long before = System.currentTimeMillis();
        CouponCreateDiscountType screen = open(CouponCreateDiscountType.class, new Intent(app(), CouponCreateDiscountType.class));
        // The start is picked as today at midnight, and then the latest time dialog is cancelled.
        // The assert below shows the handed-on start is not that past time.
        pick(screen, R.id.startDateTime, "Start date", Calendar.getInstance(), 0, 0);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        type(screen, R.id.discountAmount, "50");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 10);
        pickEnd(screen, end, 10, 30);
        click(screen, R.id.button);
        assertTrue(Long.parseLong(handedOn(screen).getStartDateTime()) >= before - 60000);
    }

    @Test
    public void switchingDiscountTypeStartsFromNow() {
        CouponCreateDiscountType screen = open(CouponCreateDiscountType.class, new Intent(app(), CouponCreateDiscountType.class));
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 5);
        pick(screen, R.id.startDateTime, "Start date", start, 10, 0);
        click(screen, R.id.percentageDisc);
        type(screen, R.id.discountAmount, "20");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 10);
        pickEnd(screen, end, 10, 30);
        click(screen, R.id.button);
        assertTrue(Long.parseLong(handedOn(screen).getStartDateTime()) <= System.currentTimeMillis());
    }

    @Test
    public void enterNameAndCode() {
        CreateCoupon screen = open(CreateCoupon.class, new Intent(app(), CreateCoupon.class)
                .putExtra("PARAM_COUPON_BUNDLE", stepOne()).putExtra("PARAM_EDIT_COUPON", false));
        // The info icon shows a dialog whose title names the coupon code field.
        click(screen, R.id.ivCouponType);
        assertEquals("Coupon code", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
        type(screen, R.id.couponName, "Summer sale");
        type(screen, R.id.couponCode, "welcome50");
        // pause() gives the code availability check time to answer, and "welcome50" is reported as
        // taken.
        pause();
        assertEquals("This coupon code is not available", text(screen, R.id.couponCodeError));
        // Retyping the name leaves the code error in place, and next stays disabled.
        type(screen, R.id.couponName, "Summer sale");
        assertFalse(screen.findViewById(R.id.button).isEnabled());
        type(screen, R.id.couponCode, "SUMMER24");
        pause();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.greenTick).getVisibility());
        click(screen, R.id.privateCoupon);
        click(screen, R.id.assignSpecific);
        // A code limit of 1 with 2 uses per student is refused with an inline error, and no next
        // screen starts.
        type(screen, R.id.editCodeMaximum, "1");
        type(screen, R.id.editStudentMaximum, "2");
        click(screen, R.id.button);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(texts(screen).contains("Usage per student can't be more than the number of times the code can be used"));

        type(screen, R.id.editCodeMaximum, "50");
        click(screen, R.id.button);
        // peek leaves the intent queued so handedOn can still read its bundle.
        Intent next = shadowOf(screen).peekNextStartedActivity();
        assertEquals("PRIVATE_STUDENT_SPECIFIC_COURSES", next.getStringExtra("PARAM_COUPON_TYPE"));
        CouponCreateModel model = handedOn(screen);
        // The code typed as "SUMMER24" is handed on as entered. The amount 50 comes from the
        // stepOne bundle, not from this screen.
        assertEquals("SUMMER24", model.getCode());
        assertEquals("PRIVATE", model.getCouponType());
        assertEquals(50, (int) model.getTotalLimit());
        assertEquals(50f, model.getAmount(), 0);
    }

    @Test
    public void chooseCoursesForPublicCoupon() {
        CouponCourseDetails screen = open(CouponCourseDetails.class, coursePicker("PUBLIC_STUDENT_SPECIFIC_COURSES", "SUMMER24"));
        // Searching "alg" leaves one course row, which is then ticked.
        type(screen, R.id.et_search, "alg");
        pause();
        assertEquals(1, rows(screen, R.id.rvCourses).size());
        row(screen, R.id.rvCourses, R.id.tv_coupon_course, "Algebra Basics · ₹999").findViewById(R.id.cb_coupon_course).performClick();
        click(screen, R.id.button);

        // Finishing saves the coupon with course id 1, shows the created toast and opens the next
        // screen with the code.
        assertEquals("[1]", coupon("SUMMER24").get("courseIds").toString());
        assertEquals("Coupon created", ShadowToast.getTextOfLatestToast());
        assertEquals("SUMMER24", shadowOf(screen).getNextStartedActivity().getStringExtra("PARAM_COUPON_CODE"));
    }

    @Test
    public void skipCourseSelection() {
        CouponCourseDetails screen = open(CouponCourseDetails.class, coursePicker("PUBLIC_STUDENT_SPECIFIC_COURSES", "SKIPPED1"));
        // The menu option brings up a dialog whose negative button skips course selection. The
        // coupon is then saved with no course ids and marked for all courses.
        shadowOf(screen).clickMenuItem(R.id.option_1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        JsonObject coupon = coupon("SKIPPED1");
        assertTrue(coupon.get("courseIds").isJsonNull());
        assertTrue(coupon.get("applicableToAllCourses").getAsBoolean());
    }

    @Test
    public void chooseStudentsForPrivateCoupon() throws Exception {
        CouponCourseDetails courses = open(CouponCourseDetails.class, coursePicker("PRIVATE_STUDENT_SPECIFIC_COURSES", "MATHS24"));
        row(courses, R.id.rvCourses, R.id.tv_coupon_course, "Physics Crash Course · ₹1499").findViewById(R.id.cb_coupon_course).performClick();
        click(courses, R.id.button);

        CouponStudentSelection students = next(courses, CouponStudentSelection.class);
        click(students, R.id.tvFilter);
        applyFilter(students, "Class 10 Science");
        // The class filter leaves one student, and select-all ticks that student before the coupon
        // is saved.
        assertEquals(1, rows(students, R.id.recyclerView).size());
        click(students, R.id.selectdeselectStudent);
        click(students, R.id.button);

        JsonObject coupon = coupon("MATHS24");
        assertEquals("[2]", coupon.get("courseIds").toString());
        assertEquals("[2]", coupon.get("studentIds").toString());
        Intent details = shadowOf(students).getNextStartedActivity();
        assertEquals(CouponDetails.class.getName(), details.getComponent().getClassName());
    }

    @Test
    public void skipStudentSelection() {
        // The all-courses private type opens student selection straight away, with no course step.
        Intent intent = coursePicker("PRIVATE_STUDENT_ALL_COURSES", "SKIPPED2");
        CouponStudentSelection screen = open(CouponStudentSelection.class, intent);
        shadowOf(screen).clickMenuItem(R.id.option_1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        JsonObject coupon = coupon("SKIPPED2");
        assertEquals("PRIVATE", coupon.get("couponType").getAsString());
        assertTrue(coupon.get("studentIds").isJsonNull());
        assertTrue(coupon.get("applicableToAllStudents").getAsBoolean());
    }
}
