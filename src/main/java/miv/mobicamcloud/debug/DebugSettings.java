/*
 * Writes debug switches from a launch Bundle into Prefs, and picks the server host and token from
 * the stored dev-server flag.
 */
package miv.mobicamcloud.debug;

import android.os.Bundle;

import miv.mobicamcloud.core.PrefKey;
import miv.mobicamcloud.core.Prefs;

public class DebugSettings {

    /**
     * Called from MobiCamApplication.onCreate after Prefs is initialised.
     */
    public static void init() {
    }

    /**
     * test_srv turns the dev server on only for the exact string "on". Either key also enables the
     * debug menu. A null bundle changes nothing.
     */
    public static void applyBundle(Bundle bundle) {
        if(bundle != null) {
            if(bundle.containsKey("test_srv")) {
                Prefs.putBoolean(PrefKey.DEBUG_DEV_SERVER, "on".equals(bundle.getString("test_srv")));
                Prefs.putBoolean(PrefKey.DEBUG_MENU, true);
            }
            if(bundle.containsKey("link_sign")) {
                Prefs.putString(PrefKey.LINK_SIGN, bundle.getString("link_sign"));
                Prefs.putBoolean(PrefKey.DEBUG_MENU, true);
                Prefs.remove(PrefKey.TOKEN, getDebugToken());
            }
        }
    }

    /**
     * With the dev flag set, the host comes from the dev.server system property, with a fixed
     * fallback; otherwise a fixed public host is returned.
     */
    public static String getServerHost() {
        return Prefs.getBoolean(PrefKey.DEBUG_DEV_SERVER) ? System.getProperty("dev.server", "192.168.1.3") : "streamhub.example";
    }

    public static String getDebugToken() {
        return Prefs.getBoolean(PrefKey.DEBUG_DEV_SERVER) ? "debug" : "";
    }
}
