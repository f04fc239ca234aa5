/*
 * Shows one step of the online test flow: the chapters of the test's subject as radio buttons. The
 * step gets the test, any chapter list the screen already holds and the earlier pick through its
 * arguments. When the list is missing, the step fetches the chapters, passes them back to the host
 * through ChapterListener, and renders them. Next builds a parcel copy of the test with the picked
 * chapter and passes it to the host. The companion's helpers (addChoices, chaptersOf, copyOf) are
 * public and stateless.
 */
package chapter

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.Selectable
import com.google.gson.JsonArray
import databinding.FragmentChapterBinding
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * An online test's chapter step: the test's subject's chapters (from the backend, or as the screen
 * kept them), one picked; Next hands the test with that chapter to the screen.
 */
class ChapterFragment : BaseFragment() {

    /** The create test screen. */
    interface ChapterListener {
        /**
         * Receives the chapters this step fetched, so later instances can be given them instead of
         * fetching again.
         */
        fun setNameIds(nameIds: ArrayList<NameId>?)
        fun setSelectedChapter(chapter: Selectable?)
        fun onTestChapterChanged(test: TestBaseModel)
    }

    private var binding: FragmentChapterBinding? = null
    /**
     * Null when the host does not implement ChapterListener; nothing is then reported.
     */
    private var listener: ChapterListener? = null
    private val disposables = CompositeDisposable()
    /**
     * Starts as the pick passed in, and each tap on a chapter replaces it.
     */
    private var selected: Selectable? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? ChapterListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentChapterBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        val binding = binding ?: return
        // Without a test, the step shows nothing and Next does nothing.
        val test = arguments?.getParcelable<TestBaseModel>(ARG_TEST) ?: return
        selected = arguments?.getParcelable(ARG_SELECTED)
        val chapters = arguments?.getParcelableArrayList<NameId>(ARG_CHAPTERS)
        if (chapters != null) {
            showChapters(chapters)
        } else {
            // Without a host activity, nothing is fetched or shown.
            val dataManager = baseActivity?.dataManager ?: return
            disposables.add(chaptersOf(dataManager, test.subjectId).subscribe({ list ->
                val loaded = ArrayList<NameId>()
                // Each element's name and id are read, e.g. {"id": 3, "name": "Algebra", "topics":
                // [...]} becomes NameId("Algebra", 3); topics are dropped.
                list.forEach { loaded.add(NameId(it.asJsonObject.get("name").asString, it.asJsonObject.get("id").asInt)) }
                listener?.setNameIds(loaded)
                showChapters(loaded)
            }, {
                it.printStackTrace()
                // A failed fetch shows the empty label, and the host is not given a list.
                showChapters(arrayListOf())
            }))
        }
        binding.btnNext.setOnClickListener {
            val chapter = selected
            if (chapter == null) {
                showToast(R.string.select_chapter)
                return@setOnClickListener
            }
            // The screen compares the test it holds with this one to know whether the chapter changed.
            val changed = copyOf(test)
            changed.chapterId = chapter.itemId.toInt()
            changed.chapterName = chapter.itemName
            // The pick is reported before the changed test.
            listener?.setSelectedChapter(chapter)
            listener?.onTestChapterChanged(changed)
        }
    }

    private fun showChapters(chapters: ArrayList<NameId>) {
        val binding = binding ?: return
        binding.tvEmpty.visibility = if (chapters.isEmpty()) View.VISIBLE else View.GONE
        // The callback only records the pick; the RadioGroup itself moves the check mark.
        addChoices(binding.rgChapters, chapters, selected) { selected = it }
    }

    override fun onDestroyView() {
        // Clear rather than dispose, because the fragment can create its view again and add new
        // requests.
        disposables.clear()
        super.onDestroyView()
        binding = null
    }

    companion object {
        const val TAG = "ChapterFragment"

        /** A radio button for each item in the group, the selected one checked; a click picks its item. */
        fun addChoices(group: RadioGroup, items: List<Selectable>, selected: Selectable?, onPick: (Selectable) -> Unit) {
            items.forEach { item ->
                group.addView(RadioButton(group.context).apply {
                    // Each button gets its own id, which the RadioGroup uses to track its single
                    // checked button.
                    id = View.generateViewId()
                    text = item.itemName
                    // Matched by itemId, so a different instance of the same chapter still shows
                    // as checked.
                    isChecked = item.itemId == selected?.itemId
                    setOnClickListener { onPick(item) }
                })
            }
        }
        private const val ARG_TEST = "param_test"
        private const val ARG_CHAPTERS = "param_chapters"
        private const val ARG_SELECTED = "param_selected_chapter"

        @JvmStatic
        fun newInstance(test: TestBaseModel?, nameIds: ArrayList<NameId>?, selectedChapter: Selectable?) = ChapterFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_TEST, test)
                putParcelableArrayList(ARG_CHAPTERS, nameIds)
                putParcelable(ARG_SELECTED, selectedChapter)
            }
        }

        /** A subject's chapters, each with its topics ({id, name, topics}), on the main thread. */
        fun chaptersOf(dataManager: api.ApiService, subjectId: Int): Observable<JsonArray> =
            dataManager.fetchSubjectChapters(dataManager.getAccessToken(), subjectId)
                .map { it.getAsJsonObject("data").getAsJsonArray("chapters") }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        /** A copy of the test (its parcelled fields). */
        fun copyOf(test: TestBaseModel): TestBaseModel {
            val parcel = Parcel.obtain()
            test.writeToParcel(parcel, 0)
            // Rewinds the parcel, so reading starts from the first written field.
            parcel.setDataPosition(0)
            val copy = TestBaseModel.CREATOR.createFromParcel(parcel)
            // The parcel goes back to the pool once the copy is built.
            parcel.recycle()
            return copy
        }
    }
}
