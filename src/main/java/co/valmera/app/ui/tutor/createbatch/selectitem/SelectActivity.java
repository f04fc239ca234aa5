/*
 * Lets the user pick one entry from a list in one of two modes, chosen in onCreate by
 * PARAM_IS_FEE_STRUCTURE_SELECTION. In fee-structure mode the presenter fetches the structures,
 * onStructuresLoaded copies them into structures and shows their rows, and a tap returns the
 * structure at the tapped position. In item mode showItems shows the NameId list from the intent
 * and replaces the tap handler with one that returns the tapped item. It also sets a cancelled
 * result at once, so leaving without a pick still returns the list and option type through
 * answer().
 */
package co.valmera.app.ui.tutor.createbatch.selectitem;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import co.valmera.app.R;
import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresPresenter;
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity;
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresView;

import java.util.ArrayList;

import javax.inject.Inject;

import constants.AppConstants;
import databinding.ActivitySimpleListBinding;

/**
 * Picks one item from a list; with PARAM_IS_FEE_STRUCTURE_SELECTION, a fee structure (the one
 * picked before is param_selected_item), with the header PARAM_HEADER_TEXT when PARAM_TO_SHOW_HEADER.
 * The pick goes back as param_selected_item with RESULT_OK.
 * Otherwise one item (a subject or a faculty, param_add_option_type) of the list it is given
 * (param_selectable_list); both answers, and going back (RESULT_CANCELED), carry the list and the type back.
 */
public class SelectActivity extends BaseActivity implements StructuresView {

    /**
     * Null until onCreate injects it, which is why onDestroy checks it before detaching.
     */
    @Inject
    public StructuresPresenter<StructuresView> presenter;

    public ActivitySimpleListBinding binding;
    /**
     * Cleared and refilled by onStructuresLoaded rather than replaced. The fee-structure tap
     * handler reads it by row position.
     */
    private final ArrayList<FeeStructure> structures = new ArrayList<>();
    /**
     * Set only in item mode by showItems, and sent back by answer() together with optionType.
     */
    private ArrayList<NameId> items;
    private AppConstants.AddOptionType optionType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySimpleListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        // In item mode showItems replaces this title.
        getSupportActionBar().setTitle(R.string.text_select_structure);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The header shows only when the flag is set and the text is present; otherwise it keeps
        // its layout visibility.
        if (getIntent().getBooleanExtra("PARAM_TO_SHOW_HEADER", false) && getIntent().getStringExtra("PARAM_HEADER_TEXT") != null) {
            binding.tvHeader.setText(getIntent().getStringExtra("PARAM_HEADER_TEXT"));
            binding.tvHeader.setVisibility(View.VISIBLE);
        }
        // Injection comes before onAttach because the presenter field is null until then.
        getActivityComponent().inject(this);
        presenter.onAttach(this);
        // This is the fee-structure handler. In item mode, showItems replaces it within this same
        // onCreate, before any tap can arrive.
        binding.listView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("param_selected_item", structures.get(position)));
            finish();
        });
        if (getIntent().getBooleanExtra("PARAM_IS_FEE_STRUCTURE_SELECTION", false)) {
            presenter.fetchStructures();
        } else {
            showItems();
        }
    }

    private void showItems() {
        items = getIntent().getParcelableArrayListExtra("param_selectable_list");
        // A missing list becomes empty, so in item mode the adapter and answer() always get a
        // list.
        if (items == null) items = new ArrayList<>();
        optionType = (AppConstants.AddOptionType) getIntent().getSerializableExtra("param_add_option_type");
        // A missing or non-Faculty option type gets the subject title.
        getSupportActionBar().setTitle(optionType == AppConstants.AddOptionType.Faculty
                ? R.string.create_class_select_faculty : R.string.create_class_select_subject);
        ArrayList<String> rows = new ArrayList<>();
        // Row i is the name of items[i], so a tapped position indexes items directly.
        for (NameId item : items) rows.add(item.getName());
        binding.listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        binding.listView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, answer().putExtra("param_selected_item", items.get(position)));
            finish();
        });
        // Set before any pick so that going back, the home button included, returns
        // RESULT_CANCELED with the list and type. A tap overwrites it with RESULT_OK.
        setResult(RESULT_CANCELED, answer());
    }

    private Intent answer() {
        return new Intent().putParcelableArrayListExtra("param_selectable_list", items)
                .putExtra("param_add_option_type", optionType);
    }

    @Override
    public void onStructuresLoaded(ArrayList<FeeStructure> loaded) {
        structures.clear();
        structures.addAll(loaded);
        ArrayList<String> rows = StructuresSettingsActivity.rows(this, structures);
        binding.listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // An empty structure list shows the empty-state text instead of rows.
        binding.tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}
