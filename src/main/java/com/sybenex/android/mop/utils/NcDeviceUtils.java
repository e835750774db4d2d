/*
 * Reports device, OS and app details, tells whether a network connection is up, and can lay a
 * debug panel of SDK settings over an activity. isAvailableNetwork combines the mobile and Wi-Fi
 * checks, and the mobile check also counts a connected WiMAX link. Each check asks
 * ConnectivityManager about one legacy connection type and answers false when the service is
 * missing. The version lookups fall back to -1 or "unknown" when the app's own package cannot be
 * found.
 */
package com.sybenex.android.mop.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcMopSdk;

public class NcDeviceUtils {

    private static final String TAG = NcDeviceUtils.class.getSimpleName();

    public static boolean isAvailableNetwork(Context context) {
        return isAvailableMobileNetwork(context) || isAvailableWifiNetwork(context);
    }

    public static boolean isAvailableMobileNetwork(Context context) {
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A connected WiMAX link alone makes this return true, even with no cellular
            // connection.
            if ((info != null && info.isConnected()) || isAvailableWibroNetwork(context)) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isAvailableWifiNetwork(Context context) {
        boolean result;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            result = false;
        } else {
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            result = info != null && info.isConnected();
        }
        return result;
    }

    public static boolean isAvailableWibroNetwork(Context context) {
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // Any exception from this lookup is logged as a warning and leaves the result false.
            // That includes calling isConnected on a null NetworkInfo.
            try {
                NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
                result = info.isConnected();
            } catch (Exception e) {
                Log.w(TAG, "Exception : ConnectivityManager.TYPE_WIMAX is not support.");
            }
        }
        return result;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getAppVersionCode(Context context) {
        // The result stays -1 only when the package lookup throws NameNotFoundException.
        int nVersionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            nVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException : ", e);
        }
        return nVersionCode;
    }

    public static String getAppVersionName(Context context) {
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException : ", e);
        }
        return versionName;
    }

    public static String getLibVersion() {
        return "1.0.8.1";
    }

    public static void showDebugScreenIfDebugMode(Activity activity){
        if(activity!=null){
            try {
                // Masks the manifest flags with FLAG_DEBUGGABLE; any nonzero result means the app
                // is marked debuggable.
                boolean debuggable = (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

                boolean isDebugLog = NcMopSdk.LOG;
                String osVersion = NcDeviceUtils.getAndroidVersion();
                int osVersionCode = NcDeviceUtils.getAndroidVersionCode();

                // These values are read inside the try and before the visibility check. So a
                // failure in NcMopSdk or NcEnvironment is logged and skips the overlay, even when
                // it would not have been shown.
                String appId = NcMopSdk.getAppId();
                String apiUrl = NcEnvironment.get().getApiUrl();
                String libVersion = NcDeviceUtils.getLibVersion();

                // The overlay appears if either the manifest is debuggable or SDK logging is on,
                // so a non-debuggable build with LOG set still shows it.
                if (debuggable || isDebugLog) {
                    TextView txtViewDebug = new TextView(activity);
                    txtViewDebug.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // ARGB value with alpha 0x33: a mostly see-through white behind the white
                    // text.
                    txtViewDebug.setBackgroundColor(0x33FFFFFF);
                    txtViewDebug.setTextColor(Color.WHITE);
                    txtViewDebug.setText("Manifest Debuggable : " + debuggable + "\nDebugLog : " + isDebugLog + "\nAppId : " + appId + "\nApiUrl : " + apiUrl + "\nLibrary Version : " + libVersion + "\nOS Version : " + osVersion + "\nOS VersionCode : " + osVersionCode);

                    txtViewDebug.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Long press hides the text view over the activity's content.
                            v.setVisibility(View.GONE);
                            return true;
                        }
                    });
                    // Adds the overlay over the activity's content view.
                    activity.addContentView(txtViewDebug, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception : ", e);
            }
        }
    }

}
