/*
 * Base for dialogs whose content is a vertical LinearLayout inside a scroll layout.
 * onCreateContentView inflates that layout and creates a Holo-themed context. It must run before
 * any add method, since they all use the container and that context. Buttons are separated by thin
 * grey dividers, switches and text use cached layout parameters, and menu items open another
 * dialog class through MyDialogFragment.show.
 */
package miv.mobicamcloud.ui.base;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import miv.mobicamcloud.R;
import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.core.BackListener;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.ui.MainActivity;

/**
 *对话框组件，用于显示弹出的菜单项
 */
public class ScrollDialogFragment extends DialogFragment {
    private LinearLayout container;
    /**
     * -1 marks the density as unread; it is read once from the application resources and then kept
     * for the process.
     */
    private static float density = -1.0F;
    private boolean firstItem = true;
    private Context themedContext;
    private DialogLayoutParams layoutParams = new DialogLayoutParams();

    /**
     * Rounds to the nearest pixel: 15 dp at density 2.75 is 41.25, so 41 px.
     */
    public static int dpToPx(float dp) {
        if (density == -1.0F) {
            density = MobiCamApplication.getInstance().getResources().getDisplayMetrics().density;
        }

        return Math.round(dp * density);
    }

    /**
     * dialogType must be a MyDialogFragment subclass with a public no-argument constructor;
     * otherwise the failure is logged and nothing opens.
     */
    private void showDialog(Class dialogType, String[] params) {
        try {
            MyDialogFragment.show(this.getMyActivity(), (MyDialogFragment) dialogType.newInstance(), params);
        } catch (Exception e) {
            Logger.error("MyDialogFragmentElem", "addMenuItem");
        }
    }

    private static void invokeCallback(BackListener backListener, View view) {
        backListener.back();
    }

    /**
     * The initial value is set before the listener is attached, so the callback fires only on
     * later changes.
     */
    public Switch addSwitch(int stringID, boolean value, MyDialogFragment.BackCallback backCallback) {
        Switch switchView = new Switch(themedContext);
        switchView.setText(MobiCamApplication.getResourceString(stringID));
        switchView.setChecked(value);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                backCallback.back(checked);
            }
        });
        container.addView(switchView, layoutParams.getItemSpacedParams());
        return switchView;
    }

    /**
     * The params reach the new dialog's arguments under "params".
     */
    public TextView addMenuItem(int stringID, Class dialogType, String... params) {
        return this.addButton(stringID, () -> showDialog(dialogType, params));
    }

    /**
     * firstItem puts a 2-px grey divider before every button except the first, so dividers appear
     * only between buttons.
     */
    public TextView addButton(int stringID, BackListener backListener) {
        if (!firstItem) {
            View divider = new View(themedContext);
            divider.setBackgroundColor(Color.GRAY);
            container.addView(divider, DialogLayoutParams.createParams(20, 0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
        } else {
            firstItem = false;
        }

        TextView view = new TextView(this.themedContext);
        view.setText(MobiCamApplication.getResourceString(stringID));
        view.setTextSize(18.0F);
        view.setOnClickListener(clicked -> invokeCallback(backListener, clicked));
        container.addView(view, layoutParams.getTitleParams());
        return view;
    }

    public TextView addTextRes(int stringID) {
        return this.addText(MobiCamApplication.getResourceString(stringID));
    }

    public View onCreateContentView() {
        themedContext = new ContextThemeWrapper(this.getMyActivity(), android.R.style.Theme_Holo_Light_Dialog);
        View view = View.inflate(this.getMyActivity(), R.layout.dialog_scroll, null);
        container = view.findViewById(R.id.dialogScrollLinearLayout);
        return view;
    }

    public TextView addText(String text) {
        TextView view = new TextView(this.themedContext);
        view.setText(text);
        view.setTextSize(16.0F);
        container.addView(view, layoutParams.getItemParams());
        return view;
    }

    /**
     * Falls back to the static instance when this fragment's activity is not a MainActivity; that
     * instance may be null, which is logged.
     */
    public MainActivity getMyActivity() {
        Activity activity = this.getActivity();
        if (activity instanceof MainActivity) {
            return (MainActivity) activity;
        } else {
            if (MainActivity.instance == null) {
                Logger.error("ScrollDialogFragment", "~getMyActivity " + activity + " " + MainActivity.instance);
            }
            return MainActivity.instance;
        }
    }

    /**
     * Resets firstItem so the next button gets no divider above it.
     */
    public void clearItems() {
        firstItem = true;
        container.removeAllViews();
    }

    public LinearLayout getContainer() {
        return container;
    }

    /**
     * The row uses the divider parameters: full width, 15 dp tall, no margins.
     */
    public LinearLayout addRow() {
        LinearLayout row = new LinearLayout(themedContext);
        container.addView(row, layoutParams.getDividerParams());
        return row;
    }
}
