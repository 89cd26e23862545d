/*
 * Drives the coupon details screen against the in-process test backend set up by CouponScreens.
 * Each test opens a seeded coupon with details(code) and performs clicks, each followed by idle()
 * so backend answers are delivered. It then checks both the stored coupon, read back through
 * coupon(code), and what the user sees: screen text, toasts, dialogs or the next started activity.
 * The edit tests walk the multi-step edit flow in order, building each step from the intent its
 * predecessor started via next().
 */
package co.valmera.app.ui.tutor.couponManagement;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.clickInDialog;
import static co.valmera.app.testing.TestApp.text;
import static co.valmera.app.testing.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails;
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType;
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory;
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing;
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection;
import co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails;
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails;
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon;
import co.valmera.mark.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponDetailsTest extends CouponScreens {


    @Test
    public void viewCouponDetails() throws Exception {
        // The usage record is stored before details() opens the screen, so the data the screen
        // loads includes it and the usage-till-date count reads 1.
        backend.store().insert("couponUsages", com.google.gson.JsonParser.parseString(
                "{couponId: 71, userId: 2, courseId: 1, discount: 50, usedAt: 1706745600000}").getAsJsonObject());
        CouponDetails screen = details("WELCOME50");
        List<String> shown = texts(screen);
        // Each expected string only has to appear somewhere among the screen's texts; the
        // assertion message names the string that is missing.
        for (String text : new String[]{"Welcome offer", "WELCOME50", "₹50 off", "Public", "ACTIVE", "Asha Tutor", "Unlimited", "1000", "100"}) {
            assertTrue(text, shown.contains(text));
        }
        assertEquals("1", text(screen, R.id.numberUsageTillDate));
        // WELCOME50 is seeded as a public coupon, and its assigned-courses count reads "All"
        // rather than a number.
        assertEquals("All", text(screen, R.id.number_assignedcourses));

        // The history and usage screens are each checked only through the first line of their
        // list, and both are reached through the intent the details screen started.
        click(screen, R.id.tv_viewHistory);
        assertTrue(firstLine(next(screen, CouponHistory.class)).endsWith("Created"));
        click(screen, R.id.tv_usageTillDate);
        assertTrue(firstLine(next(screen, CouponUsageDetails.class)).startsWith("Ravi Student · Algebra Basics · ₹50"));
        // Back from details starts the coupon listing and finishes the details screen, rather than
        // only closing it.
        screen.onBackPressed();
        CouponListing listing = next(screen, CouponListing.class);
        assertTrue(screen.isFinishing());
        assertTrue(firstLine(listing).startsWith("WELCOME50 · Welcome offer · ACTIVE"));
    }

    @Test
    public void makeCouponInactive() {
        CouponDetails screen = details("WELCOME50");
        // Making a coupon inactive first asks for confirmation, so nothing changes until the
        // dialog's positive button is pressed; idle() then delivers the backend answer before the
        // assertions run.
        click(screen, R.id.ll_makeInactive);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(coupon("WELCOME50").get("active").getAsBoolean());
        assertEquals("Coupon inactivated", ShadowToast.getTextOfLatestToast());
        assertEquals("INACTIVE", text(screen, R.id.couponStatus));
        // Once the coupon is inactive, the toggle's label flips to offer the reverse action.
        assertEquals("Make active", text(screen, R.id.makeinactive_button));
    }

    @Test
    public void deleteCoupon() throws Exception {
        CouponDetails active = details("WELCOME50");
        // The active seed coupon cannot be deleted: the delete row opens a refusal dialog, whose
        // title is read from its own view, instead of a confirmation.
        click(active, R.id.deleteLayout);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("Cannot delete the coupon", ((TextView) refused.findViewById(R.id.tv_confirm_title)).getText().toString());

        CouponDetails inactive = details("OLDDEAL");
        click(inactive, R.id.deleteLayout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the inactive seed OLDDEAL reaches the confirm-and-delete path, and coupon() finds
        // no stored coupon with that code afterwards.
        assertNull(coupon("OLDDEAL"));
        assertEquals("Coupon code deleted", ShadowToast.getTextOfLatestToast());
        // next() throws unless the listing is the activity that was started, so this call is
        // itself the check that deletion returns to the list.
        next(inactive, CouponListing.class);
    }

    @Test
    public void editLimits() {
        CouponDetails screen = details("WELCOME50");
        // Each limit row opens a dialog with an edit field whose id is value; clickInDialog
        // presses its save button.
        click(screen, R.id.ll_minimumOrderValue);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value)).setText("2000");
        clickInDialog(R.id.tvSave);
        assertEquals(2000, coupon("WELCOME50").get("minimumCartValueAllowed").getAsInt());
        assertEquals("2000", text(screen, R.id.number_minimumOrderValue));

        click(screen, R.id.usagePerStudent);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value)).setText("500");
        // A per-student limit of 500 exceeds the coupon's overall usage limit, so the screen shows
        // an error and userLimit stays 1; the rejected value is never stored.
        clickInDialog(R.id.tvSave);
        assertTrue(texts(screen).contains("Usage per student can't be more than the usage limit"));
        assertEquals(1, coupon("WELCOME50").get("userLimit").getAsInt());

        click(screen, R.id.couponUsageLimit);
        // Choosing Unlimited stores -1 as totalLimit, and the screen shows "No limit" for it.
        clickInDialog(R.id.tvUnlimited);
        clickInDialog(R.id.tvSave);
        assertEquals(-1, coupon("WELCOME50").get("totalLimit").getAsInt());
        assertEquals("No limit", text(screen, R.id.number_couponUsageLimit));
    }

    @Test
    public void shareActiveCoupon() {
        CouponDetails screen = details("WELCOME50");
        click(screen, R.id.ll_shareWhatsapp);
        // The share intent targets the com.whatsapp package, and its text ends with the discount
        // line and the code, separated by a newline.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("₹50 off\nWELCOME50"));
    }

    @Test
    public void editCoupon() throws Exception {
        CouponDetails details = details("WELCOME50");
        // The first menu option starts edit step one, prefilled from the coupon; the discount
        // amount is shown but disabled, so an edit cannot change it.
        shadowOf(details).clickMenuItem(R.id.option_1);
        CouponCreateDiscountType step1 = next(details, CouponCreateDiscountType.class);
        assertEquals("50", text(step1, R.id.discountAmount));
        assertFalse(step1.findViewById(R.id.discountAmount).isEnabled());
        type(step1, R.id.minOrderValue, "1200");
        click(step1, R.id.button);

        CreateCoupon step2 = next(step1, CreateCoupon.class);
        assertEquals("Welcome offer", text(step2, R.id.couponName));
        type(step2, R.id.couponName, "Welcome back");
        click(step2, R.id.button);

        CouponCourseDetails courses = next(step2, CouponCourseDetails.class);
        // For the public WELCOME50, saving on the course screen finishes the edit without a
        // student step, and both the new name and the 1200 minimum are stored.
        click(courses, R.id.button);
        assertEquals("Welcome back", coupon("WELCOME50").get("name").getAsString());
        assertEquals(1200, coupon("WELCOME50").get("minimumCartValueAllowed").getAsInt());
        assertEquals("Coupon updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editingOnlyTheNameKeepsTheCouponsCoursesAndStudents() throws Exception {
        // MATHS20 is private, so the edit flow goes on from courses to student selection, and both
        // lists come pre-ticked from the stored coupon.
        CouponDetails details = details("MATHS20");
        shadowOf(details).clickMenuItem(R.id.option_1);
        CouponCreateDiscountType step1 = next(details, CouponCreateDiscountType.class);
        click(step1, R.id.button);
        CreateCoupon step2 = next(step1, CreateCoupon.class);
        type(step2, R.id.couponName, "Maths extra");
        click(step2, R.id.button);

        CouponCourseDetails courses = next(step2, CouponCourseDetails.class);
        assertTrue(((CheckBox) row(courses, R.id.rvCourses, R.id.tv_coupon_course, "Algebra Basics · ₹999").findViewById(R.id.cb_coupon_course)).isChecked());
        click(courses, R.id.button);
        CouponStudentSelection students = next(courses, CouponStudentSelection.class);
        assertTrue(((CheckBox) row(students, R.id.recyclerView, R.id.tv_coupon_student, "Ravi Student").findViewById(R.id.cb_coupon_student)).isChecked());
        click(students, R.id.button);
        assertEquals("Maths extra", coupon("MATHS20").get("name").getAsString());
        // JsonArray.toString gives compact JSON, so an unchanged course list of one id compares as
        // "[1]".
        assertEquals("[1]", coupon("MATHS20").get("courseIds").toString());
        assertEquals("[2]", coupon("MATHS20").get("studentIds").toString());
    }
}
