package co.valmera.app.data.model.login_signup_otp;

/** A guest's details: a guest has a guest id and no role of its own. */
public class GuestLoginDetails extends UserLoginDetails {

    private final int guestId;

    public GuestLoginDetails(int guestId) {
        this.guestId = guestId;
    }

    public int getGuestId() {
        return guestId;
    }
}
