package co.valmera.app.ui.student.payfee;

import android.os.Bundle;
import android.view.MenuItem;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.ui.base.BaseActivity;

import java.util.ArrayList;

import databinding.ActivityPayFeeBinding;
import pi.DateFormatter;
import utils.CurrencyFormatter;

/**
 * A student pays instalments online (PARAM_TRANSACTIONS): the amount with tax, and Pay. No payment
 * gateway is reachable here, so a payment is never completed and the instalments stay unpaid.
 */
public class PayFeeActivity extends BaseActivity {

    public ActivityPayFeeBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPayFeeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.pay_fees);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ArrayList<FeeTransaction> transactions = getIntent().getParcelableArrayListExtra("PARAM_TRANSACTIONS");
        double total = 0;
        if (transactions != null) {
            for (FeeTransaction transaction : transactions) {
                total += DateFormatter.getAmountWithTax(transaction.getDiscountedAmount(), transaction.getTaxType(), transaction.getTaxValue());
            }
        }
        binding.tvAmount.setText(CurrencyFormatter.getInstance().formatAmount(String.valueOf(total)));
        binding.bPay.setOnClickListener(v -> showMessageRes(R.string.payment_not_completed));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
