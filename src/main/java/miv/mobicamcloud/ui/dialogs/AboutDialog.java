/*
 * Shows the app name over a version line. Touches on the name feed a counter that flips the
 * DEBUG_MENU preference and dismisses the dialogs. That happens once ten touches arrive, each less
 * than half a second after the one before.
 */
package miv.mobicamcloud.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import miv.mobicamcloud.R;
import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.core.PrefKey;
import miv.mobicamcloud.core.Prefs;
import miv.mobicamcloud.ui.base.MyDialogFragment;

public class AboutDialog extends MyDialogFragment {


    /**
     * Both fields hold only the current run: the time of the last touch in nanoTime units, and how
     * many touches it has.
     */
    private long lastTapTime = 0;
    private long tapCount = 0;

    // Ten quick taps on the title toggle the debug menu.
    private boolean onLogoTouch(View view, MotionEvent event) {
        long now = System.nanoTime();
        // 500000000 ns is 0.5 s. With touches at 0, 0.3 and 0.7 s the count reaches 3, but a
        // further touch at 1.3 s resets it to 1.
        if (now - lastTapTime < 500000000) {
            tapCount++;
            if (tapCount >= 10) {
                Prefs.putBoolean(PrefKey.DEBUG_MENU, !Prefs.getBoolean(PrefKey.DEBUG_MENU));
                MyDialogFragment.dismissAll(getMyActivity());
            }
        } else {
            // The touch that starts a run counts as its first.
            tapCount = 1;
        }
        lastTapTime = System.nanoTime();
        // Returning false leaves the touch unconsumed. Every MotionEvent delivered, such as down
        // and up, counts as a touch.
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        {
            TextView text = addTextRes(R.string.app_name);
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            text.setTextSize(20);
            text.setOnTouchListener(this::onLogoTouch);
        }
        {
            TextView text = addText(MobiCamApplication.getResourceString(R.string.version) + " 0.25\n\n(C) Example Vision 2018\n");
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            text.setTextSize(16);
        }
        return createDialog(R.string.about);
    }
}
