package app.ui.config;

/**
 * Both modes dismiss the dialog and return k3.u_2.a.
 */
public final class DismissAction implements x3.a_2 {
    public final h.h_2 dialog;
    public final int mode;

    public DismissAction(h.h_2 dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0:
                this.dialog.dismiss();
                return k3.u_2.a;
            default:
                this.dialog.dismiss();
                return k3.u_2.a;
        }
    }
}
