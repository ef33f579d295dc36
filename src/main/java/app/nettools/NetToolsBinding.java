package app.nettools;

import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

/** Views of fragment_network_tools, looked up by NetToolsFragment.onCreateView. */
public final class NetToolsBinding implements ViewBinding {
    public final ScrollView rootScroll;
    public final MaterialAutoCompleteTextView configSelector;
    public final TextView configTestResultText;
    public final TextInputEditText manualHostInput;
    public final TextInputEditText manualPortInput;
    public final TextView manualTestResultText;
    public final TextView networkDetailsText;
    public final MaterialButton refreshNetworkButton;
    public final MaterialButton runConfigTestButton;
    public final MaterialButton runManualTestButton;

    public NetToolsBinding(ScrollView rootScroll, MaterialAutoCompleteTextView configSelector, TextView configTestResultText,
            TextInputEditText manualHostInput, TextInputEditText manualPortInput, TextView manualTestResultText,
            TextView networkDetailsText, MaterialButton refreshNetworkButton, MaterialButton runConfigTestButton,
            MaterialButton runManualTestButton) {
        this.rootScroll = rootScroll;
        this.configSelector = configSelector;
        this.configTestResultText = configTestResultText;
        this.manualHostInput = manualHostInput;
        this.manualPortInput = manualPortInput;
        this.manualTestResultText = manualTestResultText;
        this.networkDetailsText = networkDetailsText;
        this.refreshNetworkButton = refreshNetworkButton;
        this.runConfigTestButton = runConfigTestButton;
        this.runManualTestButton = runManualTestButton;
    }

    @Override
    public ScrollView getRoot() {
        return rootScroll;
    }
}
