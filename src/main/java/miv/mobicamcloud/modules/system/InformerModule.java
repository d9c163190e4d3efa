/*
 * Collects a device status snapshot every five seconds on a Timer thread and pushes it as a
 * "state" signal to every registered peer session. The snapshot covers battery, process memory,
 * CPU load, the active network and storage space. The first addWebClient or getState call starts
 * the timer. It stops when removeWebClient drops the last client or when close runs. The latest
 * snapshot is kept in a volatile field, so new clients and getState get it without waiting for a
 * tick. CPU figures are deltas against counters saved from the previous tick, so the first
 * snapshot has no CPU entry.
 */
package miv.mobicamcloud.modules.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.core.DeviceInfo;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.modules.Module;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.webrtc.PeerSession;

public class InformerModule extends TimerTask implements Module {

    /**
     * Guarded by the instance monitor, both for add and remove and for the send loop in run.
     */
    private HashMap<String, PeerSession> webClients = new HashMap<>();
    /**
     * Replaced as a whole by each tick and never changed after it is published. Null until the
     * first tick completes.
     */
    private volatile ParamMap state = null;
    /**
     * Non-null exactly while periodic reporting runs. It is only read and written under the
     * instance monitor.
     */
    private Timer timer;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private ActivityManager activityManager;
    private WifiManager wifiManager;
    /**
     * Counters from the previous tick, touched only by the timer thread. lastSampleTime of zero
     * means no sample has been taken yet.
     */
    private long lastCpuTotal, lastCpuIdle, lastProcessCpu, lastSampleTime;
    private int cpuCount;

    public InformerModule() {
    }

