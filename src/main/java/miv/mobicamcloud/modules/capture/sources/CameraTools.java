/*
 * Picks a camera preview size and an fps range for a request. chooseSize converts the camera's
 * size list and passes it to findNearest. findNearest prefers sizes with the same aspect ratio
 * that cover the request, then any size with that ratio, then the nearest area. chooseFpsRange
 * picks the supported range whose ends lie closest to the target.
 */
package miv.mobicamcloud.modules.capture.sources;

import android.hardware.Camera;
import android.os.Build;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import miv.mobicamcloud.core.Logger;

public class CameraTools {

    private static LinkedList<Size> toResolutions(List<Camera.Size> sizeList) {
        LinkedList<Size> res = new LinkedList<>();
        for (Camera.Size size: sizeList) {
            res.add(new Size(size.width, size.height));
        }
        return res;
    }

    private static Size findNearest(int reqWidth, int reqHeight, LinkedList<Size> sizeList) {

        // A zero height would divide by zero in the ratio below, so the request is replaced by
        // 640x360.
        if (reqHeight == 0) {
            reqWidth = 640;
            reqHeight = 360;
            Logger.error("CameraTools", "findNearResolution h=0");
        }

        Size best;
        int diff = Integer.MAX_VALUE;
        best = null;
        // Ratios are compared as ten times width over height, truncated: 1280x720 and 640x360 both
        // give 17, while 640x480 gives 13. For example, 640x360 against 1920x1080, 1280x720 and
        // 640x480 keeps 1280x720 in the first pass, since its area differs by 691200 against
        // 1843200.
        int reqRelation = 10 * reqWidth / reqHeight;
        //same aspect ratio, not smaller than requested
        for(Size s: sizeList) {
            int d = Math.abs(s.width * s.height - (reqWidth * reqHeight));
            if (s.height > 0) {
                int relation = 10 * s.width / s.height;
                if (reqRelation == relation && reqWidth <= s.width && reqHeight <= s.height) {
                    if (diff > d) {
                        best = s;
                        diff = d;
                    }
                }
            }
        }

        if (best == null) {
            //same aspect ratio
            diff = Integer.MAX_VALUE;
            for(Size s: sizeList) {
                int d = Math.abs(s.width * s.height - (reqWidth * reqHeight));
                if (s.height > 0) {
                    int relation = 10 * s.width / s.height;
                    if (reqRelation == relation) {
                        if (diff > d) {
                            best = s;
                            diff = d;
                        }
                    }
                }
            }

            if (best == null) {
                //nearest area
                diff = Integer.MAX_VALUE;
                for(Size s:sizeList) {
                    int d = Math.abs(s.width * s.height - (reqWidth * reqHeight));
                    if (s.height > 0 ) {
                        if (diff > d) {
                            best = s;
                            diff = d;
                        }
                    }
                }
            }
        }
        // Reached only when the list is empty or every height is zero.
        if (best == null) {
            best = new Size(reqWidth, reqHeight);
        }
        return best;
    }

    public static Size chooseSize(int w, int h, List<Camera.Size> orglist) {

        // On that model every 1280-wide size is removed from the caller's list itself, because the
        // iterator removes in place.
        if (Build.MODEL != null && Build.MODEL.equals("Nexus One")) {
            Iterator<Camera.Size> it = orglist.iterator();
            while (it.hasNext()) {
                if (it.next().width == 1280) {
                    it.remove();
                }
            }
        }

        return findNearest(w, h, toResolutions(orglist));
    }

    /**
     * Ranges are in thousandths of a frame per second, so 30 fps becomes 30000. The distance sums
     * both ends: for 30 fps, 15000-30000 scores 15000 and 30000-30000 scores 0. A tie keeps the
     * earlier range, and an empty list gives 15000-15000.
     */
    public static int[] chooseFpsRange(List<int[]> ranges, int fps) {
        int reqfps = 1000 * fps;
        int[] best = null;
        int dist = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int d = Math.abs(range[0] - reqfps) + Math.abs(range[1] - reqfps);
            if (d < dist) {
                best = range;
                dist = d;
            }
        }
        if (best == null) {
            best = new int[]{15000, 15000};
        }
        return best;
    }
}
