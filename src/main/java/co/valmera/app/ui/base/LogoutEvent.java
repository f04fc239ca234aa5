package co.valmera.app.ui.base;

/**
 * Sent on the application's primary bus when the user must be signed out: the resumed screens
 * open the logout flow.
 */
public class LogoutEvent {
}