    /**
     * The first call starts the timer. A null session only starts it. Clients are keyed by session id,
     * so a second client with the same id replaces the first. A new client gets the last snapshot
     * at once instead of waiting for the next tick.
     */
    public void addWebClient(PeerSession session)
    {
        try {
            synchronized (this) {
                if (timer == null) {
                    // Clamped to at least 1 because putCpuInfo divides by it.
                    cpuCount = DeviceInfo.getCpuCount();
                    if (cpuCount <= 0)
                        cpuCount = 1;
                    timer = new Timer();
                    // A TimerTask runs on one timer only, so each new timer gets a fresh task.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            InformerModule.this.run();
                        }
                    }, 0, 5 * 1000); // every 5 seconds
                }
                // A null session only starts the timer and leaves the client map unchanged.
                if (session != null)
                    webClients.put(session.getSessionId(), session);
            }
            if (session != null && state != null)
                session.sendSignal("state", state);
        } catch (Exception e) {
            Logger.info("InformerModule", "addWebClient", e);
        }
    }

    public void removeWebClient(String id) {
        try {
            synchronized (this) {
                webClients.remove(id);
                // The timer stops only when it is running and the last client is gone. A later
                // addWebClient creates a new timer.
                if (timer != null && webClients.size() == 0)
                {
                    timer.cancel();
                    timer = null;
                    cancel();   
                }
            }
        } catch (Exception e) {
            Logger.info("InformerModule", "removeWebClient", e);
        }
    }

    @Override
    public String getName() {
        return "InformerModule";
    }

    @Override
    public boolean open(ModuleManager manager) {
        // Only looks up system services. Every later use checks for null, so open always returns
        // true even if a service is missing.
        connectivityManager = (ConnectivityManager) MobiCamApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager)MobiCamApplication.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        activityManager = (ActivityManager) MobiCamApplication.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        wifiManager = (WifiManager) MobiCamApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return true;
    }

    @Override
    public void close() {
        // Clients stay registered. A later addWebClient or getState starts a new timer.
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    public void putMemoryInfo(ParamMap map) {
        try {
            if (activityManager != null) {
                // Asks for the memory of this process only. getTotalPss is in kilobytes, so
                // integer division by 1024 gives whole megabytes; for example 153600 kB becomes
                // "150Mb".
                android.os.Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                if (memInfo != null && memInfo.length > 0) {
                    ActivityManager.MemoryInfo memo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memo);
                    map.put("memory", new ParamMap(
                        "used", memInfo[0].getTotalPss() / 1024 + "Mb",
                            "total", DeviceInfo.formatSize(memo.totalMem)));
                }
            }
        } catch (Exception e) {
            Logger.error("InformerModule", "getMemoryInfo", e);
        }
    }

    /**
     * Same figures as putMemoryInfo, joined as "used/total" and usable without an instance.
     * Returns null when they cannot be read.
     */
    public static String getProcessMemory() {
        try {
            ActivityManager activityManager = (ActivityManager) MobiCamApplication.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                android.os.Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                if (memInfo != null && memInfo.length > 0) {
                    ActivityManager.MemoryInfo memo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memo);
                    return memInfo[0].getTotalPss() / 1024 + "Mb" + "/" + DeviceInfo.formatSize(memo.totalMem);
                }
            }
        } catch (Exception e) {
            Logger.error("InformerModule", "getMemoryInfo2", e);
        }
        return null;
    }

    private void putCpuInfo(ParamMap map) {
        BufferedReader cpuReader = null;
        try {
            long total = 0, idle = 0;
            // Device-wide counters are read only below Android O. From O on, total stays 0 and the
            // "device" value is never set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                cpuReader = new BufferedReader(new FileReader("/proc/stat"));
                String line = cpuReader.readLine();
                // The first token is the line label. idle sums counters 1 to 3, and total adds
                // counters 4 to 7 to that sum.
                String[] toks = line.split("[ ]+", 9);
                idle = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]);
                total = idle + Long.parseLong(toks[4]) + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);
                cpuReader.close();
            }

            // cpu usage for this process
            cpuReader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/stat"));
            String line = cpuReader.readLine();
            // A limit of 18 keeps tokens up to index 16 separate. Indices 13 to 16 are this
            // process's user, system and waited-for children's CPU times in clock ticks.
            String[] toks = line.split("[ ]+", 18);
            long cpuTicks = Long.parseLong(toks[13]) + Long.parseLong(toks[14]) + Long.parseLong(toks[15]) + Long.parseLong(toks[16]);
            cpuReader.close();

            // On the first call the delta is the full count, but it is discarded because
            // lastSampleTime is still 0.
            long deltaCpuTicks = cpuTicks - lastProcessCpu;
            lastProcessCpu = cpuTicks;

            long nowNanos = System.nanoTime();
            // Whole seconds, truncated; for example 5.3 s becomes 5.
            long deltaTime = (nowNanos - lastSampleTime) / 1000000000L;

            ParamMap cpuMap = null;
            // Skipped on the first sample. "app" is ticks per second per core; for example 600
            // ticks over 5 s on 4 cores gives 30. "app-mid" is the same rate averaged over the
            // time since the application started.
            if (lastSampleTime != 0)
                map.put("cpu", cpuMap = new ParamMap(
                    "app", (int) (deltaCpuTicks / deltaTime / cpuCount),
                    "app-mid", (int) (cpuTicks / ((nowNanos - MobiCamApplication.startTime) / 1000000000L) / cpuCount)));
            lastSampleTime = nowNanos;

            // The device counters are saved even on the first sample, so the next tick has a
            // baseline.
            if (total != 0) {
                long deltaTotal = total - lastCpuTotal;
                long deltaIdle = idle - lastCpuIdle;
                lastCpuTotal = total;
                lastCpuIdle = idle;

                // Share of the deltaIdle sum in deltaTotal, in percent; for example 300 of 1200
                // gives 25. It is only added when the "cpu" map exists.
                if (deltaTotal != 0 && cpuMap != null)
                    cpuMap.put("device", (int) (deltaIdle * 100 / deltaTotal));
            }

        } catch (Exception e) {
            Logger.info("InformerModule", "getCPU", e);
        } finally {
            // Closes the reader if an exception left it open. Closing an already closed reader has
            // no effect.
            if (cpuReader != null)
                try {
                    cpuReader.close();
                } catch (Exception e) {
                }
        }
    }

    public void putNetworkInfo(ParamMap map) {
        try {
            ParamMap netMap = new ParamMap();
            // Added before any lookup, so "net" is present but empty when there is no active
            // network.
            map.put("net", netMap);
            if (connectivityManager != null) {
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null) {
                    // "none" and a level of -1 stand for values that could not be determined. They
                    // are still written if the lookup below throws.
                    String type = "none", mobileClass = "none";
                    int level = -1;
                    try {
                        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                            type = "WiFi";
                            if (wifiManager != null) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        mobileClass = (wifiInfo.getFrequency() / 1000) + "GHz";
                                    // Maps RSSI onto 100 steps, giving a value from 0 to 99.
                                    level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
                                }
                            }
                        } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                            type = "Mobile";
                            mobileClass = getNetworkClass();
                        } else {
                            type = ni.getTypeName();
                        }
                    } catch (Exception e) {
                        Logger.info("InformerModule", "getNetworkType2", e);
                    }
                    netMap.put("type", type);
                    netMap.put("class", mobileClass);
                    netMap.put("sub", ni.getSubtypeName());
                    netMap.put("level", level);
                }
            }
        } catch (Exception e) {
            Logger.info("InformerModule", "getNetworkType", e);
        }
    }

    /**
     * Starts reporting without a client if it is not running. Because the first tick runs on the
     * timer thread, the first call may still return null. The timer then keeps running until close
     * or removeWebClient.
     */
    public ParamMap getState() {
        synchronized (this) {
            if (timer == null)
                addWebClient(null);
        }
        return state;
    }

    /**
     * Maps the radio technology to a generation label. Any type not listed, and a missing service,
     * give "???".
     */
    public String getNetworkClass() {
        if (telephonyManager == null)
            return "???";

        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "???";
        }

    }

    /**
     * Finds writable storage roots and names them "Int", "Ext", "Int_2" and so on. First it takes
     * vold mount points from /proc/mounts that are also declared in vold.fstab. It drops paths
     * whose listing looks identical to one already taken. If nothing is left, it falls back to the
     * external storage directory, then looks for a secondary app files directory outside "Int".
     * Finally it removes entries that cannot be read or written. The result can be empty.
     */
    public static Map<String,File> getStorageVolumes() {
        Map<String, File> volumes = new HashMap<String, File>(10);
        List<String> volumePaths = new ArrayList<String>(10);
        List<String> checkPaths = new ArrayList<String>(10);
        // Seeded into both lists so it always passes the fstab filter below.
        volumePaths.add("/mnt/sdcard");
        checkPaths.add("/mnt/sdcard");

        try {
            File mountFile = new File("/proc/mounts");
            if (mountFile.exists()) {
                Scanner scanner = new Scanner(mountFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        // The second field of a mounts line is the mount point.
                        String element = lineElements[1];

                        // don't add the default vold path
                        // it's already in the list.
                        if (!element.equals("/mnt/sdcard"))
                            volumePaths.add(element);
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
        }

        // try to read system's physical partitions
        try {
            File voldFile = new File("/system/etc/vold.fstab");
            if (voldFile.exists()) {
                Scanner scanner = new Scanner(voldFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        // The third field of a dev_mount line is taken. Everything from the first
                        // colon on is dropped, so "a:b" becomes "a".
                        String element = lineElements[2];

                        if (element.contains(":"))
                            element = element.substring(0, element.indexOf(":"));

                        if (!element.equals("/mnt/sdcard"))
                            checkPaths.add(element);
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
            // swallow - cannot read from this file
        }

        // choose the partition names
        for (int i = 0; i < volumePaths.size(); i++) {
            // Keeps only mounted paths that fstab also lists. The i-- after a removal rechecks the
            // element that shifted into slot i.
            if (!checkPaths.contains(volumePaths.get(i))) {
                volumePaths.remove(i);
                i--;
            }
        }
        checkPaths.clear();

        // check content
        List<String> contentList = new ArrayList<String>(10);
        for (String path : volumePaths) {
            File file = new File(path);
            if (file.exists() && file.isDirectory() && file.canWrite()) {
                File[] files = file.listFiles();
                String content = "[";
                if (files != null) {
                    for (File f : files)
                        content += f.getName().hashCode() + ":" + f.length() + ", ";
                }
                content += "]";
                if (!contentList.contains(content)) {
                    // The first distinct volume is "Int" and the second "Ext". Later ones use the
                    // current count, so the third is "Int_2".
                    String name = "Int_" + volumes.size();
                    if (volumes.size() == 0)
                        name = "Int";
                    else if (volumes.size() == 1)
                        name = "Ext";
                    contentList.add(content);
                    volumes.put(name, file);
                }
            }
        }
        volumePaths.clear();

        if(volumes.isEmpty()) {
            volumes.put("Int", Environment.getExternalStorageDirectory());
        }

        // Takes an app files directory only if neither its absolute nor its canonical path starts
        // with the "Int" path. If several match, the last one wins.
        if (!volumes.containsKey("Ext"))
        {
            // add secondary storage from the app's external files dirs
            File[] paths = ContextCompat.getExternalFilesDirs(MobiCamApplication.getInstance().getApplicationContext(), null);
            File primary = volumes.get("Int");
            if (primary != null)
            {
                for (File path: paths)
                {
                    if (path != null)
                    {
                        String pathName = path.getAbsolutePath();
                        if (!pathName.startsWith(primary.getAbsolutePath()))
                        {
                            try {
                                String canonicalPath = path.getCanonicalPath();
                                if (!canonicalPath.startsWith(primary.getCanonicalPath()))
                                    volumes.put("Ext", new File(pathName));
                            } catch  (IOException e) {
                            }
                        }
                    }
                }
            }
        }


        for (Iterator<Map.Entry<String, File>> iterator = volumes.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, File> entry = iterator.next();
            File file = entry.getValue();
            // Runs after the fallback, so even the default directory is dropped when it is not
            // readable and writable.
            if (file == null || !file.exists() || !file.canWrite() || !file.canRead())
            {
                iterator.remove();
            }
        }

        return volumes;
    }

    private static void putStorageInfo(ParamMap map) {
        try {
            ParamMap typeMap = new ParamMap();
            map.put("storage", typeMap);
            // The loop sits inside one try. An error on one volume skips the remaining volumes but
            // keeps those already added.
            for (Map.Entry<String, File> entry : getStorageVolumes().entrySet()) {
                StatFs stat = new StatFs(entry.getValue().getPath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    typeMap.put(entry.getKey(), new ParamMap(
                        "avail", DeviceInfo.formatSize(stat.getAvailableBytes()),
                        "total", DeviceInfo.formatSize(stat.getTotalBytes())));
                else
                    typeMap.put(entry.getKey(), new ParamMap(
                        "avail", DeviceInfo.formatSize((long) stat.getAvailableBlocks() * (long) stat.getBlockSize()),
                        "total", DeviceInfo.formatSize((long) stat.getBlockCount() * (long) stat.getBlockSize())));
            }
        } catch (Exception e) {
            Logger.error("InformerModule", "getStorage", e);
        }
    }

    @Override
    public void run() {
        try {

            ParamMap map = new ParamMap();

            try {
                // With a null receiver this only returns the last sticky battery intent and
                // registers nothing.
                Intent intent = MobiCamApplication.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (intent != null) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;

                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Float division, so level 45 on scale 50 gives 90.0, stored as 90.
                    float batteryPct = 100 * level / (float) scale;

                    map.put("battery", new ParamMap(
                            "level", (int) batteryPct,
                        "charging", charging));
                }
            } catch (Exception e) {
                Logger.error("InformerModule", "run battery", e);
            }

            // Each helper catches its own errors, so one failing section leaves the others in the
            // snapshot.
            putMemoryInfo(map);

            putCpuInfo(map);

            putNetworkInfo(map);

            putStorageInfo(map);

            // Published before sending, so a client added during the loop still gets this
            // snapshot. All sessions share the same map object.
            state = map;
            synchronized (this) {
                // Held while sending so that addWebClient and removeWebClient cannot change the
                // map during iteration.
                for (Iterator<PeerSession> iterator = webClients.values().iterator(); iterator.hasNext(); ) {
                    PeerSession session = iterator.next();
                    session.sendSignal("state", map);
                }
            }
        } catch (Exception e) {
            Logger.error("InformerModule", "run", e);
        }
    }
}
