/*
 * Base dialog fragment that allows only one open instance per class and builds its AlertDialog
 * around the scroll content. show records a tag made of the class name and a nanosecond time in a
 * static set. onCreate and onStart dismiss any fragment whose tag is not in that set, onDismiss
 * removes the tag, and dismissAll dismisses every tracked fragment. onCreateDialog prepares the
 * builder with the content view; subclasses then add items and call a create method for buttons
 * and title.
 */
package miv.mobicamcloud.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;

import miv.mobicamcloud.R;
import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.core.BackListener;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.ui.MainActivity;

public class MyDialogFragment extends ScrollDialogFragment {

    /**
     * Receives the new checked value of a switch added with addSwitch.
     */
    public interface BackCallback {
        void back(boolean flag);
    }

    private boolean nonCancelable = false;
    /**
     * Static, so it is shared by every dialog in the process and outlives a single activity.
     */
    private static HashSet<String> openDialogTags = new HashSet<>();
    private volatile boolean viewDestroyed = false;
    /**
     * Set in onCreateDialog; the create and build methods use it, so they must run after that.
     */
    public AlertDialog.Builder builder;
    /**
     * Filled in onStart; stays null when the dialog has no positive button.
     */
    public Button positiveButton = null;

    public static void clearOpenDialogs() {
        openDialogTags.clear();
    }

    /**
     * Finds each tracked tag in the parent's fragment manager. The set is cleared at the end even
     * when a dismissal throws.
     */
    public static void dismissAll(Activity parent) {
        try {
            Iterator<String> iterator = openDialogTags.iterator();
            while (iterator.hasNext()) {
                String tag = iterator.next();
                Fragment fragment = parent.getFragmentManager().findFragmentByTag(tag);
                if (fragment != null) {
                    ((MyDialogFragment) fragment).dismiss();
                }
            }
        } catch (Exception e) {
            Logger.error("MyDialogFragment", "~dismissAll", e);
        }
        openDialogTags.clear();
    }

    /**
     * The loop scans the open tags. If one starts with this class's prefix, the loop ends without
     * showing anything. Otherwise a new tag is recorded, extra is stored under "params" and the
     * fragment is shown. Example: while a MenuDialog tag is open, showing another MenuDialog does
     * nothing, but an AboutDialog still opens.
     */
    public static void show(Activity parent, MyDialogFragment fragment, String... extra) {
        String tag = null;
        try {
            String prefix = fragment.getClass().getName() + "_";
            Iterator<String> iterator = openDialogTags.iterator();
            do {
                if (!iterator.hasNext()) {
                    tag = prefix + System.nanoTime();
                    openDialogTags.add(tag);
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("params",extra);
                    fragment.setArguments(bundle);
                    fragment.show(parent.getFragmentManager(), tag);
                    return;
                }
            } while (!iterator.next().startsWith(prefix));
        } catch (Exception e) {
            Logger.error("MyDialogFragment", "~show " + fragment.toString(), e);
            // A dialog that was not shown leaves no tag, so later shows of its class still work.
            openDialogTags.remove(tag);
        }
    }

    /**
     * Used by the close button of createCloseDialog: closes this dialog and then every tracked
     * one.
     */
    private void dismissAllDialogs() {
        dismiss();
        dismissAll(getMyActivity());
    }

    public AlertDialog createDialog(int titleId) {
        return createCloseDialog(MobiCamApplication.getResourceString(titleId));
    }

    /**
     * A titleId of 0 gives no title, and a text id of 0 leaves out that button.
     */
    public AlertDialog createDialog(int titleId, int positiveText, BackListener positiveCallback, int negativeText, BackListener negativeCallback) {
        String title;
        if (titleId != 0) {
            title = MobiCamApplication.getResourceString(titleId);
        } else {
            title = null;
        }
        return buildDialog(title, positiveText, positiveCallback, negativeText, negativeCallback);
    }

    /**
     * Close dismisses every tracked dialog. Back has no callback, so it only closes this dialog,
     * which is AlertDialog's default on any button.
     */
    public AlertDialog createCloseDialog(String title) {
        return buildDialog(title, R.string.close, () -> dismissAllDialogs(), R.string.back, null);
    }

    /**
     * A text id of 0 leaves out that button, and a null callback still shows the button, which
     * then only closes the dialog. The no-title feature is requested right after create, before
     * the dialog is shown.
     */
    public AlertDialog buildDialog(String title, int positiveText, BackListener positiveCallback, int negativeText, BackListener negativeCallback) {
        if (positiveText != 0) {
            this.builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveCallback != null) {
                        positiveCallback.back();
                    }
                }
            });
        }

        if (negativeText != 0) {
            this.builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeCallback != null) {
                        negativeCallback.back();
                    }
                }
            });
        }

        if (title != null) {
            this.builder.setTitle(title);
        }

        AlertDialog dialog = this.builder.create();
        if (title == null) {
            // Dialogs without a title get no title area.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    /**
     * A null type makes the service runner finish the target instead of posting to it. Without a
     * bound service, only an error is logged.
     */
    public void sendMessage(String target, MessageType type, Object... args) {
        MainActivity mainActivity = this.getMyActivity();
        if (mainActivity != null) {
            ModuleRunner serviceRunner = mainActivity.getService();
            if (serviceRunner != null) {
                if (type == null) {
                    serviceRunner.finish(target);
                } else {
                    serviceRunner.post(target, type, args);
                }
            } else {
                Logger.error("MyDialogFragment", "~messagesHandler null");
            }
        }
    }

    /**
     * The flag makes onStart also stop touches outside the dialog from cancelling it.
     */
    public void makeNonCancelable() {
        this.setCancelable(false);
        this.nonCancelable = true;
    }

    public void sendMessage(String target) {
        this.sendMessage(target, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment whose tag is not tracked, for example one created after the set was cleared,
        // is dismissed instead of shown.
        if (!openDialogTags.contains(this.getTag())) {
            this.dismiss();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this.getMyActivity(), android.R.style.Theme_Holo_Light_Dialog));
        // The content view creates the container that the add methods of ScrollDialogFragment
        // fill.
        this.builder.setView(this.onCreateContentView());
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        this.viewDestroyed = true;
        super.onDestroyView();
    }

    /**
     * Removing the tag lets the same class be shown again.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        String tag = this.getTag();
        if (tag != null) {
            openDialogTags.remove(tag);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            if (!openDialogTags.contains(this.getTag())) {
                this.dismiss();
            } else {
                if (this.nonCancelable) {
                    this.getDialog().setCanceledOnTouchOutside(false);
                }
                AlertDialog alertDialog = (AlertDialog) this.getDialog();
                // The result is null when no positive button was set.
                this.positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            }

            // Looks up the platform's title and divider view ids by name to recolour them. When a
            // view is absent, findViewById returns null and that step is skipped.
            Resources resources = this.getDialog().getContext().getResources();
            int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
            TextView titleView = this.getDialog().findViewById(alertTitleId);
            if (titleView != null) {
                titleView.setTextColor(Color.BLACK);
            }
            int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
            View titleDivider = this.getDialog().findViewById(titleDividerId);
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(Color.GRAY);
            }
        } catch (Exception e) {
            Logger.error("MyDialogFragment", "~onStart " + this.getTag(), e);
        }
    }
}
