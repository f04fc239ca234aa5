/*
 * Holds a user's profile and access flags as Gson reads them from the backend's JSON; the @Expose
 * marks let it also work with a Gson that only takes annotated fields. Only id, name, mobile,
 * email and type have setters; every other field is set by parsing alone. StudentBaseModel extends
 * it and parcels itself as Gson JSON, so all these fields travel with a student.
 */
package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A user as the backend sends it. */
public class UserBaseModel {

    /**
     * Ints default to 0 when the key is missing, since Gson builds the object with the implicit
     * no-arg constructor and leaves absent fields alone.
     */
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("mobile")
    @Expose
    private String mobile;

    @SerializedName("email")
    @Expose
    private String email;

    /**
     * A numeric code kept as given; nothing here maps it to a role.
     */
    @SerializedName("type")
    @Expose
    private int type;

    @SerializedName("signedUp")
    @Expose
    private int signedUp;

    /**
     * The number comes in parts as well as whole: countryExt and mobile beside fullMobileNo, each
     * kept as the backend sends it and not joined or checked here.
     */
    @SerializedName("countryExt")
    @Expose
    private String countryExt;

    @SerializedName("fullMobileNo")
    @Expose
    private String fullMobileNo;

    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;

    /**
     * The date of birth stays a string; no parsing or format check happens here.
     */
    @SerializedName("dob")
    @Expose
    private String dob;

    @SerializedName("bio")
    @Expose
    private String bio;

    /**
     * Yes/no values such as this come as ints, so callers compare with numbers rather than
     * booleans; a missing key reads as 0.
     */
    @SerializedName("exists")
    @Expose
    private int exists;

    @SerializedName("isRenewalPending")
    @Expose
    private int isRenewalPending;

    @SerializedName("isSubAdmin")
    @Expose
    private int isSubAdmin;

    @SerializedName("diySubadmin")
    @Expose
    private int diySubadmin;

    @SerializedName("batchFullPermission")
    @Expose
    private int batchFullPermission;

    @SerializedName("courseFullPermission")
    @Expose
    private int courseFullPermission;

    @SerializedName("freeMaterialEnabled")
    @Expose
    private int freeMaterialEnabled;

    @SerializedName("isDiySubAdminSettingEnabled")
    @Expose
    private int isDiySubAdminSettingEnabled;

    @SerializedName("isDiySubAdminPremiumStatus")
    @Expose
    private int isDiySubAdminPremiumStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSignedUp() {
        return signedUp;
    }

    public String getCountryExt() {
        return countryExt;
    }

    public String getFullMobileNo() {
        return fullMobileNo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDob() {
        return dob;
    }

    public String getBio() {
        return bio;
    }

    public int getExists() {
        return exists;
    }

    public int getIsRenewalPending() {
        return isRenewalPending;
    }

    public int getIsSubAdmin() {
        return isSubAdmin;
    }

    public int getDiySubadmin() {
        return diySubadmin;
    }

    public int getBatchFullPermission() {
        return batchFullPermission;
    }

    public int getCourseFullPermission() {
        return courseFullPermission;
    }

    public int getFreeMaterialEnabled() {
        return freeMaterialEnabled;
    }

    public int getIsDiySubAdminSettingEnabled() {
        return isDiySubAdminSettingEnabled;
    }

    public int getIsDiySubAdminPremiumStatus() {
        return isDiySubAdminPremiumStatus;
    }
}
