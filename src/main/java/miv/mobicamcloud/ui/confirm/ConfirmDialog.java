/*
 * Shows a yes/no prompt whose text is a string resource followed by a question mark. The resource
 * id arrives as the first entry of the "params" string array argument. Yes runs handleAction with
 * that same id, and no runs nothing.
 */
package miv.mobicamcloud.ui.confirm;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import miv.mobicamcloud.R;
import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.core.PrefKey;
import miv.mobicamcloud.core.Prefs;
import miv.mobicamcloud.service.ServerCommander;
import miv.mobicamcloud.ui.ActivityState;
import miv.mobicamcloud.ui.base.MyDialogFragment;

public class ConfirmDialog extends MyDialogFragment {

    /**
     * Exit finishes the activity, sends END and clears the boot-start flag. Unlink goes to the
     * ServerCommander module. Any other id only reaches the dismissAll call at the end.
     */
    private void handleAction(int actionText) {

        switch (actionText) {
            case R.string.exit:
                getMyActivity().finish();
                sendMessage("ConfirmDialog", MessageType.END);
                Prefs.putBoolean(PrefKey.BOOT_START_FLAG, false);
                break;
            case R.string.unlink:
                ActivityState activityState = getMyActivity().getState();
                // With no state or no registered commander, unlink is skipped but the dialogs are
                // still dismissed.
                if (activityState != null) {
                    ServerCommander commander = (ServerCommander) activityState.getModuleManager().getModule(ServerCommander.class);
                    if (commander != null) {
                        commander.unlink();
                    }
                }
                break;
        }
        MyDialogFragment.dismissAll(getMyActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addRow();
        String[] params = getArguments().getStringArray("params");
        // params[0] must be the decimal text of an int, or parseInt throws NumberFormatException.
        int actionText = Integer.parseInt(params[0]);
        {
            TextView text = addText(MobiCamApplication.getResourceString(actionText) + "?");
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            text.setTextSize(20);
        }
        addRow();
        makeNonCancelable();
        // The lambda captures actionText, so yes acts on the id that the prompt showed.
        return createDialog(0, R.string.yes, () -> handleAction(actionText), R.string.no, null);
    }
}
