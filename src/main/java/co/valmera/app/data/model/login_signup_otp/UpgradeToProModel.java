package co.valmera.app.data.model.login_signup_otp;

/** The upgrade-to-pro offer sent with a tutor's details. */
public class UpgradeToProModel {
}
