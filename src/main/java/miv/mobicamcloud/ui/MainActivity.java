/*
 * Main screen that starts and binds the background service, shows the service's status message and
 * the camera preview, and opens the menu. onStart creates a CaptureView and calls
 * checkPermissions. On first start that may request missing runtime permissions; otherwise it
 * starts and binds the service. When connected, the binder supplies the service runner and the
 * shared ActivityState, and the activity hands its own runner to the service and attaches the
 * preview. onStop unbinds, tells the service, and stops the preview.
 */
package miv.mobicamcloud.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import miv.mobicamcloud.R;
import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.ModuleCallback;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.app.PermissionList;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.core.PrefKey;
import miv.mobicamcloud.core.Prefs;
import miv.mobicamcloud.debug.DebugSettings;
import miv.mobicamcloud.service.MyService;
import miv.mobicamcloud.ui.menu.MenuDialog;
import miv.mobicamcloud.ui.base.MyDialogFragment;
import miv.mobicamcloud.ui.dialogs.PermissionDialog;

public class MainActivity extends AppCompatActivity implements ServiceConnection, ModuleCallback {
    /**
     * Set in onCreate and cleared in onDestroy; dialogs fall back to it when their own activity is
     * not a MainActivity.
     */
    public static MainActivity instance;
    private PermissionDialog dialog;
    private ModuleRunner messageHandler;
    /**
     * Blocks a second launch for result until onActivityResult clears it.
     */
    private boolean startingActivity = false;
    private ActivityState state;
    /**
     * Runner of the bound service; null before connection and after onStop.
     */
    private ModuleRunner service;
    private CaptureView captureView;


    private void showMenu(View view) {
        MenuDialog menuDialog = new MenuDialog();
        MyDialogFragment.show(this, menuDialog);
    }

    /**
     * startService keeps the service running after unbind, while bindService with BIND_AUTO_CREATE
     * delivers the binder to onServiceConnected.
     */
    private void startAndBindService() {
        //启动服务
        startService(new Intent(this, MyService.class));
        //绑定服务
        bindService(new Intent(this, MyService.class), this, BIND_AUTO_CREATE);
    }

    /**
     * Nothing is shown before binding, since the message lives in the state the service provides.
     */
    private void updateMessage() {
        if (state == null) {
            return;
        }
        String message = state.getMessage();
        TextView messageView = this.findViewById(R.id.textViewMessageId);
        // A null message hides the text view entirely.
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (message != null) {
            messageView.setText(message);
        }
    }

    @Override
    public void onMessage(String source, MessageType messageType, Object... args) {
        switch (messageType) {
            case toACT_UPDATE_STATE:
                this.updateMessage();
                break;
            // args[0] is the Intent and args[1] the request code. Only the first request is
            // launched; later ones are dropped until onActivityResult resets the flag.
            case SRVtoACT_START_ACTIVITY_FOR_RESULT:
                if (!this.startingActivity) {
                    startActivityForResult((Intent) args[0], (Integer) args[1]);
                }
                this.startingActivity = true;
                break;
        }
    }

    /**
     * Posts to the activity's own runner, so the message is handled on the main thread.
     */
    public void sendMessage(String source, MessageType type, Object... values) {
        messageHandler.post(source, type, values);
    }

    public void setDialog(PermissionDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * The preference is written before permissions are requested, so the check runs only on the
     * very first start. Example: first start with the camera denied writes the key, sends the
     * request and returns. The result then calls checkPermissions(0), finds the key and goes
     * straight to startAndBindService.
     */
    public void checkPermissions(int requestCode) {
        try {
            if (!Prefs.contains(PrefKey.FIRST_ACTIVITY_START2)) {
                Prefs.putBoolean(PrefKey.FIRST_ACTIVITY_START2, true);
                //当前版本API大于等于23，表明需要动态适配权限
                if (requestCode < 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> list = new LinkedList<>();
                    for (String permission: PermissionList.permissions) {
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            list.add(permission);
                        }
                    }
                    if (list.size() > 0) {
                        ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), 0);
                        // Returning defers binding until onRequestPermissionsResult calls back.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // A failed check is only logged; the service is still started below.
            Logger.error("MainActivity", "checkPermissions", e);
        }
        this.startAndBindService();
    }

    public ActivityState getState() {
        return state;
    }

    public ModuleRunner getService() {
        return service;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.startingActivity = false;
        if (state != null) {
            state.setResult(requestCode, resultCode, data);
        }
        // Refreshes the permission dialog only while it is not resumed.
        if (dialog != null && !dialog.isResumed()) {
            dialog.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        findViewById(R.id.fab).setOnClickListener(view -> showMenu(view));
        // This runner delivers messages to onMessage and is later handed to the service so the
        // service can post back.
        messageHandler = new ModuleRunner("MainActivity", this, false);
        // Applies debug settings from the launch intent's extras.
        DebugSettings.applyBundle(getIntent().getExtras());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(1, permissions, grantResults);
        // While the permission dialog is set, the result only refreshes it; otherwise the startup
        // flow resumes through checkPermissions, which then binds the service.
        if (dialog != null) {
            if (!dialog.isResumed()) {
                dialog.refresh();
            }
        } else {
            checkPermissions(requestCode);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        //获取服务的代理对象：LocalBinder
        MyService.LocalBinder localBinder = (MyService.LocalBinder) binder;
        //获取服务
        service = localBinder.getCore();
        //获取主界面UI状态信息，也就是ActivityState对象
        state = localBinder.getMainUi();
        if (state != null) {
            state.setLoading(true);
        }
        //处理信息显示部分
        updateMessage();
        //把messageHandler交给服务，再用采集模块初始化captureView
        service.post("MainActivity", MessageType.ACTtoSRV_CREATE_DESTROY, messageHandler);
        if (state != null) {
            // captureView was created in onStart, which runs before the bind, so it is non-null
            // here.
            captureView.attach(state.getModuleManager());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh CaptureView for each start, paired with stopCapture in onStop.
        captureView = new CaptureView(this);
        if (state != null) {
            state.setLoading(true);
        }
        Prefs.putBoolean(PrefKey.BOOT_START_FLAG, true);
        this.checkPermissions(0);
    }

    @Override
    public void onStop() {
        try {
            // unbindService throws when nothing is bound, for example when permissions were still
            // pending; that exception is ignored.
            this.unbindService(this);
        } catch (Exception e) {
        }
        if (state != null) {
            state.setLoading(false);
        }
        // state and service are dropped so nothing reaches the service after stop; the next
        // connection sets them again.
        state = null;
        if (service != null) {
            service.post("MainActivity", MessageType.ACTtoSRV_CREATE_DESTROY);
        }
        service = null;
        captureView.stopCapture();
        super.onStop();
    }
}
