package co.valmera.app.data.model.safetynet;

/**
 * The outcome of checking the device: a verification status (a value of
 * AppConstants.VerificationStatus) and the title and message to show the user about it.
 */
public class DeviceAttestationData {

    private final int verificationStatus;
    private final String title;
    private final String message;

    public DeviceAttestationData(int verificationStatus, String title, String message) {
        this.verificationStatus = verificationStatus;
        this.title = title;
        this.message = message;
    }

    public int getVerificationStatus() {
        return verificationStatus;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
