/*
 * One CheckBox per item is built in code, and each box writes its tick straight into its item, so
 * Done only has to return the same list objects, unticked ones included. The toolbar's up arrow
 * finishes without setting a result, so the caller sees the default cancelled result.
 */
package co.valmera.app.ui.common.utils.multiitemselector

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import databinding.ActivitySelectMultiItemBinding

/**
 * Lists the items of "param_selectable_list" with a check box each, ticked as each item's
 * isSelected. Done returns the whole list, with the ticks as set, as "PARAM_ITEMS"; back returns
 * nothing.
 */
class SelectMultiItemActivity : BaseActivity() {

    private lateinit var binding: ActivitySelectMultiItemBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectMultiItemBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.select_multi_item_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra becomes an empty list, which shows the empty text, and Done then returns
        // an empty list.
        val items: ArrayList<Selectable> = intent.getParcelableArrayListExtra("param_selectable_list") ?: arrayListOf()
        binding.tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        for (item in items) {
            binding.itemsLayout.addView(CheckBox(this).apply {
                text = item.getItemName()
                isChecked = item.isSelected()
                setOnCheckedChangeListener { _, checked -> item.setIsSelected(checked) }
            })
        }
        binding.btnDone.setOnClickListener {
            // The ticks already live in the items, so the same list goes back as it stands.
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_ITEMS", items))
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
