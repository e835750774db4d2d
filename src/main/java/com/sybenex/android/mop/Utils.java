/*
 * Static helpers used across the SDK: opening NcActivity with a given fragment, clearing cookies,
 * building user agent strings and query URLs, reading a persisted device id, checking foreground
 * state, reading manifest meta-data, and formatting time, zone and country. Only getDeviceGuid
 * keeps state, through NcPreference; the rest read the platform or NcMopSdk on each call.
 */
package com.sybenex.android.mop;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sybenex.android.mop.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private Utils() {
    }

    static void startNcActivity(Activity activity, Class<? extends BaseNcFragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(activity, NcActivity.class);
        // Class name and arguments are the two extras NcActivity reads to instantiate the
        // fragment; a null args bundle reaches it as null arguments.
        intent.putExtra(NcActivity.EXTRA_FRAGMENT, fragmentClass.getName());
        intent.putExtra(NcActivity.EXTRA_ARGUMENTS, args);
        activity.startActivity(intent);
    }

    static void removeAllCookies() {
        // A null callback means the removal is not waited for.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Expires every cookie that the cookie store answers for the domain.
     */
    public static void clearCookiesForDomain(String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(domain);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // For a cookie string "a=1; b=2" this yields the names "a" and "b"; each is
                // rewritten empty with an expiry in 1970, so the store drops it.
                String name = cookie.split("=")[0].trim();
                cookieManager.setCookie(domain, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            }
        }
    }

    /**
     * For example "NcMopSdk/1.0.8.1 (Android 15; Pixel) APPID/1.0".
     */
    public static String getCustomUserAgent() {
        return String.format("NcMopSdk/%s (Android %s; %s) %s/%s", NcMopSdk.getSdkVersion(), Build.VERSION.RELEASE,
                Build.MODEL, NcMopSdk.getAppId(), NcMopSdk.getAppVersion());
    }

    static String getCustomUserAgentForWebView(WebView webView) {
        // The SDK's agent is appended to the WebView's own, after a space.
        return webView.getSettings().getUserAgentString() + " " + getCustomUserAgent();
    }

    /**
     * The name of the device's first Google account, or null.
     */
    static String getGoogleAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /**
     * Made once and kept in the preferences.
     */
    static String getDeviceGuid() {
        String deviceId = NcPreference.getDeviceId();
        // Null and empty both count as absent; the first call stores a random UUID and later calls
        // return that same value.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            NcPreference.putDeviceId(deviceId);
        }
        return deviceId;
    }

    /**
     * Appends each parameter URL-encoded; a null bundle leaves the URL as it is.
     */
    static String addParameterToUrl(String url, Bundle params) {
        if (params == null) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        for (String key : params.keySet()) {
            // The first parameter opens the query and the rest join it: "/p" with a=1 and b="x y"
            // gives "/p?a=1&b=x+y", and a URL that already holds "?" gets "&" each time. Only
            // values are encoded, and parameter order follows the bundle's key set.
            sb.append(sb.indexOf("?") < 0 ? "?" : "&");
            try {
                sb.append(key).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
            }
        }
        return sb.toString();
    }

    /**
     * True unless a process of this package runs in the foreground.
     */
    static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list falls through to true, and only IMPORTANCE_FOREGROUND counts, so a
        // process that is visible but not foreground still reads as background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The meta-data value as text, whatever type the manifest parser gave it; null when absent.
     */
    public static String getMetaDataFromManifest(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Meta-data is null when the manifest has none; an integer value such as 5 comes back
            // as "5".
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "NameNotFoundException : ", e);
            return null;
        }
    }

    static String getFullDateTime(long time) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe; it uses the
        // default time zone, and Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    static String getCountryCode(Context context) {
        // Region of the configuration's locale, which is an empty string when the locale has no
        // country.
        return context.getResources().getConfiguration().locale.getCountry();
    }
}
