/*
 * Each constant holds the Manifest.permission string of the same name, fixed when the constant is
 * built. PermissionManager checks and requests by that string and matches the system's answers
 * back to constants by it.
 */
package permissions;

import android.Manifest;

/** The runtime permissions the app asks for; toString() gives the Android permission name. */
public enum AppPermission {
    CAMERA(Manifest.permission.CAMERA),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
    WRITE_CONTACTS(Manifest.permission.WRITE_CONTACTS),
    READ_CONTACTS(Manifest.permission.READ_CONTACTS),
    RECEIVE_SMS(Manifest.permission.RECEIVE_SMS),
    SEND_SMS(Manifest.permission.SEND_SMS),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
    /**
     * The READ_MEDIA_ permissions exist from API level 33 onward.
     */
    READ_MEDIA_AUDIO(Manifest.permission.READ_MEDIA_AUDIO),
    READ_MEDIA_IMAGES(Manifest.permission.READ_MEDIA_IMAGES),
    READ_MEDIA_VIDEO(Manifest.permission.READ_MEDIA_VIDEO);

    private final String permission;

    AppPermission(String permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        return permission;
    }
}
