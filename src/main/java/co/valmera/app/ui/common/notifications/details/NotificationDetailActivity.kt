/*
 * Shows one notification handed over in the launching Intent and lets the user edit or delete it.
 * onCreate inflates the binding, injects the presenter and attaches this view, then reads the
 * Intent. A missing notification closes the screen; otherwise bindData fills the toolbar, heading,
 * texts, images and a horizontal recipients list. The "PARAM_TYPE" extra picks scheduled or sent
 * mode, which sets the heading style and whether the edit item shows. Editing opens
 * CreateNotificationsActivity and deleting goes through the presenter; either success returns
 * RESULT_OK to the caller and finishes.
 */
package co.valmera.app.ui.common.notifications.details

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import utils.DateUtils2 as DateUtils
import helpers.ImageLoader
import databinding.ActivityNotificationDetailBinding
import javax.inject.Inject

class NotificationDetailActivity : BaseActivity(), RecipientsAdapter.Listener, NotificationDetailView {

    private lateinit var binding: ActivityNotificationDetailBinding

    @Inject
    lateinit var presenter: NotificationDetailPresenter<NotificationDetailView>

    private var adapter: RecipientsAdapter? = null

    private var notificationData: NotificationData? = null

    /**
     * Starts as true, so a missing PARAM_TYPE or any value other than exactly "SENT" is treated as
     * scheduled.
     */
    private var isScheduled: Boolean = true

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * result API requires. Only RESULT_OK from the editor is passed on to this screen's caller; a
     * cancelled edit leaves this screen open showing the old data.
     */
    private val editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs before readIntent so the presenter is injected and attached before any menu action
        // can call it.
        injectDependencies()
        readIntent(intent)
    }

    fun readIntent(intent: Intent) {
        // The key matches the one used when launching the editor, so the same NotificationData
        // object is passed on unchanged.
        notificationData = intent.getParcelableExtra("PARAM_NOTIFICATION_DATA")
        if (intent.hasExtra("PARAM_TYPE") && intent.getStringExtra("PARAM_TYPE") == "SENT") {
            isScheduled = false
        }
        // Without data there is nothing to show, so the screen is left at once and bindData never
        // runs.
        if (notificationData != null){
            bindData()
        }
        else onBackPressed()
    }

    fun injectDependencies() {
        activityComponent?.inject(this)
        presenter.attachView(this)
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.notification_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    @SuppressLint("SetTextI18n")
    fun bindData() {
        setupToolbar()
        if (isScheduled){
            binding.content.heading.text = getString(R.string.scheduled_notifications)
            binding.content.heading.setTextColor(ContextCompat.getColor(this, R.color.absent_red))
            binding.content.heading.setBackgroundColor(ContextCompat.getColor(this, R.color.lightred))
            binding.content.heading.visibility = View.VISIBLE
        }else{
            binding.content.heading.text = getString(R.string.sent_notifications)
            binding.content.heading.setTextColor(ContextCompat.getColor(this, R.color.present_green))
            binding.content.heading.setBackgroundColor(ContextCompat.getColor(this, R.color.lightgreen))
            binding.content.heading.visibility = View.VISIBLE
        }
        // The adapter starts empty and gets its items at the end of bindData, and only if
        // recipients are present.
        val list = arrayListOf<String>()
        adapter = RecipientsAdapter(this, list, false, this)
        binding.recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.recyclerView.adapter = adapter

        // TextUtils.isEmpty counts both null and "" as empty, so either case hides the view.
        if (!TextUtils.isEmpty(notificationData?.type)){
            binding.content.typeText.text = notificationData?.type
        }else{
           binding.content.typeText.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(notificationData?.message)){
            binding.content.messageText.text = notificationData?.message
        }else{
            binding.content.messageText.visibility = View.GONE
        }

        // Dates are parsed with an ISO UTC pattern. An empty date uses INVISIBLE rather than GONE,
        // so the text and icon keep their space in the layout.
        if (!TextUtils.isEmpty(notificationData?.notificationDate)){
            binding.content.dateText.text = notificationData?.notificationDate?.let {
                DateUtils.formatDate(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            }
            binding.content.dateText.visibility = View.VISIBLE
            binding.content.dateIcon.visibility = View.VISIBLE
        }else{
            binding.content.dateText.visibility = View.INVISIBLE
            binding.content.dateIcon.visibility = View.INVISIBLE
        }

        ImageLoader.loadImage(binding.content.iconImage, notificationData?.iconUrl, R.drawable.ic_notification_read)

        if (!TextUtils.isEmpty(notificationData?.imageUrl)){
            binding.content.bannerImage.visibility = View.VISIBLE
            if (notificationData?.imageUrl != null){
                ImageLoader.loadImage(binding.content.bannerImage, notificationData?.imageUrl, R.drawable.course_placeholder )
            }
        }else{
            binding.content.bannerImage.visibility = View.GONE
        }

        // The created-by line needs both values; the format string gets the tutor name first and
        // the formatted creation date second.
        if (!TextUtils.isEmpty(notificationData?.tutorName) && !TextUtils.isEmpty(notificationData?.createdAt)){
            binding.createdByText.text = notificationData?.createdAt?.let {
                String.format(getString(R.string.created_by_at),
                    notificationData?.tutorName,
                    DateUtils.formatDate(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                )
            }
            binding.createdByText.visibility = View.VISIBLE
        }else{
            binding.createdByText.visibility = View.GONE
        }

        // Recipients arrive as one comma-separated string. For example, "Ana,Ben" becomes
        // ["Ana","Ben"]. split does not trim, so "Ana, Ben" yields " Ben". The !! is only reached
        // once the string is known to be non-empty.
        if (!TextUtils.isEmpty(notificationData?.recipients)){
            val recipients = notificationData?.recipients?.split(",")
            adapter?.setRecipients(ArrayList(recipients!!))
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_delete, menu)
        // Sent notifications can only be deleted, so only the delete item stays visible for them.
        if (!isScheduled) menu.findItem(R.id.option_edit).isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.option_edit -> {
                notificationData?.let {
                    val intent = Intent(this, CreateNotificationsActivity::class.java)
                    intent.putExtra("PARAM_NOTIFICATION_DATA", notificationData)
                    editLauncher.launch(intent)
                }
            }
            R.id.option_delete -> {
                notificationData?.let {
                    // Deletion is requested only when the notification has an _id. The outcome
                    // comes back through onDeleteSuccess or onDeleteFailed.
                    notificationData?._id?.let { id ->
                        presenter.deleteNotification(id)
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDeleteSuccess() {
        showToast(getString(R.string.notification_deleted))
        // RESULT_OK tells the launching screen that the notification changed, the same signal a
        // successful edit sends.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onDeleteFailed() {
        showToast(getString(R.string.cant_delete_this_notification))
    }

    /**
     * The position is ignored; every blocked edit shows the same message.
     */
    override fun onEditBlocked(position: Int) {
        showMessageRes(R.string.you_cant_edit_this)
    }

    companion object {
        const val MAX_VISIBLE_ITEMS = 8
    }

}
