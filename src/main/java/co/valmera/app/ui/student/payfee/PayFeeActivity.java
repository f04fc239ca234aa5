/*
 * Sums every FeeTransaction's discounted amount with tax into one total and shows it. Pay opens
 * the gateway for that total. When the gateway returns a payment id, that same id is posted once
 * per transaction. A counter of unanswered calls and a failure flag let the screen close with
 * RESULT_OK only after every call has succeeded.
 */
package co.valmera.app.ui.student.payfee;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.gson.JsonObject;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity;

import java.util.ArrayList;

import databinding.ActivityPayFeeBinding;
import helpers.DateFormatter;
import utils.CurrencyFormatter;

/**
 * A student pays instalments online (PARAM_TRANSACTIONS): the amount with tax, and Pay, which opens
 * the payment gateway (CommonOnlinePayActivity). A payment the gateway reports as made is sent to the
 * backend for each instalment, and the screen closes with RESULT_OK; otherwise the fee stays unpaid.
 */
public class PayFeeActivity extends BaseActivity {

    public ActivityPayFeeBinding binding;
    private ArrayList<FeeTransaction> transactions;
    /**
     * This is the combined amount with tax, in the unit shown on screen. openGateway multiplies it
     * by 100 and rounds it.
     */
    private double total;
    /**
     * This holds the number of per-transaction calls that have not yet succeeded. Only successes
     * decrement it.
     */
    private int pendingPayments;
    /**
     * This flag is set by any failed call, so a later success does not close the screen.
     */
    private boolean paymentFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPayFeeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.pay_fees);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        transactions = getIntent().getParcelableArrayListExtra("PARAM_TRANSACTIONS");
        // A missing list leaves the total at 0 and makes Pay do nothing.
        if (transactions != null) {
            for (FeeTransaction transaction : transactions) {
                total += DateFormatter.getAmountWithTax(transaction.getDiscountedAmount(), transaction.getTaxType(), transaction.getTaxValue());
            }
        }
        binding.tvAmount.setText(CurrencyFormatter.getInstance().formatAmount(String.valueOf(total)));
        binding.bPay.setOnClickListener(v -> openGateway());
    }

    /** The gateway, with the amount in paise and the instalment's id. */
    private void openGateway() {
        if (transactions == null || transactions.isEmpty()) return;
        startActivityForResult(new Intent(this, CommonOnlinePayActivity.class)
                .putExtra("PARAM_AMOUNT", Math.round(total * 100))
                .putExtra("PARAM_ID", String.valueOf(transactions.get(0).getId()))
                .putExtra("PARAM_ID_LABEL", "instalmentId"), 6009);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 6009) return;
        // A cancelled gateway, missing data or a missing payment id all count as not completed,
        // and no backend call is made.
        if (resultCode != RESULT_OK || data == null || data.getStringExtra("PARAM_RAZORPAY_ID") == null) {
            showMessageRes(R.string.payment_not_completed);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("paymentId", data.getStringExtra("PARAM_RAZORPAY_ID"));
        // The counter and flag are reset before any call is sent, so each payment attempt starts
        // counting from the full number of transactions.
        pendingPayments = transactions.size();
        paymentFailed = false;
        for (FeeTransaction transaction : transactions) {
            dataManager.payInstalmentOnline(dataManager.getAccessToken(), transaction.getId(), body)
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe(response -> {
                        // The screen closes only when the last success brings the count to 0. If
                        // one of three calls fails, the count stops at 1 and the screen stays
                        // open.
                        if (--pendingPayments == 0 && !paymentFailed) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, throwable -> {
                        // The flag is set before the message, so any success still to come will
                        // not finish the screen.
                        paymentFailed = true;
                        showMessageRes(R.string.payment_not_completed);
                    });
        }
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
