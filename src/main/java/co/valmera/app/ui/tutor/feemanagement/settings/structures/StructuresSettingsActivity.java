/*
 * Lists the fee structures as plain text rows. onCreate injects and attaches the presenter, then
 * asks for the structures. onStructuresLoaded turns them into strings with the static rows method
 * and shows the empty label when there are none.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.structures;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.ui.base.BaseActivity;

import java.util.ArrayList;

import javax.inject.Inject;

import databinding.ActivitySimpleListBinding;
import utils.CurrencyFormatter;

/** The fee structures of the payment settings: each with its amount and number of instalments. */
public class StructuresSettingsActivity extends BaseActivity implements StructuresView {

    @Inject
    public StructuresPresenter<StructuresView> presenter;

    public ActivitySimpleListBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySimpleListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.fee_structures);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // presenter is null until this line, so this must come before attach and fetch.
        getActivityComponent().inject(this);
        presenter.onAttach(this);
        presenter.fetchStructures();
    }

    @Override
    public void onStructuresLoaded(ArrayList<FeeStructure> structures) {
        ArrayList<String> rows = rows(this, structures);
        binding.listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // An empty list shows tvEmpty in place of the blank list.
        binding.tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** A row for each structure: its name, amount and number of instalments. */
    public static ArrayList<String> rows(Context context, ArrayList<FeeStructure> structures) {
        ArrayList<String> rows = new ArrayList<>();
        for (FeeStructure structure : structures) {
            // Each row fills three format arguments: the name, the amount formatted from its
            // String.valueOf text, and the instalment count. A structure with 3 instalments shows
            // 3.
            rows.add(context.getString(R.string.fee_structure_row, structure.getName(),
                    CurrencyFormatter.getInstance().formatAmount(String.valueOf(structure.getAmount())),
                    structure.getInstalments().size()));
        }
        // Rows keep the order of the structures given; an empty input gives an empty list.
        return rows;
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
