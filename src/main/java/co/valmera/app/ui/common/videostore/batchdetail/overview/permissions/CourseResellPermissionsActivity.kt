/*
 * Lists a course's resell permissions as check boxes and returns the edited list. Each box writes
 * straight into its SharedPermission, setting isEnabled to 1 or 0, so the list already holds every
 * change when Save puts it in the result with RESULT_OK. Leaving without Save sets no result, so
 * the caller gets RESULT_CANCELED.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.SharedPermission
import co.valmera.app.ui.base.BaseActivity

/**
 * The permissions a course's owner shares with its resellers: each one on or off; Save hands the
 * list back (PARAM_PERMISSIONS_LIST) to the course page, which sends it to the backend.
 */
class CourseResellPermissionsActivity : BaseActivity() {

    private var permissions: ArrayList<SharedPermission> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_resell_permissions)
        title = intent.getStringExtra(PARAM_COURSE_NAME)
        // A missing list gives an empty screen rather than a crash.
        permissions = intent.getParcelableArrayListExtra(PARAM_PERMISSIONS_LIST) ?: ArrayList()
        val list = findViewById<LinearLayout>(R.id.ll_permissions)!!
        for (permission in permissions) {
            val box = CheckBox(this)
            box.text = permission.name
            // Only isEnabled == 1 shows as checked; any other value shows unchecked.
            box.isChecked = permission.isEnabled == 1
            box.setOnCheckedChangeListener { _, checked -> permission.isEnabled = if (checked) 1 else 0 }
            list.addView(box)
        }
        findViewById<android.view.View>(R.id.btn_save_permissions)!!.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(PARAM_PERMISSIONS_LIST, permissions))
            finish()
        }
    }

    companion object {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"
        private const val PARAM_PERMISSIONS_LIST = "PARAM_PERMISSIONS_LIST"

        /** The screen for a course's permissions; null without any permission to show. */
        @JvmStatic
        fun createIntent(context: Context, courseId: Int, courseName: String, subtitle: String,
                         permissions: ArrayList<SharedPermission>, type: Int): Intent? {
            // Callers must handle null, because an empty list opens nothing.
            if (permissions.isEmpty()) return null
            return Intent(context, CourseResellPermissionsActivity::class.java)
                .putExtra(PARAM_COURSE_ID, courseId)
                .putExtra(PARAM_COURSE_NAME, courseName)
                .putExtra("PARAM_SUBTITLE", subtitle)
                .putExtra("PARAM_TYPE", type)
                .putParcelableArrayListExtra(PARAM_PERMISSIONS_LIST, permissions)
        }
    }
}
