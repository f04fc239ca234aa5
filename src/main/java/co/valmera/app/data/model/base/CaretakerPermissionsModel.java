package co.valmera.app.data.model.base;

/** What a caretaker (a tutor's helper) may do, as the backend sends it. */
public class CaretakerPermissionsModel {
}
