package pi;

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

    /** Tints a drawable (e.g. a status label's background) in the colour given. */
    public static void setDrawableColor(android.graphics.drawable.Drawable drawable, int color) {
        if (drawable == null) return;
        drawable.mutate().setColorFilter(new android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN));
    }
}
