package topic

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import chapter.ChapterFragment
import co.valmera.app.R
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.Selectable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import databinding.FragmentTopicSelectionBinding
import io.reactivex.disposables.CompositeDisposable

/**
 * An online test's topic step: the topics of the test's chapter (from the backend, or as the screen
 * kept them), narrowed by the search; Next hands the test with the picked topic on to its time.
 */
class TopicSelectionFragment : BaseFragment() {

    /** The create test screen. */
    interface TopicSelectionListener {
        fun setChapterTopics(topics: ArrayList<Topic>?)
        fun setTopics(topics: ArrayList<Topic>?)
        fun setSelectedTopic(topic: Selectable?)
        fun setTopicQuery(query: String?)
        fun onTestTimeSelected(test: TestBaseModel)
    }

    private var binding: FragmentTopicSelectionBinding? = null
    private var listener: TopicSelectionListener? = null
    private val disposables = CompositeDisposable()
    private var chapterTopics: ArrayList<Topic> = arrayListOf()
    private var selected: Selectable? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? TopicSelectionListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTopicSelectionBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        val binding = binding ?: return
        val args = arguments ?: return
        val test = args.getParcelable<TestBaseModel>(ARG_TEST) ?: return
        selected = args.getParcelable(ARG_SELECTED)
        binding.etTopicSearch.setText(args.getString(ARG_QUERY))
        binding.etTopicSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = showTopics()
        })
        val kept = args.getParcelableArrayList<Topic>(ARG_CHAPTER_TOPICS)
        if (kept != null) {
            chapterTopics = kept
            showTopics()
        } else {
            val dataManager = baseActivity?.dataManager ?: return
            disposables.add(ChapterFragment.chaptersOf(dataManager, test.subjectId).subscribe({ chapters ->
                val chapter = chapters.firstOrNull { it.asJsonObject.get("id").asInt == test.chapterId }?.asJsonObject
                chapterTopics = if (chapter != null && chapter.has("topics"))
                    Gson().fromJson(chapter.get("topics"), object : TypeToken<ArrayList<Topic>>() {}.type) else arrayListOf()
                listener?.setChapterTopics(chapterTopics)
                showTopics()
            }, {
                it.printStackTrace()
                showTopics()
            }))
        }
        binding.btnNext.setOnClickListener {
            val topic = selected
            if (topic == null) {
                showToast(R.string.select_topic)
                return@setOnClickListener
            }
            test.topicId = topic.itemId.toInt()
            test.topicName = topic.itemName
            listener?.setSelectedTopic(topic)
            listener?.onTestTimeSelected(test)
        }
    }

    /** The chapter's topics whose names hold the search's text. */
    private fun showTopics() {
        val binding = binding ?: return
        val query = binding.etTopicSearch.text.toString().trim()
        val topics = ArrayList(chapterTopics.filter { it.itemName.contains(query, true) })
        listener?.setTopicQuery(query)
        listener?.setTopics(topics)
        binding.rgTopics.removeAllViews()
        binding.tvEmpty.visibility = if (topics.isEmpty()) View.VISIBLE else View.GONE
        ChapterFragment.addChoices(binding.rgTopics, topics, selected) { selected = it }
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
        binding = null
    }

    companion object {
        const val TAG = "TopicSelectionFragment"
        private const val ARG_TEST = "param_test"
        private const val ARG_CHAPTER_TOPICS = "param_chapter_topics"
        private const val ARG_TOPICS = "param_topics"
        private const val ARG_SELECTED = "param_selected_topic"
        private const val ARG_QUERY = "param_topic_query"

        @JvmStatic
        fun newInstance(test: TestBaseModel?, chapterTopics: ArrayList<Topic>?, topics: ArrayList<Topic>?,
                        selectedTopic: Selectable?, topicQuery: String?) = TopicSelectionFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_TEST, test)
                putParcelableArrayList(ARG_CHAPTER_TOPICS, chapterTopics)
                putParcelableArrayList(ARG_TOPICS, topics)
                putParcelable(ARG_SELECTED, selectedTopic)
                putString(ARG_QUERY, topicQuery)
            }
        }
    }
}
