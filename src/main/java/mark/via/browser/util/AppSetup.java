package mark.via.browser.util;

import mark.via.browser.ui.widget.toast.ItemDialog;

public final class AppSetup {

    /** Runs on the main thread at app start, so the toast queue's handler binds to its looper. */
    public static void init() {
        // Kept so that this is where ItemDialog is first used, on the main thread.
        ItemDialog.dismissAll();
    }
}
