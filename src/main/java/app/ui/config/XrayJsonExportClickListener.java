/*
 * On click, builds a TunnelConfig from the current form with ConfigFragment.buildTunnelConfig,
 * adds a fingerprint through ConfigUtils.withFingerprint and encodes it with ConfigUtils's Json
 * instance. The encode step is wrapped so a thrown error becomes a failure value instead of
 * escaping. On success the JSON goes to MainActivity.copyToClipboard under the label "Xray JSON";
 * on failure a toast shows the error message or a fixed fallback text.
 */
package app.ui.config;

import android.view.View;

import app.tunnel.ConfigUtils;
import app.ui.binding2.ConfigEditState;
import app.ui.binding2.ProfileFormBinding;

import app.ActivityContext;
import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.data.model.XrayConfig;

import java.util.List;

/**
 * Builds the config from the form and hands its JSON to the activity; shows a toast if conversion fails.
 */
public final class XrayJsonExportClickListener implements View.OnClickListener {
    public final ProfileFormBinding profileBinding;
    public final ConfigEditState editState;
    public final XrayConfig xrayConfig;
    public final boolean xrayFlag;
    public final TunnelConfig tunnelConfig;
    public final ConfigFragment fragment;
    public final kotlin.jvm.internal.Ref.ObjectRef stateRef;
    public final boolean formFlag;
    public final ConfigFieldLocks fieldLocks;
    public final List primaryOptions;
    public final List secondaryOptions;
    public final kotlin.jvm.internal.Ref.ObjectRef firstRef;
    public final kotlin.jvm.internal.Ref.ObjectRef secondRef;
    public final kotlin.jvm.internal.Ref.ObjectRef thirdRef;

    public XrayJsonExportClickListener(ProfileFormBinding profileFormBinding, ConfigEditState configEditState, XrayConfig xrayConfig, boolean z, TunnelConfig tunnelConfig, ConfigFragment configFragment, kotlin.jvm.internal.Ref.ObjectRef ref, boolean z2, ConfigFieldLocks configFieldLocks, List list, List list2, kotlin.jvm.internal.Ref.ObjectRef ref2, kotlin.jvm.internal.Ref.ObjectRef ref3, kotlin.jvm.internal.Ref.ObjectRef ref4) {
        this.profileBinding = profileFormBinding;
        this.editState = configEditState;
        this.xrayConfig = xrayConfig;
        this.xrayFlag = z;
        this.tunnelConfig = tunnelConfig;
        this.fragment = configFragment;
        this.stateRef = ref;
        this.formFlag = z2;
        this.fieldLocks = configFieldLocks;
        this.primaryOptions = list;
        this.secondaryOptions = list2;
        this.firstRef = ref2;
        this.secondRef = ref3;
        this.thirdRef = ref4;
    }

    @Override
    public final void onClick(View view) {
        // Holds either the JSON string or a failure wrapper from ResultUtils.createFailure;
        // exceptionOrNull tells the two apart.
        Object m;
        TunnelConfig config = ConfigFragment.buildTunnelConfig(this.profileBinding, this.editState, this.xrayConfig, this.xrayFlag, this.tunnelConfig, this.fragment, this.stateRef, this.formFlag, this.fieldLocks, this.primaryOptions, this.secondaryOptions, this.firstRef, this.secondRef, this.thirdRef);
        // A null config from the form ends the click with no further action here.
        if (config != null) {
            // Catches Throwable, so errors from withFingerprint as well as from encoding become
            // failures.
            try {
                kotlinx.serialization.json.Json jsonCodec = ConfigUtils.INSTANCE.getJson();
                TunnelConfig withFingerprint = ConfigUtils.INSTANCE.withFingerprint(config);
                jsonCodec.getClass();
                // Encodes the value returned by withFingerprint, not config itself.
                m = jsonCodec.encodeToString(TunnelConfig.Companion.serializer(), withFingerprint);
            } catch (Throwable th) {
                m = app.ui.binding.ResultUtils.createFailure(th);
            }
            if (app.ui.binding.ResultUtils.exceptionOrNull(m) == null) {
                String json = (String) m;
                androidx.fragment.app.FragmentActivity host = this.fragment.getActivity();
                // getActivity is null once the fragment is detached; then, or when the host is not
                // an ActivityContext, nothing is copied and no toast appears.
                ActivityContext activityContext = host instanceof ActivityContext ? (ActivityContext) host : null;
                // The ActivityContext is further cast to MainActivity, so a host implementing
                // ActivityContext that is not MainActivity fails here with ClassCastException.
                if (activityContext != null) {
                    ((MainActivity) activityContext).copyToClipboard("Xray JSON", json);
                }
            }
            // Checked after the success branch, so each click leads to at most one of copy or
            // toast.
            Throwable error = app.ui.binding.ResultUtils.exceptionOrNull(m);
            if (error != null) {
                String message = error.getMessage();
                // An exception with a null message shows the config_toast_json_conversion_failed
                // text instead.
                if (message == null) {
                    String fallback = this.fragment.getString(R.string.config_toast_json_conversion_failed);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(fallback, "getString(...)");
                    message = fallback;
                }
                this.fragment.showToast(message);
            }
        }
    }
}
