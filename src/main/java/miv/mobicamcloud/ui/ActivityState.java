/*
 * Holds the main screen's state, shared between the bound service and the activity: a status
 * message, a loading flag, the module manager, a message runner and the last activity result.
 * Changing the message or attaching a runner posts toACT_UPDATE_STATE through that runner, so the
 * activity rereads the message on its own thread. Setting the result or the loading flag posts
 * nothing.
 */
package miv.mobicamcloud.ui;

import android.content.Intent;

import miv.mobicamcloud.R;
import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.modules.ModuleManager;

public class ActivityState {
    private ModuleManager moduleManager;
    private ModuleRunner handler;
    private volatile int requestCode;
    private volatile int resultCode;
    private volatile Intent resultData;
    /**
     * Starts as the "please wait" resource string, so the message view shows it until a caller
     * replaces it.
     */
    private String message = MobiCamApplication.getResourceString(R.string.please_wait);
    private volatile boolean loading;

    /**
     * Reads the handler once into a local, so a concurrent setHandler(null) between the null check
     * and the post cannot dereference null.
     */
    private void notifyStateChanged() {
        ModuleRunner runner = handler;
        if (runner != null) {
            runner.post("ActivityState", MessageType.toACT_UPDATE_STATE);
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only records the result; unlike setMessage, it sends no update notification.
     */
    public void setResult(int requestCode, int resultCode, Intent resultData) {
        this.resultData = resultData;
        this.resultCode = resultCode;
        this.requestCode = requestCode;
    }

    public void setMessage(String message) {
        synchronized (this) {
            this.message = message;
        }
        notifyStateChanged();
    }

    /**
     * Notifying right after attaching gives a newly bound runner an immediate refresh, so the
     * activity shows the current message.
     */
    public void setHandler(ModuleRunner handler) {
        this.handler = handler;
        notifyStateChanged();
    }

    public void setModuleManager(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public ModuleRunner getHandler() {
        return handler;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Intent getResultData() {
        return resultData;
    }
}
