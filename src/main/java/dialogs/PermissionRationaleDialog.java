package dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;

import co.valmera.app.data.model.base.Permissions;
import databinding.DialogPermissionRationaleBinding;
import databinding.ItemPermissionRationaleBinding;

/**
 * Says why the app needs the permissions it is about to ask for (one row each: icon, title,
 * text) before the system asks; "Allow" goes on to the system's request, "Not now" declines.
 * Cancelling the dialog, where it may be cancelled, counts as declining.
 */
public class PermissionRationaleDialog extends AppCompatDialog {

    /** The user's choice. */
    public interface Listener {
        void onGrant();

        void onDeny();
    }

    private final String rationale;
    private final ArrayList<Permissions> permissions;
    private final Listener listener;

    public PermissionRationaleDialog(Context context, String rationale, ArrayList<Permissions> permissions,
                                     Listener listener, Boolean cancelable) {
        super(context);
        this.rationale = rationale;
        this.permissions = permissions;
        this.listener = listener;
        setCancelable(cancelable == null || cancelable);
        setOnCancelListener(dialog -> listener.onDeny());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogPermissionRationaleBinding binding = DialogPermissionRationaleBinding.inflate(LayoutInflater.from(getContext()));
        setContentView(binding.getRoot());
        binding.tvRationale.setText(rationale);
        for (Permissions permission : permissions) {
            ItemPermissionRationaleBinding row = ItemPermissionRationaleBinding.inflate(
                    LayoutInflater.from(getContext()), binding.llPermissions, true);
            row.ivPermissionIcon.setImageResource(permission.getIconRes());
            row.tvPermissionTitle.setText(permission.getTitle());
            row.tvPermissionText.setText(permission.getText());
        }
        binding.btnAllow.setOnClickListener(this::onAllowClicked);
        binding.btnDeny.setOnClickListener(this::onDenyClicked);
    }

    private void onAllowClicked(View view) {
        dismiss();
        listener.onGrant();
    }

    private void onDenyClicked(View view) {
        dismiss();
        listener.onDeny();
    }
}
