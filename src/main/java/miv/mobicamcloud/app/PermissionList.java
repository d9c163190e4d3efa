/*
 * Pairs the runtime permissions the app requests with string resources naming them; arrays
 * correspond by index.
 */
package miv.mobicamcloud.app;

import android.Manifest;

import miv.mobicamcloud.R;

public class PermissionList {

    public static final String[] permissions = new String[] {
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    };

    public static final int[] permissionLabels = new int[] {
        R.string.camera,
        R.string.record_audio
    };

}
