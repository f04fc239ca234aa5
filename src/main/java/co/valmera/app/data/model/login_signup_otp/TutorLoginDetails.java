/*
 * Holds a tutor's id, profile, premium state and caretaker settings on top of the shared login
 * details, filled through setters because it has no Gson annotations. Fields keep their Java
 * defaults until set: int fields read 0 and object fields read null.
 */
package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.data.model.base.CaretakerPermissionsModel;

/** A signed-in tutor's details. */
public class TutorLoginDetails extends UserLoginDetails {

    private int tutorId;
    private String qualification;
    private int experience;
    /**
     * Boxed, so it stays null until set, unlike premiumStatus, which reads 0; unboxing it without
     * a check throws NullPointerException.
     */
    private Long premiumExpiry;
    private int premiumStatus;
    private String premiumType;
    /**
     * An Integer rather than a boolean: null (not set), 0 and other values can each be told apart,
     * and callers must check for null before comparing it as an int.
     */
    private Integer isCaretaker;
    /**
     * Stored as the reference passed to the setter; getCaretakerPermissions() returns that same
     * object.
     */
    private CaretakerPermissionsModel caretakerPermissions;
    private UpgradeToProModel upgradeToProModel;

    public void setTutorId(int tutorId) {
        this.tutorId = tutorId;
    }

    public void setQualification(String qualification) {
        this.qualification = qualification;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public void setPremiumExpiry(Long premiumExpiry) {
        this.premiumExpiry = premiumExpiry;
    }

    public void setPremiumStatus(int premiumStatus) {
        this.premiumStatus = premiumStatus;
    }

    public void setPremiumType(String premiumType) {
        this.premiumType = premiumType;
    }

    public void setIsCaretaker(Integer isCaretaker) {
        this.isCaretaker = isCaretaker;
    }

    public void setCaretakerPermissions(CaretakerPermissionsModel caretakerPermissions) {
        this.caretakerPermissions = caretakerPermissions;
    }

    public void setUpgradeToProModel(UpgradeToProModel upgradeToProModel) {
        this.upgradeToProModel = upgradeToProModel;
    }

    public int getTutorId() {
        return tutorId;
    }

    public String getQualification() {
        return qualification;
    }

    public int getExperience() {
        return experience;
    }

    public Long getPremiumExpiry() {
        return premiumExpiry;
    }

    public int getPremiumStatus() {
        return premiumStatus;
    }

    public String getPremiumType() {
        return premiumType;
    }

    public Integer getIsCaretaker() {
        return isCaretaker;
    }

    public CaretakerPermissionsModel getCaretakerPermissions() {
        return caretakerPermissions;
    }

    public UpgradeToProModel getUpgradeToProModel() {
        return upgradeToProModel;
    }
}
