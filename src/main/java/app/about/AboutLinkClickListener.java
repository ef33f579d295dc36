/*
 * Handles the four link buttons of the about screen. linkId 0 and 1 open two fixed external links
 * through AboutFragment.openLink, 2 shows the privacy policy dialog, and any other value shows the
 * terms dialog.
 */
package app.about;

import android.view.View;

import com.braroro.app.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class AboutLinkClickListener implements View.OnClickListener {
    public final int linkId;
    public final AboutFragment fragment;

    public AboutLinkClickListener(AboutFragment fragment, int linkId) {
        this.linkId = linkId;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        switch (linkId) {
            case 0:
                fragment.openLink("https://t.me/example_channel");
                break;
            case 1:
                fragment.openLink("https://t.me/example_group");
                break;
            case 2: {
                // requireContext throws if the fragment is detached when the click arrives. The
                // close button gets a null listener, so pressing it only dismisses the dialog.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                builder.setTitle(R.string.about_privacy_policy);
                builder.setMessage(R.string.about_privacy_policy_text);
                builder.setPositiveButton(R.string.action_close, null);
                builder.show();
                break;
            }
            default: {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                builder.setTitle(R.string.about_terms);
                builder.setMessage(R.string.about_terms_text);
                builder.setPositiveButton(R.string.action_close, null);
                builder.show();
                break;
            }
        }
    }
}
