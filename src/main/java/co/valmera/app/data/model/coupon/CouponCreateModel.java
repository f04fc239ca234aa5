/*
 * Collects the settings of one coupon across several screens, each of which sets its own fields
 * through the setters; the whole object is then serialised as the request body. No field carries
 * @SerializedName, so the JSON keys come from the field names through Gson's naming policy. The
 * boxed fields are null until a screen fills them, while amount and minimumCartValueAllowed are
 * primitive floats that start at 0.
 */
package co.valmera.app.data.model.coupon;

import com.google.gson.JsonArray;

/**
 * A coupon being created or edited, filled screen by screen (discount type and validity, then
 * name, code and limits, then courses and students) and sent as it is to save the coupon.
 */
public class CouponCreateModel {

    private String name;
    private String code;
    /** PUBLIC or PRIVATE. */
    private String couponType;
    /**
     * Both applicableTo flags are boxed Booleans, so until the course or student screen sets them
     * they have a third state, null.
     */
    private Boolean applicableToAllStudents;
    private Boolean applicableToAllCourses;
    /** -1: unlimited. */
    private Integer totalLimit;
    /** -1: unlimited. */
    private Integer userLimit;
    private Boolean visible;
    /** FLAT or PERCENTAGE. */
    private String discountType;
    private String creditMode;
    /**
     * A primitive float, so an unset amount reads 0 rather than being absent; maxAmount below is
     * boxed and can stay null instead.
     */
    private float amount;
    private Float maxAmount;
    /** Epoch milliseconds as text. */
    private String startDateTime;
    /** Epoch milliseconds as text; "-1": lifetime. */
    private String endDateTime;
    /**
     * Also a primitive float, so it reads 0 until a screen sets it.
     */
    private float minimumCartValueAllowed;
    private Boolean isActive;
    /** The course screen's log of {event, data}: CHECK, UNCHECK, SELECT_ALL, SEARCH, FILTER, SUBMIT. */
    private JsonArray appliedFiltersCourses;
    /** The student screen's log of {event, data}, in the same form. */
    private JsonArray appliedFiltersUsers;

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

    public Boolean getApplicableToAllStudents() {
        return applicableToAllStudents;
    }

    public void setApplicableToAllStudents(Boolean applicableToAllStudents) {
        this.applicableToAllStudents = applicableToAllStudents;
    }

    public Boolean getApplicableToAllCourses() {
        return applicableToAllCourses;
    }

    public void setApplicableToAllCourses(Boolean applicableToAllCourses) {
        this.applicableToAllCourses = applicableToAllCourses;
    }

    public Integer getTotalLimit() {
        return totalLimit;
    }

    /**
     * Accepts any Integer, null included, and checks nothing. Only -1 marks no limit, so a value
     * such as 0 is stored as given and is not read as unlimited.
     */
    public void setTotalLimit(Integer totalLimit) {
        this.totalLimit = totalLimit;
    }

    public Integer getUserLimit() {
        return userLimit;
    }

    public void setUserLimit(Integer userLimit) {
        this.userLimit = userLimit;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getCreditMode() {
        return creditMode;
    }

    public void setCreditMode(String creditMode) {
        this.creditMode = creditMode;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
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

    /**
     * Both dates are stored as text, so a caller turns the epoch milliseconds into a string, for
     * example with String.valueOf, before setting them. Nothing here checks that the start comes
     * before the end.
     */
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

    public void setMinimumCartValueAllowed(float minimumCartValueAllowed) {
        this.minimumCartValueAllowed = minimumCartValueAllowed;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Returns the array itself, not a copy, so a screen that adds an event entry to the returned
     * array changes what this model will send.
     */
    public JsonArray getAppliedFiltersCourses() {
        return appliedFiltersCourses;
    }

    /**
     * Replaces the whole log; an earlier array held elsewhere is no longer the one that gets sent.
     */
    public void setAppliedFiltersCourses(JsonArray appliedFiltersCourses) {
        this.appliedFiltersCourses = appliedFiltersCourses;
    }

    /**
     * Like the course log, this hands back the live array that the student screen appends to.
     */
    public JsonArray getAppliedFiltersUsers() {
        return appliedFiltersUsers;
    }

    public void setAppliedFiltersUsers(JsonArray appliedFiltersUsers) {
        this.appliedFiltersUsers = appliedFiltersUsers;
    }
}
