package cleanup;

import dialog.LoadingDialog;
import soltevex.DialogUtil;

/**
 * Drops what the meeting screen leaves in static holders, so nothing keeps the closed screen
 * alive: the prompt listener of DialogUtil and an open loading dialog.
 */
public class ResourceCleaner {

    /**
     * Both steps only clear static references. Call it when the meeting screen closes.
     */
    public static void release() {
        DialogUtil.setListener(null);
        LoadingDialog.dismiss();
    }
}
