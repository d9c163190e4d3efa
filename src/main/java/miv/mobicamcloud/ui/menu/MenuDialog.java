/*
 * Main menu opened from the floating button. It lists debug and unlink entries only when their
 * preferences are set, then permissions, about and exit, each of which opens its own dialog.
 * Unlink and exit both open ConfirmDialog and pass their string resource id as text in params.
 */
package miv.mobicamcloud.ui.menu;

import android.app.Dialog;
import android.os.Bundle;

import miv.mobicamcloud.R;
import miv.mobicamcloud.core.PrefKey;
import miv.mobicamcloud.core.Prefs;
import miv.mobicamcloud.ui.base.MyDialogFragment;
import miv.mobicamcloud.ui.confirm.ConfirmDialog;
import miv.mobicamcloud.ui.dialogs.AboutDialog;
import miv.mobicamcloud.ui.dialogs.DebugDialog;
import miv.mobicamcloud.ui.dialogs.PermissionDialog;

public class MenuDialog extends MyDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // super creates the builder and the content container, which must exist before
        // addMenuItem.
        super.onCreateDialog(savedInstanceState);
        if (Prefs.getBoolean(PrefKey.DEBUG_MENU))
            addMenuItem(R.string.debug, DebugDialog.class);
        if (Prefs.getBoolean(PrefKey.LINK_FLAG))
            addMenuItem(R.string.unlink, ConfirmDialog.class, String.valueOf(R.string.unlink));
        addMenuItem(R.string.permission, PermissionDialog.class);
        addMenuItem(R.string.about, AboutDialog.class);
        addMenuItem(R.string.exit, ConfirmDialog.class, String.valueOf(R.string.exit));
        // Close has no callback, so it only dismisses this menu; 0 leaves out the negative button.
        return createDialog(R.string.menu, R.string.close, null, 0, null);
    }

}
