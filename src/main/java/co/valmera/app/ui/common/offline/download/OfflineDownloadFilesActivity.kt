/*
 * Shows the user's offline course downloads in a searchable, sortable list and lets them open
 * documents, play videos, remove items and re-sync DRM videos. onCreate injects and attaches the
 * presenter and reads the course name, then asks the presenter for content. The presenter answers
 * through the DownloadView callbacks, chiefly onListFetched, which rebuilds the adapter from
 * contentMap. onListFetched then checks DRM keys off the main thread and offers a sync. Events on
 * the application's live bus and download-manager callbacks either patch one row's status or
 * trigger a full refetch. Search text passes through a debounced subject into the adapter's
 * filter.
 */
package co.valmera.app.ui.common.offline.download

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import listeners.ActionCallback
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.manager.OfflineDownloadManager
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.common.offline.player.OfflineDrmHelper
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import databinding.ActivityOfflineDownloadFilesBinding
import databinding.SortBottomSheetBinding
import dialogs.ConfirmDialog
import dialogs.ConfirmationDialog
import constants.AppConstants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import utils.FileUtils2
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import downloads.DownloadPresenter
import downloads.DownloadView
import models.CourseDownloadGroup
import models.CourseItem
import utils.ViewUtils

class OfflineDownloadFilesActivity : BaseActivity(), DownloadView,
    OfflineDownloadManager.Callback {

    companion object

    private lateinit var binding: ActivityOfflineDownloadFilesBinding

    /**
     * Holds the raw checked radio button id from the sort sheet, not the 0–3 sort code passed to
     * the adapter.
     */
    private var sortOption = 0
    private var adapter: OfflineDownloadAdapter? = null
    private var courseName: String? = null
    private var searchDisposable: Disposable? = null
    private var searchSubject: PublishSubject<String>? = null
    private var downloadManager: DownloadManager? = null
    private var offlineManager: OfflineDownloadManager? = null
    private var compositeDisposable: CompositeDisposable? = null
    /**
     * Keyed by item id, so items with a repeated id collapse to the last one seen; rebuilt on
     * every fetch.
     */
    private val contentMap = HashMap<String, CourseItem>()
    /**
     * Ids of DRM videos whose license key passed OfflineDrmHelper.isKeyValid, mapped to their
     * stored path; filled on an IO coroutine in onListFetched.
     */
    private val pathMap = HashMap<String, String>()

    @Inject
    lateinit var presenter: DownloadPresenter<DownloadView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOfflineDownloadFilesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        initPresenter()
        setupSearch()

        offlineManager = (application as ValmeraApplication).offlineDownloadManager
        downloadManager = (application as ValmeraApplication).downloadManager
        compositeDisposable = CompositeDisposable()

        adapter = OfflineDownloadAdapter(arrayListOf(), arrayListOf(), object : OfflineDownloadAdapter.Listener {
            // Statuses 0, -1 and 2 do nothing, and statuses 3 and 4 ask to remove the item. Any
            // other status opens the player with the path as an HLS URI, converting host, courseId
            // and type from strings with toInt.
            override fun onContentClicked(content: CourseItem) {
                if (content.status == 0
                    || content.status == -1
                    || content.status == 2
                ) {
                    // Nothing to open in these download states
                    return
                }
                if (content.status == 4 || content.status == 3) {
                    confirmRemove(content)
                } else {
                    // Start player activity
                    val playerConfig = (application as ValmeraApplication).createRenderersFactory(true)
                    offlineManager?.openPlayer(
                        supportFragmentManager,
                        content.title,
                        Uri.parse(content.path),
                        ".m3u8",
                        playerConfig,
                        false,
                        content.host.toInt(),
                        content.id,
                        content.courseId.toInt(),
                        content.type.toInt()
                    )
                }
            }

            // An existing PDF opens in PdfViewerActivity with the encryption flag converted by
            // toInt. Other existing files go to FileUtils2. A missing file has its record removed
            // for the current course and a toast is shown.
            override fun onDocumentClicked(content: CourseItem) {
                if (File(content.localPath).exists()) {
                    // Open the doc
                    if (ViewUtils.isPdfType(content.mimeType)) {
                        startActivity(Intent(this@OfflineDownloadFilesActivity, PdfViewerActivity::class.java)
                                .putExtra("PARAM_DOC_NAME", content.title)
                                .putExtra("PARAM_DOC_DESCRIPTION", content.description)
                                .putExtra("PARAM_DOC_FILE", content.localPath)
                                .putExtra("PARAM_IS_ENCRYPTED", content.isEncrypted.toInt()))
                    } else {
                        FileUtils2.openFile(this@OfflineDownloadFilesActivity, File(content.localPath))
                    }
                } else {
                    // Handle missing file
                    presenter.removeContent(content.id, courseName)
                    showToast(getString(R.string.file_missing_error))
                }
            }

            // Called by the adapter, for example after filtering, so a search with zero matches
            // swaps the list for the empty state.
            override fun onItemCountChanged(itemCount: Int) {
                binding.emptyState.root.visibility = ViewUtils.toVisibility(itemCount <= 0)
                binding.swipeRefresh.visibility = ViewUtils.toVisibility(itemCount > 0)
            }

            override fun onVideoMissing(content: CourseItem) {
                println("NA VIDEO")
                showMissingVideoDialog()
            }

            // Records the playback through the presenter before launching the player. The
            // watermark flag is null when organizationDetails returns null. The request code is
            // not checked in onActivityResult.
            override fun onPlayRequested(content: CourseItem) {
                presenter.recordPlayback(content)
                startActivityForResult(
                    ExoPlayerActivity.createIntent(
                        this@OfflineDownloadFilesActivity,
                        content,
                        null,
                        presenter.organizationDetails()?.isWatermarkActive
                    ),
                    112
                )
            }
        })

        val layoutManager = LinearLayoutManager(this)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        binding.recyclerView.adapter = adapter

        // Consume live bus for download updates
        compositeDisposable?.add(
            (applicationContext as ValmeraApplication).liveEventBus.toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ event ->
                    if (event is DownloadSocketEvent) {
                        val id = event.id
                        if (id != null) {
                            adapter?.updateStatus(id, event.status)
                        }
                    } else if (event is DownloadUpdateSocketEvent) {
                        refreshContent()
                    }
                }, { e ->
                    Log.d("sdf", e.message.toString())
                })
        )

        // courseName is null unless the activity was started with PARAM_COURSE_NAME, and
        // initPresenter has already set it by this point.
        presenter.fetchContent(courseName)

        // The spinner is cleared at once, so any spinner shown afterwards comes from the presenter
        // calling showProgress2 and hideProgress.
        binding.swipeRefresh.setOnRefreshListener {
            refreshContent()
            binding.swipeRefresh.isRefreshing = false
        }

        binding.sortButton.setOnClickListener { showSortSheet() }
    }

    /**
     * Presenter-driven loading indicator, reusing the swipe-to-refresh spinner.
     */
    override fun showProgress2() {
        if (binding.swipeRefresh != null) {
            binding.swipeRefresh.isRefreshing = true
        }
    }

    override fun hideProgress() {
        if (binding.swipeRefresh != null) {
            binding.swipeRefresh.isRefreshing = false
        }
    }

    /**
     * OfflineDownloadManager.Callback hook; reloads the list with the same course filter as the
     * initial fetch.
     */
    override fun onDownloadsChanged() {
        presenter.fetchContent(courseName)
    }

    override fun refreshContent() {
        presenter.fetchContent(courseName)
    }

    /**
     * Rebuilds both maps from scratch, then updates the title, adapter, count and visibility, then
     * starts the DRM key check.
     */
    override fun onListFetched(data: ArrayList<CourseItem>) {
        contentMap.clear()
        pathMap.clear()

        data.forEach { item ->
            contentMap[item.id] = item
        }

        // finish() does not return from this method, so the remaining view updates and the
        // coroutine still run on a finishing activity.
        if (contentMap.isEmpty()) {
            finish()
        }
        // With the course-name extra the title is the course name. Otherwise it is the downloads
        // string formatted with 0.
        val isRoot = intent.hasExtra("PARAM_COURSE_NAME")
        if (isRoot) {
            supportActionBar?.setTitle(courseName)
        } else {
            supportActionBar?.setTitle(getString(R.string.my_downloads_with_size, 0))
        }

        adapter?.setItems(contentMap)

        // Counts distinct ids, while the visibility checks below use the raw list size. For
        // example, 4 items where two share an id show "(3)".
        binding.countText.text = "(${contentMap.size})"
        binding.searchBar.searchContainer.visibility = ViewUtils.toVisibility(data.size > 0)
        binding.emptyState.root.visibility = ViewUtils.toVisibility(data.size <= 0)
        binding.swipeRefresh.visibility = ViewUtils.toVisibility(data.size > 0)
        binding.searchBar.syncContainer.visibility = ViewUtils.toVisibility(data.size > 0)

        // Only items with status 3 are checked, and only if they are not documents and have a
        // non-empty licenseUrl. A null assetId is passed as "".
        CoroutineScope(Dispatchers.IO).launch {
            data.forEach { item ->
                if (item.status != 3
                    || item.type == AppConstants.ContentType.DOCUMENT.value.toString()
                    || !ViewUtils.isNotNullOrEmpty(item.licenseUrl)
                ) {
                    return@forEach
                }

                if (OfflineDrmHelper.isKeyValid(item.licenseUrl, item.assetId ?: "")) {
                    pathMap[item.id] = item.path
                }
            }

            // With no valid keys, no snackbar is shown. Otherwise the adapter receives the paths
            // and an indefinite snackbar offers Sync all.
            withContext(Dispatchers.Main) {
                if (pathMap.isEmpty()) return@withContext
                adapter?.setDownloadedPaths(pathMap)
                Snackbar.make(
                    binding.offlineDownloadsLayout,
                    getString(R.string.drm_video_sync_required),
                    Snackbar.LENGTH_INDEFINITE
                ).setAction(getString(R.string.sync_all)) {
                    // When online, syncContent is called once per entry and each call gets the
                    // total count. For example, 3 entries give 3 calls, each with size 3.
                    if (isOnline()) {
                        pathMap.forEach {
                            presenter.syncContent(it.key, it.value, pathMap.size)
                        }
                    } else {
                        showToast(getString(R.string.no_network_connectivity))
                    }
                }.show()
            }
        }
    }

    override fun onContentFetched(data: ArrayList<CourseItem>, path: String) {

    }

    /**
     * Any request code with RESULT_OK refetches, including the player launched with request code
     * 112.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            refreshContent()
        }
    }

    override fun onCourseGroupsFetched(downloadGroups: ArrayList<CourseDownloadGroup>) {

    }

    override fun onEmpty() {

    }

    /**
     * Ends the live-bus and search subscriptions, then sets RESULT_OK for the caller.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable?.dispose()
        searchDisposable?.dispose()
        setResult(Activity.RESULT_OK)
    }

    /**
     * The toolbar up arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * The initial title is replaced once onListFetched runs.
     */
    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(getString(R.string.offline_downloads))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_white, 0, 0, 0)
    }

    /**
     * Injection must happen before anything touches presenter. Reading courseName here lets the
     * first fetchContent in onCreate use it.
     */
    private fun initPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)

        if (intent.hasExtra("PARAM_COURSE_NAME")) {
            courseName = intent.getStringExtra("PARAM_COURSE_NAME")
        }
    }

    private fun setupSearch() {
        binding.searchBar.searchEdit.setHint(getString(R.string.search_content))
        binding.searchBar.searchContainer.visibility = View.VISIBLE

        // The subject is created after this listener is attached, hence the safe call. Text typed
        // before creation would be dropped.
        binding.searchBar.searchEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }
        })

        searchSubject = PublishSubject.create()
        // Debounce waits 750 ms after the last keystroke. Typing "abc" quickly filters once, with
        // "abc". Both branches pass the text through, so an empty string clears the filter.
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                if (it == "") {
                    adapter?.filter?.filter("")
                } else {
                    adapter?.filter?.filter(it)
                }
            }, { e ->
                e.printStackTrace()
            })
    }

    /**
     * On confirm, a document is deleted from disk by localPath, while any other item is removed
     * from the media DownloadManager using its path as the download id. In both cases the
     * presenter then removes the record.
     */
    fun confirmRemove(content: CourseItem) {
        val dialog = ConfirmationDialog.newInstance(
            getString(R.string.cancel_caps),
            getString(R.string.yes_remove),
            getString(R.string.are_you_sure_wanna_remove_this_content_from_offline_downloads),
            null)

        dialog.setListener(object : ActionCallback {
            override fun onConfirm() {
                if (content.type == AppConstants.ContentType.DOCUMENT.value.toString()) {
                    File(content.localPath).delete()
                } else {
                    downloadManager?.removeDownload(content.path)
                }
                presenter.removeContent(content.id, courseName)
                dialog.dismiss()
            }

            override fun onCancel() {
                dialog.dismiss()
            }
        })

        dialog.show(supportFragmentManager, "DD")
    }

    fun showSortSheet() {
        val sheet = BottomSheetDialog(this)
        val sortBinding = SortBottomSheetBinding.inflate(layoutInflater)
        // Stays 0 unless Apply is pressed, so Cancel or swiping the sheet away still calls
        // sortBy(0) on dismiss.
        var selectedOption = 0

        sortBinding.applyButton.setOnClickListener {
            sortOption = sortBinding.sortGroup.checkedRadioButtonId
            // Maps the checked radio id to the adapter's sort code. No selection, which has id -1,
            // falls to 0.
            selectedOption = when (sortOption) {
                R.id.radio_btn_one -> 1
                R.id.radio_btn_three -> 3
                R.id.radio_btn_two -> 2
                else -> 0
            }
            sheet.dismiss()
        }

        // Sorting runs on every dismiss, whether from Apply, Cancel or an outside touch.
        sheet.setOnDismissListener {
            adapter?.sortBy(selectedOption)
        }

        sortBinding.cancelButton.setOnClickListener {
            sheet.dismiss()
        }

        sheet.setContentView(sortBinding.root)
        sheet.show()
    }

    /**
     * The dialog cannot be cancelled and both button handlers do nothing. A new dialog is built on
     * each call, so the isShowing check always passes.
     */
    fun showMissingVideoDialog() {
        val dialog = ConfirmDialog(
            this,
            1,
            R.drawable.ic_warning_orange,
            getString(R.string.video_file_missing_deleted),
            getString(R.string.video_file_missing_message),
            getString(R.string.okay),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(dialogType: Int) {
                }

                override fun onNegativeClick(dialogType: Int) {
                }
            },
            false,
            "",
            false
        )

        dialog.setCancelable(false)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }
}
