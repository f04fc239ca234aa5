package co.valmera.app.data.model.base;

import permissions.AppPermission;

/**
 * One entry of the permission rationale dialog: the permission asked for, its title, the text
 * that says why it is needed, and its icon.
 */
public class Permissions {

    private final AppPermission permission;
    private final String title;
    private final String text;
    private final int iconRes;

    public Permissions(AppPermission permission, String title, String text, int iconRes) {
        this.permission = permission;
        this.title = title;
        this.text = text;
        this.iconRes = iconRes;
    }

    public AppPermission getPermission() {
        return permission;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getIconRes() {
        return iconRes;
    }
}
