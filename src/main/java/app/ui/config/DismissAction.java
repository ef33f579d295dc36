/*
 * A Kotlin no-argument callback that closes a given AlertDialog; SaveConfigClickListener creates
 * one with mode 0 on each successful click and hands it to the coroutine it launches.
 */
package app.ui.config;

/**
 * Both modes dismiss the dialog and return kotlin.Unit.INSTANCE.
 */
public final class DismissAction implements kotlin.jvm.functions.Function0 {
    public final androidx.appcompat.app.AlertDialog dialog;
    public final int mode;

    public DismissAction(androidx.appcompat.app.AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.dialog.dismiss();
                return kotlin.Unit.INSTANCE;
            default:
                this.dialog.dismiss();
                return kotlin.Unit.INSTANCE;
        }
    }
}
