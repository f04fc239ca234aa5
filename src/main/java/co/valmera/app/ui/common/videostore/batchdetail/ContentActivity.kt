/*
 * Lists one folder of a course's content and lets the user walk down into its sub-folders.
 * onCreate reads the course, batch code, folder and title from the intent, attaches the presenter
 * and asks it for the folder's contents. The presenter answers through showContents, which refills
 * the contents list that the inner adapter reads. Tapping a folder row starts another
 * ContentActivity for that folder, so nested folders form a stack of screens. A RESULT_OK from a
 * child finishes this screen with RESULT_OK too, which passes it up to whoever opened the top
 * folder.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityContentBinding
import coursedetail.ContentPresenter
import coursedetail.ContentView
import javax.inject.Inject

/**
 * A folder of a course's content (a batch's top folder is -1): its folders, videos, documents and
 * tests. A folder opens in its own screen; a purchase made there (RESULT_OK) is handed back.
 */
class ContentActivity : BaseActivity(), ContentView {

    @Inject
    lateinit var presenter: ContentPresenter<ContentView>

    private lateinit var binding: ActivityContentBinding
    /**
     * Rows read by ContentAdapter. Only showContents changes it, and it does so in place, so the
     * adapter always reads this same list.
     */
    private val contents = ArrayList<ContentBaseModel>()
    private var courseId = -1
    /**
     * Stays -1 unless the intent gives a folder. onCreate may replace it with the id of
     * PARAM_CONTENT_MODEL.
     */
    private var folderId = -1
    private var batchCode: String? = null
    private var amount = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection must run before onAttach, because presenter is lateinit and reading it earlier
        // would throw.
        activityComponent.inject(this)
        presenter.onAttach(this)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra("PARAM_TITLE")

        courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        folderId = intent.getIntExtra("PARAM_FOLDER_ID", -1)
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        amount = intent.getLongExtra("PARAM_AMOUNT", 0L)
        (intent.getSerializableExtra("PARAM_CONTENT_MODEL") as? ContentBaseModel)?.let { folderId = it.id }

        binding.rvContents.layoutManager = LinearLayoutManager(this)
        binding.rvContents.adapter = ContentAdapter()
        // The adapter is set first, so showContents always finds an adapter to notify. folderId
        // here is the model's id whenever PARAM_CONTENT_MODEL was passed, because that extra is
        // read after PARAM_FOLDER_ID.
        presenter.getContents(courseId, batchCode, folderId)
    }

    override fun showContents(contents: ArrayList<ContentBaseModel>) {
        this.contents.clear()
        this.contents.addAll(contents)
        binding.rvContents.adapter?.notifyDataSetChanged()
        // Checks the new list, so an empty folder shows tvEmpty instead of rows.
        binding.tvEmpty.visibility = if (contents.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openFolder(model: ContentBaseModel) {
        // The child gets the same course, batch code and amount, plus the folder's id and its name
        // as the title. No PARAM_CONTENT_MODEL is sent, so the child keeps this folderId.
        startActivityForResult(
            Intent(this, ContentActivity::class.java)
                .putExtra("PARAM_FOLDER_ID", model.id)
                .putExtra("PARAM_BATCH_CODE", batchCode)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_TITLE", model.name)
                .putExtra("PARAM_COURSE_ID", courseId),
            6008
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from a folder this screen opened counts; a plain back press there
        // leaves this screen open. Each level finishes in turn, so one purchase deep inside closes
        // the whole stack.
        if (requestCode == 6008 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The presenter drops this view before the activity itself is torn down.
        presenter.onDetach()
        super.onDestroy()
    }

    private inner class ContentAdapter : RecyclerView.Adapter<ContentAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The !! makes a row layout that lacks these ids fail when the holder is created, not
             * later at bind.
             */
            val name: TextView = view.findViewById<TextView>(R.id.tv_content_name)!!
            val type: TextView = view.findViewById<TextView>(R.id.tv_content_type)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_course_content, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val model = contents[position]
            holder.name.text = model.name
            holder.type.text = getString(typeName(model.type))
            // Only folder rows react to a tap; video, document and test rows do nothing here.
            holder.itemView.setOnClickListener { if (model.type == TYPE_FOLDER) openFolder(model) }
        }

        override fun getItemCount() = contents.size
    }

    /**
     * Any type other than 1, 2 or 3 is labelled a test, so an unknown type such as 7 shows as a
     * test.
     */
    private fun typeName(type: Int) = when (type) {
        TYPE_FOLDER -> R.string.content_type_folder
        TYPE_VIDEO -> R.string.content_type_video
        TYPE_DOCUMENT -> R.string.content_type_document
        else -> R.string.content_type_test
    }

    companion object {
        /** contentType of a folder; the others: a video, a document, a test. */
        const val TYPE_FOLDER = 1
        const val TYPE_VIDEO = 2
        const val TYPE_DOCUMENT = 3
        const val TYPE_TEST = 4
    }
}
