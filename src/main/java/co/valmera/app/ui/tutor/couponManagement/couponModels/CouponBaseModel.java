/*
 * Holds one coupon's response. getData and getCoupon return null when those keys were absent, so
 * callers check both.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels;

import co.valmera.app.data.model.base.BaseResponseModel;

/** The backend's answer about one coupon: {"data": {"coupon": {...}}}. */
public class CouponBaseModel extends BaseResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private CouponListModel coupon;

        public CouponListModel getCoupon() {
            return coupon;
        }
    }
}
