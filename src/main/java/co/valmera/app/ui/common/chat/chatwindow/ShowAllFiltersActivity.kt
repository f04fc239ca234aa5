/*
 * A full-screen picker that lists batches when the type extra is 1 and courses otherwise. It lets
 * the user check items and returns the updated id-to-item map as its result when Done is tapped.
 * The map arrives as an intent extra and is handed to the adapter, so the adapter and the activity
 * edit the same map object. Pages come from the presenter: the first page loads on create and
 * again on each search edit, and further pages load when the list is scrolled to its end. Results
 * arrive in onFiltersLoaded and fill recipientsList, the list instance that backs the adapter.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientPresenter
import javax.inject.Inject
import databinding.ShowAllFiltersBinding
import views.FiltersView

class ShowAllFiltersActivity : BaseActivity(), UserCheckAdapter.OnCheckChangeListener,FiltersView{
    lateinit var binding: ShowAllFiltersBinding
    @Inject
    lateinit var presenter: SelectRecipientPresenter<FiltersView>
    var adapter: UserCheckAdapter? = null
    /**
     * Defaults to 0 when the extra is missing, and any value other than 1 takes the course branch.
     */
    var filterType: Int?=null
    var recipientsList = ArrayList<UserType>()
    var selectedUsers= HashMap<Int, UserType>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding= ShowAllFiltersBinding.inflate(layoutInflater)
        setContentView(binding.root)
            filterType= intent.getIntExtra("EXTRA_TYPE",0)
        // The caller must supply this extra. Without it the cast throws, because null can't be
        // cast to a non-null HashMap.
        selectedUsers= intent.getSerializableExtra("SELECTED_IDS") as HashMap<Int, UserType>
        // Injection must run before fetchFilters, because presenter is lateinit. setupRecyclerView
        // must also run first, because onFiltersLoaded dereferences adapter with !!.
        injectDependencies()
        setupToolbar()
        setupRecyclerView()
        // Passing true clears the list for a fresh first page, and null means no search text.
        presenter.fetchFilters(true,filterType.toString(),null)
        setupSearch()
        setupClickListeners()
        binding.tvSelectedCount.text= getString(R.string.batches_selected, selectedUsers.size)
    }


    private fun injectDependencies() {
        activityComponent?.inject(this)
        presenter.onAttach(this)
    }



    private fun setupToolbar() {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            title = getString(R.string.select_batches)
            setSupportActionBar(this)
        }
        // The !! holds because setSupportActionBar has just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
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


    private fun setupRecyclerView() {
        binding.rvFilters.apply {
            layoutManager = LinearLayoutManager(this@ShowAllFiltersActivity)
            // recipientsList is passed as the same instance, so items added later show up after a
            // notify. The 0 goes to selectionLimit and comes back as the type argument of
            // onItemCheckChanged, showAll lifts the 5-row cap, and every row is checkable.
            adapter = UserCheckAdapter(
                this@ShowAllFiltersActivity,
                recipientsList,
                0,
                true,
                this@ShowAllFiltersActivity,
                object : UserCheckAdapter.SelectionPolicy {
                    override fun isCheckable(): Boolean = true
                }
            ).also { this@ShowAllFiltersActivity.adapter = it }

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    val totalItemCount = recyclerView.adapter?.itemCount ?: return
                    // Example: with 20 items and the last visible position at 19, 19 + 1 == 20, so
                    // the next page is fetched unless a load is running or the presenter reports
                    // no more pages. The current search text is sent so the next page matches the
                    // search, and an empty box sends "" rather than null.
                    if (lastVisibleItem + 1 == totalItemCount && !presenter.isLoading && presenter.hasMore()) {
                        presenter.fetchFilters(false,filterType.toString(),binding.layoutSearch.etSearch.text.toString())
                    }
                }
            })
        }
    }


    private fun setupClickListeners() {
        binding.btnDone.setOnClickListener {
            val resultIntent = Intent()
            // Items are keyed by id, so the map also holds choices made under earlier searches
            // that are no longer on screen.
            resultIntent.putExtra("SELECTED_IDS", selectedUsers)
            setResult(RESULT_OK,resultIntent)
            finish()
        }
    }


    private fun setupSearch() {
        binding.layoutSearch.etSearch.apply {
            hint = getString(R.string.label_search)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Clearing the search box reloads the full list with no search text.
                    adapter?.let {
                        // Each edit reloads the first page. The adapter check skips edits that
                        // happen before the list is set up. Trimming turns "  abc " into "abc",
                        // while a box of only spaces sends "".
                        presenter.fetchFilters(true,filterType.toString(),if (s.isNullOrEmpty()) null else s.toString().trim())
                    }
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }
    }


    override fun onFiltersLoaded(clearItems: Boolean, data: FiltersData) {
        // True for a first page or a new search, false when the next page is appended.
        if (clearItems) recipientsList.clear()
        val list = when (filterType) {
            1 -> data.data?.batchData?.batchesList
            else -> data.data?.courseData?.coursesList
        }
        // If the chosen list is null, nothing is added, but the adapter is still refreshed.
        list?.let {
            if (filterType == 1) {
                recipientsList.addAll(data.data?.batchData?.batchesList?: ArrayList())
            } else {
                recipientsList.addAll(data.data?.courseData?.coursesList?: ArrayList())
            }
        }
        // The selection map is passed again so that newly loaded rows show the items checked
        // earlier.
        adapter!!.setCheckedUsers(selectedUsers)
        adapter!!.notifyDataSetChanged()
    }
    override fun onFiltersReset() {}
    override fun onItemCheckChanged(position: Int, type: Int, isSelected: Boolean) {
        // position indexes recipientsList, the list behind the adapter. The adapter has already
        // updated the same map, and put and remove repeat harmlessly here.
        if (isSelected) selectedUsers[recipientsList[position].id] = recipientsList[position] else selectedUsers.remove(
            recipientsList[position].id)
        binding.tvSelectedCount.text = getString(R.string.batches_selected, selectedUsers.size)
    }

    override fun onChatUsersLoaded(clearItems: Boolean, users: ArrayList<ChatUser>, from: Int, to: Int, hasMore: Boolean) {}
}
