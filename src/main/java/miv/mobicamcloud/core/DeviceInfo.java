/*
 * Static helpers that count CPU cores and format byte counts as short text.
 */
package miv.mobicamcloud.core;

import java.io.File;
import java.util.regex.Pattern;

public class DeviceInfo {

    private static final String[] UNITS = new String[] {"b", "Kb", "Mb", "Gb", "Tb"};

    /**
     * Counts the cpu folders of /sys/devices/system/cpu, falling back to the cores the runtime
     * sees.
     */
    public static int getCpuCount() {
        // Only names such as cpu0 or cpu12 match, so entries like cpufreq or cpuidle in the same
        // folder are never counted.
        Pattern cpu = Pattern.compile("cpu[0-9]+");
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles((dir, name) -> cpu.matcher(name).matches());
        return cpus != null && cpus.length > 0 ? cpus.length : Runtime.getRuntime().availableProcessors();
    }

    /**
     * Whole units of 1024, e.g. 157286400 gives "150Mb" and 512 gives "512b".
     */
    public static String formatSize(long size) {
        int unit = 0;
        // Integer division truncates, so 1536 gives "1Kb". The loop stops at Tb, so a larger size
        // stays in Tb, e.g. "2048Tb".
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return size + UNITS[unit];
    }
}
