/*
 * Shows a list of fee instalments in a RecyclerView, one row per instalment, labelling and
 * colouring each row by its active and paid flags. The tax, amount and total on each row depend on
 * a tax type fixed when the adapter is built. Row buttons are wired once per view holder. Each
 * click looks up the instalment at the holder's current position and passes it to the listener
 * given through setListener; with no listener set, clicks do nothing. The list is kept by
 * reference, so whoever owns it must call the adapter's notify methods after changing it.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;

import adapter.BaseViewHolder;

import java.util.ArrayList;

import constants.AppConstants;
import constants.AppConstants.ActiveStatus;
import constants.AppConstants.YesNo;
import utils.CurrencyFormatter;
import utils.DateUtils2;

import databinding.InstalmentItemBinding;

public class InstalmentAdapter extends RecyclerView.Adapter<InstalmentAdapter.InstalmentViewHolder> {

    public Context context;
    public ArrayList<FeeRecordInstalment> instalments;
    public OnInstalmentActionListener listener;
    /**
     * Resolved once from the integer passed to the constructor, and onBindViewHolder picks its tax
     * layout from it. A type that matches none of its three branches leaves the tax, amount and
     * total views as the recycled row last set them.
     */
    public AppConstants.TaxType taxType;
    public boolean ezEmiEnabled;
    /**
     * Percentage applied to unpaid instalments under FEES_EXCLUDING_TAX; for example, 18 means 18
     * percent of the discounted amount.
     */
    public float taxRate;


    /**
     * Each callback receives the 0-based adapter position and the instalment at it, except
     * onRemarksClicked, which receives only the remarks text.
     */
    public interface OnInstalmentActionListener {
        void onRemarksClicked(String str);
        void onInstalmentSelected(int pos, FeeRecordInstalment instalment);
        void onReceiptClicked(int pos, FeeRecordInstalment instalment);
        void onEditClicked(int pos, FeeRecordInstalment instalment);
    }

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show up
     * here.
     */
    public InstalmentAdapter(Context context, ArrayList<FeeRecordInstalment> instalments, int feesTaxType, float taxRate, boolean ezEmiEnabled) {
        this.context = context;
        this.instalments = instalments;
        this.taxType = AppConstants.TaxType.valueOfTax(feesTaxType);
        this.ezEmiEnabled = ezEmiEnabled;
        this.taxRate = taxRate;
    }

    @Override
    public InstalmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        InstalmentItemBinding binding = InstalmentItemBinding.inflate(LayoutInflater.from(this.context), parent, false);
        return new InstalmentViewHolder(this.context, binding);
    }

    @Override
    public void onBindViewHolder(InstalmentViewHolder holder, int position) {
        FeeRecordInstalment instalment = this.instalments.get(position);

        // Titles count from 1, so the row at position 0 shows the instalment string followed by
        // "1".
        int position1 = position + 1;
        // Each branch here and below sets every colour and visibility it touches in both states,
        // because a recycled holder still carries whatever the previous row set.
        if (instalment.getIsActive() == YesNo.YES.getValue()) {
            holder.binding.tvInstalmentTitle.setText(this.context.getString(R.string.instalment).concat(String.valueOf(position1)));
            holder.binding.tvDate.setTextColor(ContextCompat.getColor(this.context, R.color.black));
            holder.binding.tvTotalAmount.setTextColor(ContextCompat.getColor(this.context, R.color.black));
            holder.binding.tvTaxAmount.setTextColor(ContextCompat.getColor(this.context, R.color.black));
            holder.binding.tvAmount.setTextColor(ContextCompat.getColor(this.context, R.color.black));
        } else {
            // Inactive rows add the INACTIVE status name in brackets after the number and grey out
            // their text.
            holder.binding.tvInstalmentTitle.setText(this.context.getString(R.string.instalment).concat(String.valueOf(position1)).concat(" (").concat(ActiveStatus.INACTIVE.getName().concat(")")));
            holder.binding.tvDate.setTextColor(ContextCompat.getColor(this.context, R.color.colorSecondaryText));
            holder.binding.tvTotalAmount.setTextColor(ContextCompat.getColor(this.context, R.color.colorSecondaryText));
            holder.binding.tvTaxAmount.setTextColor(ContextCompat.getColor(this.context, R.color.colorSecondaryText));
            holder.binding.tvAmount.setTextColor(ContextCompat.getColor(this.context, R.color.colorSecondaryText));
        }

        // A paid row shows its receipt date and a receipt button and hides edit and select. An
        // unpaid row shows its due date and the edit and select buttons instead.
        if (instalment.getIsPaid() == YesNo.YES.getValue()) {
            holder.binding.tvDateLabel.setText(R.string.receipt_date);
            // Both stored dates are strings in the ISO-style pattern below; they are converted to
            // the app's display format.
            holder.binding.tvDate.setText(DateUtils2.DateTimeFormatter.convertDateFormat(instalment.getReceiptDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DISPLAY_DATE_FORMAT));
            holder.binding.paidIndicator.setVisibility(View.VISIBLE);
            holder.binding.editButton.setVisibility(View.GONE);
            holder.binding.selectButton.setVisibility(View.GONE);
            holder.binding.unpaidOptionsView.setVisibility(View.GONE);
            holder.binding.receiptButton.setVisibility(View.VISIBLE);
        } else {
            holder.binding.tvDateLabel.setText(R.string.due_date);
            holder.binding.tvDate.setText(DateUtils2.DateTimeFormatter.convertDateFormat(instalment.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DISPLAY_DATE_FORMAT));
            holder.binding.paidIndicator.setVisibility(View.GONE);
            holder.binding.editButton.setVisibility(View.VISIBLE);
            holder.binding.selectButton.setVisibility(View.VISIBLE);
            holder.binding.unpaidOptionsView.setVisibility(View.VISIBLE);
            holder.binding.receiptButton.setVisibility(View.GONE);
        }

        if (instalment.isExcludeDiscount()) {
            instalment.setDueDate(instalment.getDueDate());
        } else if (instalment.getDueDate() != null) {
            instalment.setDueDate(instalment.getDueDate());
        }

        // TextUtils.isEmpty treats null as empty, so instalments with no remarks get no remarks
        // button.
        if (TextUtils.isEmpty(instalment.getRemarks())) {
            holder.binding.remarksButton.setVisibility(View.GONE);
        } else {
            holder.binding.remarksButton.setVisibility(View.VISIBLE);
        }


        if (this.taxType == AppConstants.TaxType.NO_TAX) {
            holder.binding.tvTaxType.setText(AppConstants.TaxType.NO_TAX.getName());
            // With no tax, the tax shows as zero and the amount and the total are the same
            // discounted amount.
            holder.binding.tvTaxAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmountWithPrecision("0", 0));
            holder.binding.tvAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(instalment.getDiscountedAmount())));
            holder.binding.tvTotalAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(instalment.getDiscountedAmount())));
        } else if (this.taxType == AppConstants.TaxType.FEES_INCLUDING_TAX) {
            holder.binding.tvTaxType.setText(AppConstants.TaxType.FEES_INCLUDING_TAX.getName());
            // With tax included, the tax view shows a label rather than a number, and the total
            // equals the amount.
            holder.binding.tvTaxAmount.setText(R.string.taxes_included);
            holder.binding.tvAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(instalment.getDiscountedAmount())));
            holder.binding.tvTotalAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(instalment.getDiscountedAmount())));
        } else if (this.taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX) {
            holder.binding.tvTaxType.setText(AppConstants.TaxType.FEES_EXCLUDING_TAX.getName());
            // For example, a discounted amount of 1000 at rate 18 gives a tax of 180 and a total
            // of 1180. A paid row uses its own tax value in place of the rate.
            double taxAmount = 0.0;

            // Paid instalments use the tax stored on them, unpaid ones the current rate
            if (instalment.getIsPaid() == YesNo.YES.getValue())
                taxAmount = instalment.getTaxValue() * instalment.getDiscountedAmount() / 100;
            else
                taxAmount = this.taxRate * instalment.getDiscountedAmount() / 100;

            holder.binding.tvTaxAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(taxAmount)));
            double total = instalment.getDiscountedAmount() + taxAmount;
            holder.binding.tvAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(instalment.getDiscountedAmount())));
            holder.binding.tvTotalAmount.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(total)));
        }

        // The badge follows each instalment's own EzEMI flag.
        if (instalment.getEzEMIActive() == YesNo.YES.getValue()) {
            holder.binding.ezEmiBadge.setVisibility(View.VISIBLE);
        } else {
            holder.binding.ezEmiBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return this.instalments.size();
    }

    public void setListener(OnInstalmentActionListener listener) {
        this.listener = listener;
    }

    public class InstalmentViewHolder extends BaseViewHolder {
        public InstalmentItemBinding binding;

        /**
         * Listeners are attached here, once per holder, rather than in onBindViewHolder. That is
         * why each handler below reads the position at click time instead of capturing it.
         */
        public InstalmentViewHolder(Context context, InstalmentItemBinding binding) {
            super(context, binding.getRoot());
            this.binding = binding;
            binding.remarksButton.setOnClickListener(this::onRemarksButtonClick);
            binding.editButton.setOnClickListener(this::onEditButtonClick);
            binding.selectButton.setOnClickListener(this::onSelectButtonClick);
            binding.receiptButton.setOnClickListener(this::onReceiptButtonClick);
        }

        private void onRemarksButtonClick(View v) {
            showRemarks();
        }

        private void onEditButtonClick(View v) {
            editInstalment();
        }

        private void onSelectButtonClick(View v) {
            selectInstalment();
        }

        private void onReceiptButtonClick(View v) {
            viewReceipt();
        }

        public void selectInstalment() {
            // NO_POSITION is returned when the item is gone or the layout has not caught up; in
            // that case the click is dropped.
            int position = getAbsoluteAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {
                // For an inactive instalment, a message is shown instead of the callback, even
                // when no listener is set.
                if (instalments.get(position).getIsActive() == YesNo.YES.getValue()) {
                    if (listener != null) {
                        listener.onInstalmentSelected(position, instalments.get(position));
                    }
                }
                else
                    showMessageRes(R.string.make_instalment_active);
            }
        }

        public void viewReceipt() {
            int position = getAbsoluteAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                if (listener != null) {
                    listener.onReceiptClicked(position, instalments.get(position));
                }
            }
        }

        public void editInstalment() {
            int position = getAbsoluteAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                if (listener != null) {
                    // Any exception thrown by the listener's edit handler is caught and printed
                    // here. The other callbacks have no such guard.
                    try {
                        listener.onEditClicked(position, instalments.get(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void showRemarks() {
            int position = getAbsoluteAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                if (listener != null) {
                    // Only the remarks string is passed on, not the position or the instalment.
                    listener.onRemarksClicked(instalments.get(position).getRemarks());
                }
            }
        }
    }
}
