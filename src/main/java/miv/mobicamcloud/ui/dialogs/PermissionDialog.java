/*
 * Lists what is still missing: one button per ungranted runtime permission from API level 23 (M),
 * and a screen-capture button from API level 21 (Lollipop). A hint shows when nothing remains.
 * onCreateDialog registers this fragment with the activity through setDialog, then builds the list
 * through refresh. refresh is public and clears the items first, so repeated calls rebuild the
 * list instead of appending. Each permission button requests one permission with request code 0.
 * The screen button hands the capture intent to the activity with DeviceScreen.REQUEST_CODE.
 */
package miv.mobicamcloud.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.widget.TextView;

import miv.mobicamcloud.R;
import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.app.PermissionList;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.modules.capture.sources.DeviceScreen;
import miv.mobicamcloud.ui.ActivityState;
import miv.mobicamcloud.ui.base.MyDialogFragment;

public class PermissionDialog extends MyDialogFragment {

    private void requestPermission(int i) {
        // permissions and permissionLabels are parallel arrays indexed by i.
        ActivityCompat.requestPermissions(getMyActivity(), new String[]{PermissionList.permissions[i]}, 0);
    }

    private void showGrantedHint() {
        // Runs after the buttons are added, so an empty container means nothing is left to grant;
        // this relies on clearItems leaving it empty.
        if (getContainer().getChildCount() == 0) {
            addRow();
            TextView text = addTextRes(R.string.permissions_granted);
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            addRow();
        }
    }

    private void requestScreenCapture() {
        try {
            MediaProjectionManager manager = (MediaProjectionManager) MobiCamApplication.getInstance().getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (manager != null) {
                // refresh later compares the recorded request code against this same code.
                getMyActivity().sendMessage("PermissionDialog", MessageType.SRVtoACT_START_ACTIVITY_FOR_RESULT, manager.createScreenCaptureIntent(), DeviceScreen.REQUEST_CODE);
            }
        } catch (Exception ex) {
            // Any failure is only logged, so the screen button stays on the next refresh.
            Logger.error("PermissionDialog", "screen", ex);
        }
    }

    public void refresh() {
        clearItems();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < PermissionList.permissions.length; i++) {
                boolean granted = MobiCamApplication.getInstance().checkSelfPermission(PermissionList.permissions[i]) == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    // A copy is needed because the lambda may capture only an effectively final
                    // variable.
                    int finalI = i;
                    addButton(PermissionList.permissionLabels[i], () -> requestPermission(finalI));
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityState activityState = getMyActivity().getState();
            // The screen button stays until the recorded result answers the screen capture request
            // with RESULT_OK. A null state counts as not granted.
            if (activityState == null || activityState.getRequestCode() != DeviceScreen.REQUEST_CODE || activityState.getResultCode() != Activity.RESULT_OK) {
                addButton(R.string.screen, this::requestScreenCapture);
            }
        }
        showGrantedHint();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        getMyActivity().setDialog(this);
        refresh();
        return createDialog(R.string.permission);
    }
}
