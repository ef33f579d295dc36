package app.session;

import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.lifecycle.DialogNoteEditorBinding;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.R;

import alert.AlertParams;
import alert.AppDialog;

import app.dialog.DialogBuilder;
import app.tunnel.ConnectionState;
import app.tunnel.TunnelState;
import app.tunnel.ui.ActionDialogClickListener;
import app.tunnel.ui.SuspendActionContinuation;
import app.tunnel.worker.TunnelStatsFragment;
import app.ui.binding.ResultUtils;
import app.ui.config.DialogDismissListener;
import app.ui.config.HtmlPreview;

import checkable.CheckableRow;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import coroutines.Job;

import text.StringUtils;

import textfield.FilterController;
import textfield.PasswordToggle;
import textfield.ResetController;

/**
 * Kind 1 of ActionClickListener (the shrinker merged them): the statistics screen's public-IP
 * check.
 */
public final class PublicIpClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public PublicIpClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        String currentValue = null;
        Object target = this.target;
        switch (kind) {
            default:
                {
                    TunnelStatsFragment stats = (TunnelStatsFragment) target;
                    TunnelState state = stats.tunnelState;
                    String host = state.host;
                    Integer port = state.port;
                    // The lookup needs a connected tunnel, a non-blank host and a port. Otherwise
                    // the user is told to connect first and nothing is launched.
                    if (state.connectionState == ConnectionState.CONNECTED && host != null
                            && !StringUtils.isBlank(host) && port != null) {
                        Job publicIpJob = stats.publicIpJob;
                        // Cancel any earlier lookup so two jobs cannot race to write publicIpText.
                        if (publicIpJob != null) {
                            publicIpJob.cancel(null);
                        }
                        // The text is kept in publicIpText as well as shown, so it survives
                        // outside the view.
                        stats.publicIpText = stats.getString(R.string.stats_public_ip_checking);
                        stats.requireBinding().publicIpValue.setText(stats.publicIpText);
                        ((MaterialButton) stats.requireBinding().checkIpButton).setEnabled(false);
                        stats.publicIpJob = BuildersKt.launch(
                                LifecycleOwnerKt.getLifecycleScope(stats.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                new SuspendActionContinuation(stats, host, port, null, 3));
                    } else {
                        stats.publicIpText = stats.getString(R.string.stats_public_ip_connect_first);
                        stats.requireBinding().publicIpValue.setText(stats.publicIpText);
                    }
                    return;
                }
        }
    }
}
