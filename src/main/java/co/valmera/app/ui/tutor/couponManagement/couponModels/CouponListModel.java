package co.valmera.app.ui.tutor.couponManagement.couponModels;

import co.valmera.app.data.model.coupon.CouponCreateModel;
import java.util.List;

/** A stored coupon as the backend hands it back: the fields it was created with. */
public class CouponListModel extends CouponCreateModel {

    private List<Integer> courseIds;
    private List<Integer> studentIds;

    public Boolean getApplicableToAllCourses() {
        return isApplicableToAllCourses();
    }

    /** The ids of the coupon's courses, null when it is for all of them. */
    public List<Integer> getCourseIds() {
        return courseIds;
    }

    /** The ids of a private coupon's students, null when it is for all the tutor's. */
    public List<Integer> getStudentIds() {
        return studentIds;
    }
}
