package rb;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import databinding.DialogConfirmBinding;

/**
 * Asks the user to confirm an action: an icon, a title, a message, a positive button and, when
 * asked for, a negative one. Either button closes the dialog and tells the listener with the
 * dialog's id.
 */
public class ConfirmDialog extends Dialog {

    private final int dialogId;
    private final int iconRes;
    private final String title;
    private final String message;
    private final String positiveText;
    private final ConfirmDialogListener listener;
    private final boolean showNegative;
    private final String negativeText;

    public ConfirmDialog(Context context, int dialogId, int iconRes, String title, String message,
                         String positiveText, ConfirmDialogListener listener, boolean showNegative,
                         String negativeText, boolean cancelable) {
        super(context);
        this.dialogId = dialogId;
        this.iconRes = iconRes;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.listener = listener;
        this.showNegative = showNegative;
        this.negativeText = negativeText;
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DialogConfirmBinding binding = DialogConfirmBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.ivIcon.setImageResource(iconRes);
        binding.tvTitle.setText(title);
        binding.tvMessage.setText(message);
        binding.btnPositive.setText(positiveText);
        binding.btnNegative.setText(negativeText);
        binding.btnNegative.setVisibility(showNegative ? View.VISIBLE : View.GONE);
        binding.btnPositive.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onPositiveClick(dialogId);
        });
        binding.btnNegative.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onNegativeClick(dialogId);
        });
    }

    public interface ConfirmDialogListener {
        void onPositiveClick(int dialogId);

        void onNegativeClick(int dialogId);
    }
}
