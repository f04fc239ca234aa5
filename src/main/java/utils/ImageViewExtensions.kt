package utils

import android.widget.ImageView

/** Loads the picture at url (see pi.ImageLoader); the placeholder shows until then, or with no url. */
fun ImageView.loadImage(url: String?, placeholder: Int) {
    pi.ImageLoader.loadImage(this, url, placeholder)
}
