package co.valmera.app.data.model.dynamiccards.safetynet;

/** The result of the device-integrity check, kept on the Application until it is read. */
public class SafetyNetResponse {
}
