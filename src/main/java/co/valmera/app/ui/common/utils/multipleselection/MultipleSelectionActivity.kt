/*
 * Lets the user pick several items from a list handed over in the launching intent, and returns
 * the choice as an activity result. onCreate reads the full list and any earlier selection from
 * intent extras and gives both to SelectableAdapter. It also wires the search box: its text goes
 * through a PublishSubject and is debounced before the adapter filters. The adapter's count
 * callback drives the counter text, the empty view and the Done button. Tapping Done copies the
 * adapter's selection map into a result intent under the same extra keys used for input, then
 * finishes.
 */
package co.valmera.app.ui.common.utils.multipleselection

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.disposables.Disposable
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import databinding.ActivitySelectRecipientBinding
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class MultipleSelectionActivity : BaseActivity() {

    /**
     * The full list received from the intent; it is also sent back unchanged in the result.
     */
    private var selectableItems: ArrayList<Selectable> = arrayListOf()
    /**
     * Holds the selection passed in on launch until Done is tapped, when it is rebuilt from the
     * adapter's map.
     */
    private var selectedItems: ArrayList<Selectable> = arrayListOf()
    private lateinit var binding: ActivitySelectRecipientBinding
    private var searchEditText: EditText? = null
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null

    companion object

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectRecipientBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without this extra the list stays empty and the counter, empty view and content layout
        // keep their layout visibility.
        if (intent.hasExtra("extra_selectable_items")) {
            selectableItems = ArrayList(intent.getParcelableArrayListExtra<Selectable>("extra_selectable_items"))
            if (selectableItems.isNotEmpty()) {
                binding.tvCount.visibility = View.VISIBLE
                // The counter starts at the total list size, so 12 items are shown through
                // batches_size formatted with 12.
                binding.tvCount.text = String.format(getString(R.string.batches_size, selectableItems.size))
                binding.emptyView.visibility = View.GONE
                binding.contentLayout.visibility = View.VISIBLE

                // Only the announcement type changes the Done label and hides the optional layout;
                // other types keep the layout's own text.
                if (intent.hasExtra("extra_type") && intent.getStringExtra("extra_type") == "TYPE_MULTI_ANNOUNCEMENT") {
                    binding.btnDone.text = getString(R.string.done)
                    binding.optionalLayout.visibility = View.GONE
                }

            } else {
                binding.tvCount.visibility = View.GONE
                binding.emptyView.visibility = View.VISIBLE
                binding.contentLayout.visibility = View.GONE
            }
        }

        if (intent.hasExtra("extra_selected_items")) {
            // This is read before the adapter is built so restoreSelection below can mark these
            // items as checked.
            selectedItems = ArrayList(intent.getParcelableArrayListExtra<Selectable>("extra_selected_items"))
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.run {
            title = getString(R.string.select_batches)
            setDisplayHomeAsUpEnabled(true)
        }

        val adapter = SelectableAdapter(selectableItems)
        // The adapter has already marked items whose isSelected() is true; these ids are added on
        // top, and a repeated id replaces the earlier entry.
        adapter.restoreSelection(selectedItems)
        adapter.setListener(object : SelectableAdapter.OnCountChangedListener {
            override fun onCountChanged(count: Int) {
                // The count is the number of rows visible after filtering, so a search with no
                // matches hides the Done button and shows the empty view.
                if (count > 0 ) {
                    binding.tvCount.visibility = View.VISIBLE
                    binding.tvCount.text = String.format(getString(R.string.batches_size, count))
                    binding.emptyView.visibility = View.GONE
                    binding.btnDone.visibility = View.VISIBLE
                } else {
                    binding.tvCount.visibility = View.GONE
                    binding.emptyView.visibility = View.VISIBLE
                    binding.btnDone.visibility = View.GONE
                }
            }
        })
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(this)

        searchEditText = findViewById(R.id.et_search)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Empty text is forwarded as an empty query, so clearing the search box shows every
            // item again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s)) {
                    searchSubject?.onNext(s.toString().trim())
                } else {
                    // An empty string reaches the adapter as the query that restores the full
                    // list.
                    searchSubject?.onNext("")
                }
            }

        })
        searchSubject = PublishSubject.create()
        // Debounce restarts the 750 ms timer on each keystroke, so quickly typing "a", "ab" and
        // "abc" filters only once, with "abc". Results are observed on the main thread because
        // filter updates the adapter.
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ text ->
                    adapter.filter(text)
                }, {
                    // Errors are printed only; under RxJava an error ends the subscription, so
                    // later text would not be filtered.
                    it.printStackTrace()
                })

        binding.btnDone.setOnClickListener { onDoneClicked(adapter, it) }
        searchEditText?.setOnClickListener { onSearchClicked(it) }
    }

    private fun onDoneClicked(adapter: SelectableAdapter, view: View) {
        // Clearing first makes the result hold exactly the adapter's current map values, in
        // HashMap iteration order rather than list order.
        selectedItems.clear()
        for ((key, value) in adapter.getSelectedItems()) {
            selectedItems.add(value)
        }
        val intent = Intent()
        intent.putParcelableArrayListExtra("extra_selectable_items", selectableItems)
        intent.putParcelableArrayListExtra("extra_selected_items", selectedItems)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun onSearchClicked(view: View) {
        // Tapping the search field enables it.
        searchEditText?.isEnabled = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow acts like back, which finishes without setResult, so the caller gets
            // the default cancelled result.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
