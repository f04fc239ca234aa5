package utils

import android.widget.ImageView

/** Loads the picture at url (see helpers.ImageLoader); the placeholder shows until then, or with no url. */
fun ImageView.loadImage(url: String?, placeholder: Int) {
    helpers.ImageLoader.loadImage(this, url, placeholder)
}
