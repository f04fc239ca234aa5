package utils;

import android.view.View;
import android.view.ViewGroup;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import dynamicscreen.OpenDynamicScreen;

/**
 * Loads images into views (through Glide), styles texts with colours given as "#RRGGBB", and
 * turns touch on or off for a whole view tree, e.g. while a screen is busy.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    /** A text colour for the normal state and one for the pressed/selected state. */
    public static void setTextColor(TextView view, String color, String selectedColor) {
        int normal = Color.parseColor(color);
        int selected = Color.parseColor(selectedColor);
        view.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{selected, selected, normal}));
    }

    /** The deeplink of the dynamic screen that is open, or null when none is. */
    public static DeeplinkModel getDeeplinkModel() {
        OpenDynamicScreen factory = OpenDynamicScreen.getInstance();
        return factory != null ? factory.getDeeplinkModel() : null;
    }

    /** A person's picture from its URL; with no URL, the plain avatar (the name is its description). */
    public static void load(ImageView view, String url, String name) {
        view.setContentDescription(name);
        if (TextUtils.isEmpty(url)) {
            Glide.with(view).clear(view);
            view.setImageResource(R.drawable.ic_profile_placeholder);
        } else {
            Glide.with(view).load(url).placeholder(R.drawable.ic_profile_placeholder).into(view);
        }
    }

    /** A picture from its URL, with the placeholder while it loads and when there is no URL. */
    public static void load(ImageView view, String url, int placeholder) {
        if (TextUtils.isEmpty(url)) {
            Glide.with(view).clear(view);
            view.setImageResource(placeholder);
        } else {
            Glide.with(view).load(url).placeholder(placeholder).into(view);
        }
    }

    /** A picture from its URL, with the placeholder drawable while it loads and when there is no URL. */
    public static void load(ImageView view, String url, android.graphics.drawable.Drawable placeholder) {
        if (TextUtils.isEmpty(url)) {
            Glide.with(view).clear(view);
            view.setImageDrawable(placeholder);
        } else {
            Glide.with(view).load(url).placeholder(placeholder).into(view);
        }
    }

    /** A picture from a local file path. */
    public static void loadFile(ImageView view, String path) {
        if (TextUtils.isEmpty(path)) return;
        Glide.with(view).load(new File(path)).into(view);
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

    /** The text colour given as "#RRGGBB", or the default one when it is missing or does not parse. */
    public static void setTextColorOrDefault(TextView view, String color, String defaultColor) {
        int parsed;
        try {
            parsed = Color.parseColor(color);
        } catch (RuntimeException e) {
            parsed = Color.parseColor(defaultColor);
        }
        view.setTextColor(parsed);
    }

    /** Tints a background drawable with the colour given. */
    public static void tintBackground(android.graphics.drawable.Drawable background, int color) {
        if (background != null) androidx.core.graphics.drawable.DrawableCompat.setTint(background.mutate(), color);
    }

    /** Whether a text view cuts its text short (an ellipsis on its last line). */
    public static boolean isEllipsized(TextView view) {
        android.text.Layout layout = view.getLayout();
        return layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    /** A text colour given as "#RRGGBB", or the default colour when none is given. */
    public static void setTextColor(TextView view, String color, int defaultColor) {
        view.setTextColor(color != null && !color.isEmpty() ? Color.parseColor(color) : defaultColor);
    }

    public static int getColor(android.content.Context context, int colorRes) {
        return androidx.core.content.ContextCompat.getColor(context, colorRes);
    }

    /** Sets the background, tinted with the colour given as "#RRGGBB" or else the default colour. */
    public static void setBackgroundTint(android.graphics.drawable.Drawable background, android.view.View view,
                                         String color, int defaultColor) {
        tintBackground(background, color != null && !color.isEmpty() ? Color.parseColor(color) : defaultColor);
        view.setBackground(background);
    }
}
