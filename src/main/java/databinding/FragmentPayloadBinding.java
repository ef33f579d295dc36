package databinding;

import android.widget.EditText;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

/** Views of fragment_payload, the payload editor. */
public final class FragmentPayloadBinding implements ViewBinding {
    public final ScrollView root;
    public final MaterialButton manageTemplatesButton;
    public final EditText payloadEditor;
    public final MaterialButton saveTemplateButton;

    public FragmentPayloadBinding(ScrollView root, MaterialButton manageTemplatesButton, EditText payloadEditor,
            MaterialButton saveTemplateButton) {
        this.root = root;
        this.manageTemplatesButton = manageTemplatesButton;
        this.payloadEditor = payloadEditor;
        this.saveTemplateButton = saveTemplateButton;
    }

    @Override
    public ScrollView getRoot() {
        return root;
    }
}
