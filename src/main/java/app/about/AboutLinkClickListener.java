package app.about;

import android.view.View;

import com.braroro.app.R;

import app.dialog.b_2;

/**
 * linkId 0 and 1 open the two Telegram links, 2 shows the privacy policy, and any other value
 * shows the terms.
 */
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
                // The policy and terms dialogs have only a close button, with no handler of their
                // own.
                b_2 builder = new b_2(fragment.F());
                builder.o(R.string.about_privacy_policy);
                builder.l(R.string.about_privacy_policy_text);
                builder.n(R.string.action_close, null);
                builder.j();
                break;
            }
            default: {
                b_2 builder = new b_2(fragment.F());
                builder.o(R.string.about_terms);
                builder.l(R.string.about_terms_text);
                builder.n(R.string.action_close, null);
                builder.j();
                break;
            }
        }
    }
}
