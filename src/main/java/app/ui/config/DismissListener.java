/*
 * Calls release on the captured HtmlPreview when its dialog is dismissed, whichever variant was
 * given.
 */
package app.ui.config;

import android.content.DialogInterface;

/**
 * Releases the preview when its dialog is dismissed.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final HtmlPreview preview;
    public final int variant;

    public DismissListener(HtmlPreview htmlPreview, int i) {
        this.variant = i;
        this.preview = htmlPreview;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.variant) {
            case 0:
                this.preview.release();
                return;
            default:
                this.preview.release();
                return;
        }
    }
}
