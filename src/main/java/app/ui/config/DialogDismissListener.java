/*
 * Clears HtmlPreview's dialog field when the dialog it was created for is dismissed. The identity
 * check keeps a newer dialog stored in the field from being cleared by an older dialog's late
 * dismiss.
 */
package app.ui.config;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final HtmlPreview preview;
    public final androidx.appcompat.app.AlertDialog dialog;

    public DialogDismissListener(HtmlPreview preview, androidx.appcompat.app.AlertDialog dialog) {
        this.preview = preview;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        HtmlPreview htmlPreview = this.preview;
        androidx.appcompat.app.AlertDialog shownDialog = this.dialog;
        if (htmlPreview.dialog == shownDialog) {
            htmlPreview.dialog = null;
        }
    }
}
