package co.valmera.app.data.model.common.acceptance;

/** The user's acceptance of the terms, as the backend sends it. */
public class PermissionAcceptance {
}
