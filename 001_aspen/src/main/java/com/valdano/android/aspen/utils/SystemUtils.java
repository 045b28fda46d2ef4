/*
 * Reports facts about the running device for callers that pass an Android Context.
 * getConnectionType maps the active network to a CONNECTION_TYPE, isTabletDevice classifies the
 * screen by size and density, and getDeviceType turns that result into a label. TasksInfo runs
 * "top -n 1" once and sorts its output into a ProcessInfo: a two-line system summary, the column
 * header and the lines naming the requested processes.
 */
package com.valdano.android.aspen.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SystemUtils {
    private static final String TAG = "SystemUtils";

    public static final int NETWORK_TYPE_LTE = TelephonyManager.NETWORK_TYPE_LTE;
    public static final int NETWORK_TYPE_HSPAP = TelephonyManager.NETWORK_TYPE_HSPAP;

    public static int SCREENLAYOUT_SIZE_XLARGE = Configuration.SCREENLAYOUT_SIZE_XLARGE;
    public static int DENSITY_TV = DisplayMetrics.DENSITY_TV;
    public static int DENSITY_XHIGH = DisplayMetrics.DENSITY_XHIGH;

    /**
     * getType returns the label that callers display, which differs from the constant name for G3
     * and G4 ("3G" and "4G").
     */
    public static enum CONNECTION_TYPE {
        NONE("NONE"),
        WIFI("WIFI"),
        G3("3G"),
        G4("4G");

        private String type;

        private CONNECTION_TYPE(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public static CONNECTION_TYPE getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing or disconnected active network falls through to NONE. So does a connected
        // network that is neither Wi-Fi nor mobile.
        if (info != null && info.isConnected()) {
            int ntype = info.getType();
            if (ntype == ConnectivityManager.TYPE_WIFI) {
                return CONNECTION_TYPE.WIFI;
            } else if (ntype == ConnectivityManager.TYPE_MOBILE) {
                int stype = info.getSubtype();
                // Only the LTE and HSPA+ subtypes count as 4G; every other mobile subtype,
                // including an unknown one, is reported as 3G.
                if (stype == NETWORK_TYPE_LTE || stype == NETWORK_TYPE_HSPAP) {
                    return CONNECTION_TYPE.G4;
                } else {
                    return CONNECTION_TYPE.G3;
                }
            }
        }
        return CONNECTION_TYPE.NONE;
    }

    /**
     * Class  to hold the process information of the devices
     */

    public static class ProcessInfo {

        /**
         * header and sysUsage stay null if top prints too few lines to fill them, and toString
         * then prints them as the text "null".
         */
        private String header;
        private String sysUsage;
        private List<String> packageUsages = new ArrayList<String>();

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }


        public String getSysUsage() {
            return sysUsage;
        }

        public void setSysUsage(String sysUsage) {
            this.sysUsage = sysUsage;
        }

        public List<String> getPackageUsages() {
            return packageUsages;
        }

        public void addToPackageUsages(String str) {
            packageUsages.add(str);
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("#######System resource usage##########\n");
            sb.append(sysUsage).append("\n").append(header);
            for (String str : packageUsages) {
                sb.append("\n").append(str);
            }
            sb.append("\n######################################\n");
            return sb.toString();
        }
    }

    /**
     * Help method to get current process information for the given named processes
     *
     * @param pnames the names to look for in the process lines
     * @return process info object
     */

    public static ProcessInfo TasksInfo(String[] pnames) {
        // This stays null only if exec fails before the object is built; a read error after that
        // still returns the partly filled object.
        ProcessInfo myProcess = null;
        BufferedReader reader = null;
        try {
            Process p = Runtime.getRuntime().exec("top -n 1");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String str;
            int numlines = 0;
            String sysUsage = "";
            myProcess = new ProcessInfo();
            while ((str = reader.readLine()) != null) {
                // skip the empty lines
                if (str.trim().equals("")) {
                    continue;
                }
                if (numlines == 0) {
                    sysUsage = str;
                } else if (numlines == 1) {
                    sysUsage = sysUsage + "\n" + str;
                    myProcess.setSysUsage(sysUsage);
                } else {
                    // Each later line starting with "pid", in any case, replaces the header, so
                    // the last such line wins.
                    if (str.trim().toLowerCase().startsWith("pid")) {
                        myProcess.setHeader(str);
                    } else {
                        // A line is added once per name it contains, so it can appear more than
                        // once. With pnames {"com.a", "com.a.b"}, a line containing "com.a.b" is
                        // added twice.
                        for (String name : pnames) {
                            if (str.contains(name)) {
                                myProcess.addToPackageUsages(str);
                            }
                        }
                    }
                }
                numlines++;
            }

        } catch (Exception ex) {
            Log.e(TAG, "exeption", ex);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.v(TAG, "exception", e);
            }
        }
        return myProcess;
    }

    public static boolean isTabletDevice(final Context activityContext) {

        // Verify that the device is a large screen device
        boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                SCREENLAYOUT_SIZE_XLARGE);

        // Only an extra-large layout can count as a tablet; a large screen returns false without
        // checking density.
        if (xlarge) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // The density must be one of the listed buckets. Any other value, such as 480 dpi
            // (xxhigh), makes even an extra-large screen count as non-tablet.
            if (metrics.densityDpi != DisplayMetrics.DENSITY_DEFAULT
                    && metrics.densityDpi != DisplayMetrics.DENSITY_HIGH
                    && metrics.densityDpi != DisplayMetrics.DENSITY_MEDIUM
                    && metrics.densityDpi != DENSITY_TV
                    && metrics.densityDpi != DENSITY_XHIGH) {
                return false;
            }
            // yes, large-screen device
            return true;
        }

        return false;
    }

    /**
     * Returns current device type - 'phone', 'tablet' etc in case of error 'n/a'
     */
    public static String getDeviceType(final Context activityContext) {
        // "n/a" is returned only when isTabletDevice throws, for example while reading resources
        // or the window service.
        String deviceType = "n/a";
        try {
            if (!isTabletDevice(activityContext)) {
                // on a phone
                deviceType = "phone";
            } else {
                // on a large screen device ...
                deviceType = "tablet";
            }
        } catch (Exception e) {
            Log.v(TAG, "exception", e);
        }
        return deviceType;
    }
}
