package co.valmera.app.data.model.signups;

/** A country of the sign-up list. */
public class CountryResponse {
}
