package co.valmera.app.ui.common.videostore.editCourse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.ui.base.BaseActivity
import mc.CourseEditView
import pi.AppConstants
import pi.FileUtils2
import pi.ImageLoader
import s7.ActivityEditCourseBinding
import ob.isValid
import ob.toVisibility
import java.io.File
import java.util.Calendar

class EditCourseActivity : BaseActivity(), CourseEditView {
    internal lateinit var binding: ActivityEditCourseBinding
    private var lastSelectedMode: Int? = null
    private var selectedSubCategoryId: Int? = null
    private var courseUniqueId: String = ""
    private var courseId: Int? = null
    private var categoryAdapter: CategoryPicker? = null
    private var handler: Handler? = null
    private lateinit var calendar: Calendar
    private lateinit var stringList: ArrayList<String>
    private var resellPermissions: ArrayList<ResellPermissionModel> = ArrayList()

    /**
     * Class to generate intents related to this activity
     * */
    companion object IntentFactory {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_IS_RESELLER = "PARAM_IS_RESELLER"
        private const val PARAM_IS_SHAREABLE = "PARAM_IS_SHAREABLE"
        
        /**
         * Get the instance of intent to launch this activity
         * */
        fun createIntent(context: Context, courseId: Int, isResellerCourse: Boolean, isShareableCourse: Boolean): Intent {
            val intent = Intent(context, EditCourseActivity::class.java)
            intent.putExtra(PARAM_COURSE_ID, courseId)
            intent.putExtra(PARAM_IS_RESELLER, isResellerCourse)
            intent.putExtra(PARAM_IS_SHAREABLE, isShareableCourse)
            return intent
        }
    }

    /**
     * Request codes: 233 is the photo picker, 1235 the category item picker, 12323 the resell
     * permissions screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            233 -> if (resultCode == Activity.RESULT_OK && intent?.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS") != null) {
                val selectedAttachmentPath = intent.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                if (!selectedAttachmentPath.isNullOrEmpty()) {
                    // Each picked uri overwrites courseUniqueId, so with several photos only the
                    // last one's path is kept, shown and ratio-checked.
                    selectedAttachmentPath.forEach { uri ->
                        val uFile = FileUtils2.getFilePathFromUri(this, uri.toString())
                        courseUniqueId = uFile
                    }
                    ImageLoader.loadImage(binding.layoutEditCourse.ivCourseImage, courseUniqueId)
                    val courseImageOptions = BitmapFactory.Options()
                    courseImageOptions.inJustDecodeBounds = true
                    // inJustDecodeBounds makes decodeFile fill only outWidth/outHeight and return
                    // no bitmap, so the size is read without loading the image into memory.
                    BitmapFactory.decodeFile(File(courseUniqueId).absolutePath, courseImageOptions)
                    val imageHeight = courseImageOptions.outHeight
                    val imageWidth = courseImageOptions.outWidth
                    // Width over height, e.g. 1600x900 gives about 1.78. If the decode fails both
                    // sizes are -1 and the ratio is 1.0; a zero height gives infinity or NaN.
                    val ratio = imageWidth.toFloat() / imageHeight.toFloat()
                    checkImageAspectRatio(ratio)
                }
            }

            1235 -> if (resultCode == Activity.RESULT_OK && intent?.getParcelableArrayListExtra<NameId>("param_selected_items") != null) {
                val selectedItems = intent.getParcelableArrayListExtra<NameId>("param_selected_items")
                val id = intent.getIntExtra("PARAM_CAT_ID", -1)
                val position = intent.getIntExtra("PARAM_POS", -1)
                // Both extras default to -1 when absent, so the picked items are applied only when
                // the picker returned a real category id and row position.
                if (id != -1 && position != -1) {
                    categoryAdapter?.setSelectedItems(position, selectedItems as ArrayList<NameId>)
                }
            }

            12323 -> if (resultCode == Activity.RESULT_OK && intent != null) {
                val permissions = intent.getParcelableArrayListExtra<ResellPermissionModel>("PARAM_PERMISSIONS_LIST")
                // An empty or missing list keeps the previous permissions instead of clearing
                // them.
                if (!permissions.isNullOrEmpty()) {
                    resellPermissions.clear()
                    resellPermissions.addAll(permissions)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditCourseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        calendar = Calendar.getInstance()
        courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
        // -1 is the default for a missing course id. onBackPressed only starts closing the
        // activity; the rest of onCreate still runs, so the presenter and UI are set up anyway.
        if (courseId == -1) {
            onBackPressed()
        }
        // The presenter must exist before the data manager is read for the validity flag below.
        initPresenter()

        // Multiple validity is only offered for own courses when the flag is set
        stringList = if (getPresenter().getDataManager().getMultipleValidityFlag().isValid() && !intent.getBooleanExtra(PARAM_IS_RESELLER, false) && !intent.getBooleanExtra(PARAM_IS_SHAREABLE, false)) {
            // The order matters: later code may pick the validity type by its index in this list,
            // and MULTIPLE_VALIDITY is only ever last.
            arrayListOf(AppConstants.ValidityType.SINGLE_VALIDITY.value, AppConstants.ValidityType.COURSE_WITH_EXPIRY_DATE.value, AppConstants.ValidityType.LIFETIME_VALIDITY.value, AppConstants.ValidityType.MULTIPLE_VALIDITY.value)
        } else {
            arrayListOf(AppConstants.ValidityType.SINGLE_VALIDITY.value, AppConstants.ValidityType.COURSE_WITH_EXPIRY_DATE.value, AppConstants.ValidityType.LIFETIME_VALIDITY.value)
        }
        setupUi()
        fetchDetails()

        // selectedSubCategoryId is still null here unless fetchDetails set it synchronously, so
        // these three views start in their hidden state.
        binding.layoutEditCourse.subCategoryTitle.visibility = selectedSubCategoryId.isValid().toVisibility()
        binding.layoutEditCourse.subCategoryField.visibility = selectedSubCategoryId.isValid().toVisibility()
        binding.layoutEditCourse.subCategoryDivider.visibility = selectedSubCategoryId.isValid().toVisibility()
        // Created after setup, so anything in onCreate that posts to the handler before this line
        // sees null and posts nothing.
        handler = Handler(Looper.getMainLooper())
    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter().onDetach()
        // Drops pending posts on the main looper so none runs after the activity is destroyed.
        handler?.removeCallbacksAndMessages(null)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
