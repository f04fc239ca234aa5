/*
 * Shows a document passed in the launching intent, either a remote URL or a local file that may be
 * encrypted. On each resume, onResume first clears leftover temporary files, then picks a branch:
 * URLs ending in .pdf are downloaded into the cache and rendered, other URLs are loaded as an
 * image, and local files are rendered directly or decrypted to a temporary copy first. Every PDF
 * path ends in showPdf, whose callbacks hide the progress layout on success or finish the activity
 * on any load or page error. The isRequestInProgress flag and tempFile are shared across these
 * steps, and tempFile is deleted when the activity is destroyed.
 */
package co.valmera.app.ui.common.pdfview

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import viewextensions.isTrue
import helpers.ImageLoader
import storage.FileDecryptor
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.File
import java.util.Locale

class PdfViewerActivity : BaseActivity() {
    private var pdfView: PDFView? = null
    private var progressBarLayout: LinearLayout? = null
    private var docImageView: ImageView? = null
    protected var toolbar: Toolbar? = null
    protected var descriptionView: TextView? = null
    private var isRequestInProgress: Boolean = false
    private var docName: String? = null
    private var docDescription: String? = null
    private var isDescriptionVisible: Boolean = true

    private var tempFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE is set before the content view so the window is never captured in
        // screenshots or shown on non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_pdf_viewer)
        pdfView = findViewById(R.id.pdfView)
        progressBarLayout = findViewById(R.id.ll_pdf_pb)
        docImageView = findViewById(R.id.iv_doc)
        toolbar = findViewById(R.id.toolbar)
        descriptionView = findViewById(R.id.tv_description)
    }

    override fun onDestroy() {
        super.onDestroy()
        tempFile?.delete()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // When the base class reports isAdbEnabled, only the dialog is shown and no document is
        // loaded on this resume.
        if (isAdbEnabled) {
            showContentDialog()
            return
        }

        // Runs on every resume, before any load, so temporary copies left by earlier instances are
        // removed from the cache.
        clearTempFiles()
        if (intent.hasExtra("PARAM_DOC_URL")) {
            val docUrl = intent.getStringExtra("PARAM_DOC_URL")

            docName = intent.getStringExtra("PARAM_DOC_NAME")
            docDescription = intent.getStringExtra("PARAM_DOC_DESCRIPTION")

            if (isOnline()) {
                loadDocument(docUrl)
            } else {
                showMessage(R.string.no_internet_connection)
                // Without a connection the URL branch cannot load anything, so the activity closes
                // after the message.
                finish()
            }
        } else if (intent.hasExtra("PARAM_DOC_FILE")) {
            // Nothing in the local-file branch resets this flag, so a file is rendered only once
            // per activity instance.
            if (isRequestInProgress) {
                return
            }
            isRequestInProgress = true
            pdfView?.visibility = View.VISIBLE

            // The flag is read as an Int extra and missing extras default to 0.
            val isEncrypted = intent != null && intent.hasExtra("PARAM_IS_ENCRYPTED") && intent.getIntExtra("PARAM_IS_ENCRYPTED", 0).isTrue()

            if (isEncrypted) {
                val file = File(intent.getStringExtra("PARAM_DOC_FILE").orEmpty())

                try {
                    tempFile = FileDecryptor.decrypt(this, file)

                    showPdf(tempFile)
                } catch (e: Exception) {
                    showToast(getString(R.string.file_missing_error))

                    tempFile?.delete()
                    file.delete()

                    finish()
                }
            } else {
                showPdf(File(intent.getStringExtra("PARAM_DOC_FILE").orEmpty()))
            }
        } else {
            // An intent with neither a URL nor a file extra has nothing to show.
            finishActivity(true)
        }
    }

    private fun clearTempFiles() {
        // Matches by substring, not prefix, so any cache file whose name contains FILE_PREFIX is
        // deleted; a null listing means there is nothing to clear.
        val files = File(cacheDir, ".").listFiles { file -> isPrefixedFile(file) } ?: return

        for (file in files) {
            file.delete()
        }
    }

    fun loadDocument(docUrl: String?) {
        // onResume can fire repeatedly, so this guard starts at most one load per activity
        // instance. The flag is reset when a download fails.
        if (isRequestInProgress) {
            return
        }

        isRequestInProgress = true

        val isPdf = docUrl?.lowercase(Locale.getDefault())?.endsWith(".pdf") == true
        if (isPdf) {
            pdfView?.visibility = View.VISIBLE
            downloadPdf(docUrl)
        } else {
            if (!TextUtils.isEmpty(docName)) {
                toolbar?.visibility = View.VISIBLE
                setSupportActionBar(toolbar)
                if (supportActionBar != null) {
                    supportActionBar?.title = docName

                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                }
            }

            if (!TextUtils.isEmpty(docDescription)) {
                descriptionView?.visibility = View.VISIBLE
                descriptionView?.text = docDescription
            }

            docImageView?.visibility = View.VISIBLE
            // Tapping the image shows or hides the description overlay.
            docImageView?.setOnClickListener { toggleDescription() }
            ImageLoader.loadImage(docImageView, docUrl, R.drawable.image_placeholder)
            // The progress layout is hidden as soon as image loading starts, not when it finishes.
            progressBarLayout?.visibility = View.GONE
        }
    }

    private fun toggleDescription() {
        if (isDescriptionVisible) {
            isDescriptionVisible = false
            // INVISIBLE keeps the description's layout space, so the image does not shift when it
            // is toggled.
            descriptionView?.visibility = View.INVISIBLE

        } else {
            isDescriptionVisible = true
            descriptionView?.visibility = View.VISIBLE
        }
    }

    private fun downloadPdf(docUrl: String?) {
        try {
            // The suffix has no dot, so the name looks like "prefix123pdf"; it still contains
            // FILE_PREFIX and is swept by clearTempFiles.
            tempFile = File.createTempFile(FILE_PREFIX, "pdf", cacheDir)
            // The download writes into cacheDir under the temp file's name, so tempFile points at
            // the downloaded bytes once it completes.
            AndroidNetworking.download(docUrl, cacheDir.path, tempFile?.name)
                .build()
                .startDownload(object : DownloadListener {
                    override fun onError(anError: ANError) {
                        // A failed download shows a toast, hides the progress bar and allows a new
                        // load on the next resume. The activity is not finished.
                        Toast.makeText(this@PdfViewerActivity, anError.errorCode.toString() + ": " + (anError.errorDetail ?: ""), Toast.LENGTH_SHORT).show()
                        progressBarLayout?.visibility = View.GONE
                        isRequestInProgress = false
                    }

                    override fun onDownloadComplete() {
                        // isRequestInProgress stays true after success, so later resumes do not
                        // download again.
                        showPdf(tempFile)
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showPdf(file: File?) {
        // The whole builder chain is skipped when pdfView is null, and a null file is passed
        // straight to the library.
        pdfView?.fromFile(file)
            ?.enableSwipe(true)
            ?.swipeHorizontal(false)
            ?.enableDoubletap(true)
            ?.defaultPage(0)
            ?.onError { t -> onPdfLoadError(t) }
            ?.onPageError { page, t -> onPdfPageError(page, t) }
            ?.onPageChange { page, _ -> onPageChanged(page) }
            ?.onLoad { page -> onPdfLoaded(page) }
            ?.enableAnnotationRendering(true)
            ?.password(null)
            ?.scrollHandle(DefaultScrollHandle(this, true))
            ?.enableAntialiasing(true)
            ?.spacing(0)
            ?.autoSpacing(false)
            ?.linkHandler(DefaultLinkHandler(pdfView))
            ?.pageFitPolicy(FitPolicy.WIDTH)
            ?.pageSnap(true)
            ?.pageFling(false)
            ?.nightMode(false)
            ?.load()
    }

    fun onPageChanged(page: Int) {}

    /**
     * nbPages is the page count reported by the library and is not used here.
     */
    private fun onPdfLoaded(nbPages: Int) {
        progressBarLayout?.visibility = View.GONE
        pdfView?.visibility = View.VISIBLE
    }

    private fun onPdfLoadError(t: Throwable) {
        finishActivity(true)
    }

    private fun onPdfPageError(page: Int, t: Throwable) {
        finishActivity(true)
    }

    fun finishActivity(isError: Boolean) {
        finish()
    }

    companion object {
        private const val FILE_PREFIX = "prefix"

        private fun isPrefixedFile(file: File): Boolean {
            return file.name.contains(FILE_PREFIX)
        }
    }
}
