package com.xprep.library.doodling

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.xprep.library.doodling.models.SelectedFile

/**
 * Stand-in for the xprep doodling library's image editor (the library is not served here; it is a
 * renderer): it offers no drawing and hands the images of "FILE_PATHS_LIST" back unedited in
 * "EDITED_IMAGE_PATHS", as the editor does when the user is done.
 */
class DoodleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val files = intent.getParcelableArrayListExtra<SelectedFile>("FILE_PATHS_LIST") ?: ArrayList()
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra("EDITED_IMAGE_PATHS", files)
            .putExtra("IS_MORE_IMAGES_REQUEST", false))
        finish()
    }
}
