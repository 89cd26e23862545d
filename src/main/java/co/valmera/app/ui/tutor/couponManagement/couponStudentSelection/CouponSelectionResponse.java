package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.data.model.base.BaseResponseModel;

/** One page of the students a coupon can be given to: {"data": {"totalCount": n, "students": [...]}}. */
public class CouponSelectionResponse extends BaseResponseModel {

    private Data data;

    public Data data() {
        return data;
    }

    public static class Data {
        private Integer totalCount;
        private List<Student> students;

        /** All students that match the search and filters, across pages. */
        public Integer totalCount() {
            return totalCount;
        }

        public List<Student> students() {
            return students;
        }
    }

    /** A student with the names of the courses and batches the tutor teaches them in. */
    public static class Student {
        int id;
        String name;
        ArrayList<String> courses;
        ArrayList<String> batches;
    }
}
