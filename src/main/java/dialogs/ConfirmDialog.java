/*
 * Shows a fixed layout of icon, title, message and buttons, and reports the user's answer together
 * with the type the caller passed in. The constructors only store the values; the views are filled
 * in onCreate, when the dialog is first shown. Each button dismisses the dialog before the
 * listener is told. The close icon and the negative button share one path, so a listener cannot
 * tell them apart.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import databinding.DialogConfirmBinding;

/**
 * A dialog with an icon, a title, a message and a positive button; a negative button when a
 * negative text is given, and a close icon when asked for (both answer negative). The type is
 * handed back to the listener.
 */
public class ConfirmDialog extends Dialog {

    /**
     * Every method has a default. The click methods forward to onPositive/onNegative, so an
     * implementer may override either pair; overriding a click method skips that forward.
     */
    public interface ConfirmDialogListener {
        default void onPositiveClick(int dialogType) {
            onPositive(dialogType);
        }

        default void onNegativeClick(int dialogType) {
            onNegative(dialogType);
        }

        default void onPositive(int dialogType) {
        }

        default void onNegative(int dialogType) {
        }
    }

    private final int type;
    private final int iconRes;
    private final String title;
    private final String message;
    private final String positiveText;
    private final String negativeText;
    private final boolean showClose;
    private final ConfirmDialogListener listener;

    public ConfirmDialog(Context context, int type, int iconRes, String title, String message, String positiveText,
                         ConfirmDialogListener listener) {
        // The empty negative text hides the negative button in onCreate, and false hides the close
        // icon.
        this(context, type, iconRes, title, message, positiveText, listener, true, "", false);
    }

    public ConfirmDialog(Context context, int type, int iconRes, String title, String message, String positiveText,
                         ConfirmDialogListener listener, boolean cancelable) {
        this(context, type, iconRes, title, message, positiveText, listener, cancelable, "", false);
    }

    public ConfirmDialog(Context context, int type, int iconRes, String title, String message, String positiveText,
                         ConfirmDialogListener listener, boolean cancelable, String negativeText, boolean showClose) {
        super(context);
        this.type = type;
        this.iconRes = iconRes;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.showClose = showClose;
        this.listener = listener;
        // Cancelable decides whether back or an outside tap closes the dialog. This class sets no
        // cancel listener, so such a close reaches neither listener method.
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the platform rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DialogConfirmBinding binding = DialogConfirmBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.ivIcon.setImageResource(iconRes);
        binding.tvTitle.setText(title);
        binding.tvMessage.setText(message);
        binding.btnPositive.setText(positiveText);
        binding.btnPositive.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onPositiveClick(type);
        });
        // Empty covers both null and "", so the shorter constructors' default of "" hides the
        // button.
        if (TextUtils.isEmpty(negativeText)) {
            binding.btnNegative.setVisibility(View.GONE);
        } else {
            binding.btnNegative.setText(negativeText);
            binding.btnNegative.setOnClickListener(v -> onNegative());
        }
        binding.ivClose.setVisibility(showClose ? View.VISIBLE : View.GONE);
        // The listener is attached even when the icon is GONE; a GONE view receives no taps.
        binding.ivClose.setOnClickListener(v -> onNegative());
    }

    private void onNegative() {
        dismiss();
        if (listener != null) listener.onNegativeClick(type);
    }
}
