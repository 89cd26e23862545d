package co.valmera.app.ui.tutor.couponManagement.couponModels;

import co.valmera.app.data.model.coupon.CouponCreateModel;

/** A stored coupon as the backend hands it back: the fields it was created with. */
public class CouponListModel extends CouponCreateModel {

    public Boolean getApplicableToAllCourses() {
        return isApplicableToAllCourses();
    }
}
