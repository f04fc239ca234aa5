package droidninja.filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * The stand-in picker's screen: opens the system's image picker and hands back up to the
 * maximum count of picked images in "SELECTED_PHOTOS" (documents, with EXTRA_DOCS: any file, in
 * "SELECTED_DOCS"); backing out returns RESULT_CANCELED.
 */
class FilePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val theme = intent.getIntExtra(EXTRA_THEME, 0)
        if (theme != 0) setTheme(theme)
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 1)
        val pick = Intent(Intent.ACTION_GET_CONTENT)
            .setType(if (intent.getBooleanExtra(EXTRA_DOCS, false)) "*/*" else "image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
        if (pick.resolveActivity(packageManager) == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        startActivityForResult(pick, PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK) return
        val maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 1)
        val picked = ArrayList<Uri>()
        val clip = data?.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) picked.add(clip.getItemAt(i).uri)
        } else {
            data?.data?.let { picked.add(it) }
        }
        if (resultCode == Activity.RESULT_OK && picked.isNotEmpty()) {
            val selected = ArrayList(picked.take(maxCount))
            val key = if (intent.getBooleanExtra(EXTRA_DOCS, false)) SELECTED_DOCS else SELECTED_PHOTOS
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra(key, selected))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        const val EXTRA_MAX_COUNT = "EXTRA_MAX_COUNT"
        const val EXTRA_THEME = "EXTRA_THEME"
        const val SELECTED_PHOTOS = "SELECTED_PHOTOS"
        const val SELECTED_DOCS = "SELECTED_DOCS"
        const val EXTRA_DOCS = "EXTRA_DOCS"
        private const val PICK = 1
    }
}
