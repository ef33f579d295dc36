/*
 * Holds the network tools screen's views under generic list-item names, all passed in by the
 * caller. The scroll view is the root. The layout-named parameters serve only as arguments, so
 * callers reach each view through its generic field.
 */
package app.ui.binding2;

import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Views of fragment_network_tools, looked up by NetToolsFragment.onCreateView. Field names are the
 * callers': dropdownMenu = configSelector, titleText = configTestResultText, nameInput and
 * valueInput = manual host and port, hintText = manualTestResultText, errorText =
 * networkDetailsText, confirmButton = refresh, cancelButton = config test, deleteButton = manual test.
 */
public final class ListItemBinding implements ViewBinding {
    public final ScrollView rootScroll;
    public final MaterialAutoCompleteTextView dropdownMenu;
    public final TextView titleText;
    public final TextInputEditText nameInput;
    public final TextInputEditText valueInput;
    public final TextView hintText;
    public final TextView errorText;
    public final MaterialButton confirmButton;
    public final MaterialButton cancelButton;
    public final MaterialButton deleteButton;

    /**
     * Arguments come in this order: the scroll root and the selector, then the config result,
     * host, port, manual result and network details. The refresh, config test and manual test
     * buttons follow. Swapping two of the same type compiles but binds the wrong view.
     */
    public ListItemBinding(ScrollView rootScroll, MaterialAutoCompleteTextView configSelector, TextView configTestResultText,
            TextInputEditText manualHostInput, TextInputEditText manualPortInput, TextView manualTestResultText,
            TextView networkDetailsText, MaterialButton refreshNetworkButton, MaterialButton runConfigTestButton,
            MaterialButton runManualTestButton) {
        this.rootScroll = rootScroll;
        this.dropdownMenu = configSelector;
        this.titleText = configTestResultText;
        // Host and port are both TextInputEditText, so the port arrives as text.
        this.nameInput = manualHostInput;
        this.valueInput = manualPortInput;
        this.hintText = manualTestResultText;
        this.errorText = networkDetailsText;
        this.confirmButton = refreshNetworkButton;
        this.cancelButton = runConfigTestButton;
        this.deleteButton = runManualTestButton;
    }

    @Override
    public ScrollView getRoot() {
        return rootScroll;
    }
}
