package app.ssh;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * Views of dialog_share_tunnel_guide that the guide dialog drives: the "don't show again" row and
 * its check box, and the close and start buttons.
 */
public final class ShareGuideBinding implements ViewBinding {
    public final LinearLayout root;
    public final LinearLayout dontShowRow;
    public final MaterialCheckBox dontShowCheck;
    public final MaterialButton cancelButton;
    public final MaterialButton startButton;

    public ShareGuideBinding(LinearLayout root, LinearLayout dontShowRow, MaterialCheckBox dontShowCheck,
            MaterialButton cancelButton, MaterialButton startButton) {
        this.root = root;
        this.dontShowRow = dontShowRow;
        this.dontShowCheck = dontShowCheck;
        this.cancelButton = cancelButton;
        this.startButton = startButton;
    }

    @Override
    public View getRoot() {
        return root;
    }
}
