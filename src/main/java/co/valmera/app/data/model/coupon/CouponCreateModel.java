/*
 * Holds a coupon that the creation screens fill in through setters, one step at a time, and then
 * send. Fields stay null, false or 0 until their setter runs, and no setter checks or converts
 * what it gets. The boxed fields can therefore tell "never set" (null) apart from a real value
 * such as -1 for "no limit". The two filter logs are stored as the JsonArray references handed in,
 * so later changes to those arrays show up here.
 */
package co.valmera.app.data.model.coupon;

import com.google.gson.JsonArray;

/**
 * A coupon as the creation screens fill it in and send it: the discount and its dates (step 1), the name,
 * code, audience and limits (step 2), and the logs of what the tutor did in the course and student pickers
 * (null when a picker was skipped). Times are epoch milliseconds as text, "-1" for no end; -1 limits and
 * maxAmount mean none.
 */
public class CouponCreateModel {

    /**
     * discountType, creditMode and couponType are plain text, kept exactly as the screens pass
     * them.
     */
    private String discountType;
    private String creditMode;
    /**
     * Boxed so that null means not yet entered; maxAmount -1 instead means no cap on the discount.
     */
    private Float amount;
    private Float maxAmount;
    private String startDateTime;
    private String endDateTime;
    /**
     * A primitive, so it reads 0 until set, even if the screens never touch it.
     */
    private float minimumCartValueAllowed;
    /**
     * Boxed Boolean like visible: null until the screen sets it.
     */
    private Boolean active;
    private String name;
    private String code;
    private String couponType;
    private boolean applicableToAllStudents;
    private boolean applicableToAllCourses;
    /**
     * Boxed like the amounts: null means not set yet, while -1 means unlimited.
     */
    private Integer totalLimit;
    private Integer userLimit;
    private Boolean visible;
    /**
     * Null when the tutor skipped that picker; otherwise this holds the array itself, not a copy.
     */
    private JsonArray appliedFiltersCourses;
    private JsonArray appliedFiltersUsers;

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public void setCreditMode(String creditMode) {
        this.creditMode = creditMode;
    }

    public Float getAmount() {
        return amount;
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public Float getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(Float maxAmount) {
        this.maxAmount = maxAmount;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public float getMinimumCartValueAllowed() {
        return minimumCartValueAllowed;
    }

    /**
     * Takes a Float but stores a primitive float, so passing null throws a NullPointerException on
     * auto-unboxing; callers must pass a value such as 0f.
     */
    public void setMinimumCartValueAllowed(Float minimumCartValueAllowed) {
        this.minimumCartValueAllowed = minimumCartValueAllowed;
    }

    /**
     * Returns the boxed value, so using it directly in an if before setActive was called throws a
     * NullPointerException on unboxing.
     */
    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCouponType() {
        return couponType;
    }

    public void setCouponType(String couponType) {
        this.couponType = couponType;
    }

    public boolean isApplicableToAllStudents() {
        return applicableToAllStudents;
    }

    public void setApplicableToAllStudents(boolean applicableToAllStudents) {
        this.applicableToAllStudents = applicableToAllStudents;
    }

    public boolean isApplicableToAllCourses() {
        return applicableToAllCourses;
    }

    public void setApplicableToAllCourses(boolean applicableToAllCourses) {
        this.applicableToAllCourses = applicableToAllCourses;
    }

    public Integer getTotalLimit() {
        return totalLimit;
    }

    public void setTotalLimit(Integer totalLimit) {
        this.totalLimit = totalLimit;
    }

    public Integer getUserLimit() {
        return userLimit;
    }

    public void setUserLimit(Integer userLimit) {
        this.userLimit = userLimit;
    }

    /**
     * Like isActive, this may be null when the screens never set it.
     */
    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public JsonArray getAppliedFiltersCourses() {
        return appliedFiltersCourses;
    }

    public void setAppliedFiltersCourses(JsonArray appliedFiltersCourses) {
        this.appliedFiltersCourses = appliedFiltersCourses;
    }

    public void setAppliedFiltersUsers(JsonArray appliedFiltersUsers) {
        this.appliedFiltersUsers = appliedFiltersUsers;
    }
}
