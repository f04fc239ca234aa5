package helpers;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import co.valmera.app.R;

/** Loads a picture from its URL into an ImageView; with no URL the placeholder shows. */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void loadImage(ImageView imageView, String url) {
        if (imageView == null) return;
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.ic_image_placeholder);
            return;
        }
        Glide.with(imageView.getContext()).load(url).placeholder(R.drawable.ic_image_placeholder).into(imageView);
    }

    /** As loadImage(ImageView, String), with the given placeholder. */
    public static void loadImage(ImageView imageView, String url, int placeholder) {
        if (imageView == null) return;
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholder);
            return;
        }
        Glide.with(imageView.getContext()).load(url).placeholder(placeholder).into(imageView);
    }

    /** Density-independent pixels as pixels of this device. */
    public static int dpToPx(float dp) {
        return Math.round(dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    /** Colours the text (textColor) and tints its drawables (tintColor), both as "#RRGGBB". */
    public static void setColors(android.widget.TextView view, String textColor, String tintColor) {
        view.setTextColor(android.graphics.Color.parseColor(textColor));
        int tint = android.graphics.Color.parseColor(tintColor);
        for (android.graphics.drawable.Drawable drawable : view.getCompoundDrawables()) {
            if (drawable != null) drawable.setTint(tint);
        }
    }

    /** Tints a drawable (e.g. a status label's background) in the colour given. */
    public static void setDrawableColor(android.graphics.drawable.Drawable drawable, int color) {
        if (drawable == null) return;
        drawable.mutate().setColorFilter(new android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN));
    }
}
