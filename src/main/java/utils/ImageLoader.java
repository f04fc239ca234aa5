package utils;

import android.view.View;
import android.view.ViewGroup;

/** Turns touch on or off for a whole view tree, e.g. while a screen is busy. */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void setTouchEnabled(ViewGroup viewGroup, boolean enabled) {
        viewGroup.setEnabled(enabled);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setTouchEnabled((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }
}
