/*
 * Offers one switch for the dev-server preference. Toggling it stores the new value, sets the
 * boot-start and debug-menu flags, sends a message, dismisses the dialogs and finishes the
 * activity.
 */
package miv.mobicamcloud.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import miv.mobicamcloud.R;
import miv.mobicamcloud.core.PrefKey;
import miv.mobicamcloud.core.Prefs;
import miv.mobicamcloud.ui.base.MyDialogFragment;

public class DebugDialog extends MyDialogFragment {

    private void applyDevServer(boolean enabled) {
        Prefs.putBoolean(PrefKey.DEBUG_DEV_SERVER, enabled);
        Prefs.putBoolean(PrefKey.BOOT_START_FLAG, true);
        Prefs.putBoolean(PrefKey.DEBUG_MENU, true);
        sendMessage("DebugDialog");
        MyDialogFragment.dismissAll(getMyActivity());
        getMyActivity().finish();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // The switch starts from the stored value.
        addSwitch(R.string.debug_dev_server, Prefs.getBoolean(PrefKey.DEBUG_DEV_SERVER), this::applyDevServer);
        return createDialog(R.string.debug);
    }
}
