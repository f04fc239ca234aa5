package co.valmera.app.data.model.payments.structure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** One instalment of a fee structure: its amount and when it falls due after the date of joining. */
public class StructureInstalment {

    @SerializedName("amount") @Expose private double amount;
    /** A TriggerType name: NUMBER_OF_DAYS_AFTER_DOJ or NUMBER_OF_MONTHS_AFTER_DOJ. */
    @SerializedName("trigger") @Expose private String trigger;
    @SerializedName("triggerValue") @Expose private int triggerValue;

    public double getAmount() { return amount; }
    public String getTrigger() { return trigger; }
    public int getTriggerValue() { return triggerValue; }
}
