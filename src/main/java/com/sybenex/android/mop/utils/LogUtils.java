/*
 * Wraps android.util.Log in static helpers that turn a null message into an empty string and
 * switch most output on the NcMopSdk.LOG flag. The w and e families always log. The i, v, d, n,
 * println, printMethodLog and showToast helpers do nothing when the flag is false, and
 * getStackTraceString then returns empty text. n writes at error priority, so it is an error log
 * that can be turned off, and logErrorIfEnabled only forwards to it.
 */
package com.sybenex.android.mop.utils;

import android.util.Log;
import android.widget.Toast;

import com.sybenex.android.mop.NcMopSdk;

public class LogUtils {
    private static final String TAG = LogUtils.class.getSimpleName();
    /**
     * Created on the first showToast call and reused after that, so a newer message replaces the
     * text of the same toast instead of stacking a new one.
     */
    private static Toast mToast;

    private LogUtils() {
    }

    /**
     * Java picks the two-String overload over this varargs one when no arguments follow. So only
     * calls that pass arguments go through String.format and have % sequences interpreted.
     */
    public static void w(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg == null ? "" : msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg == null ? "" : msg, tr);
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void i(String tag, String format, Object... args) {
        if (NcMopSdk.LOG) {
            Log.i(tag, String.format(format, args));
        }
    }

    public static void i(String tag, String msg) {
        if (NcMopSdk.LOG) {
            Log.i(tag, msg == null ? "" : msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (NcMopSdk.LOG) {
            Log.i(tag, msg == null ? "" : msg, tr);
        }
    }

    public static void v(String tag, String format, Object... args) {
        if (NcMopSdk.LOG) {
            Log.v(tag, String.format(format, args));
        }
    }

    public static void v(String tag, String msg) {
        if (NcMopSdk.LOG) {
            Log.v(tag, msg == null ? "" : msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (NcMopSdk.LOG) {
            Log.v(tag, msg == null ? "" : msg, tr);
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (NcMopSdk.LOG) {
            Log.d(tag, String.format(format, args));
        }
    }

    public static void d(String tag, String msg) {
        if (NcMopSdk.LOG) {
            Log.d(tag, msg == null ? "" : msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (NcMopSdk.LOG) {
            Log.d(tag, msg == null ? "" : msg, tr);
        }
    }

    /**
     * Uses the caller's simple class name as the tag. getTag's fixed stack offset assumes it is
     * reached through this exact method, so an extra wrapper layer in between would pick the wrong
     * frame.
     */
    public static void n(String msg) {
        n(getTag(), msg);
    }

    public static void n(String tag, String format, Object... args) {
        if (NcMopSdk.LOG) {
            Log.e(tag, String.format(format, args));
        }
    }

    public static void n(String tag, String msg) {
        if (NcMopSdk.LOG) {
            Log.e(tag, msg == null ? "" : msg);
        }
    }

    public static void n(String tag, String msg, Throwable tr) {
        if (NcMopSdk.LOG) {
            Log.e(tag, msg == null ? "" : msg, tr);
        }
    }

    public static void logErrorIfEnabled(String tag, String msg) {
        n(tag, msg);
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "" : msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg == null ? "" : msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        // Returns an empty string when logging is off, so messages built from it carry no trace
        // text.
        return NcMopSdk.LOG ? Log.getStackTraceString(tr) : "";
    }

    public static void println(int priority, String tag, String msg) {
        if (NcMopSdk.LOG) {
            Log.println(priority, tag, msg == null ? "" : msg);
        }
    }

    public static void showToast(String msg) {
        try {
            if (NcMopSdk.LOG) {
                String toastMessage = "[Debug] : " + msg;
                if (mToast == null) {
                    mToast = Toast.makeText(NcMopSdk.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(toastMessage);
                }
                mToast.show();
            }
        } catch (Exception e) {
            // Any exception while making or showing the toast is caught, and the message goes to
            // the error log instead, so the caller is never interrupted.
            Log.e(TAG, "Can't show debug message!" + "\n[NcLog] : " + msg + "\nCause : ", e);
        }
    }

    public static void printMethodLog(String tag) {
        if (NcMopSdk.LOG) {
            // Frame 0 is this method, so frame 1 is its caller, whose class, method and position
            // are logged as a start marker.
            StackTraceElement[] stacks = new Throwable().getStackTrace();
            if (stacks.length >= 2) {
                StackTraceElement preStack = stacks[1];
                StringBuilder sb = new StringBuilder();
                sb.append(preStack.getClassName()).append(".").append(preStack.getMethodName());
                sb.append("(").append(preStack.getFileName()).append(preStack.getLineNumber()).append(")");
                sb.append(" : start...");
                Log.d(tag, sb.toString());
            }
        }
    }

    /**
     * Frame 0 is getTag, frame 1 is n(String), and frame 2 is the code that called n. For
     * "com.example.Foo", lastIndexOf returns 11 and the substring from 12 gives "Foo". A name with
     * no dot gives -1 and keeps the whole name. A short stack or any exception leaves the empty
     * string.
     */
    private static String getTag() {
        String result = "";
        try {
            StackTraceElement[] stacks = new Throwable().getStackTrace();
            if (stacks.length >= 3) {
                StackTraceElement preStack = stacks[2];
                int lastIndex = preStack.getClassName().lastIndexOf(".");
                result = preStack.getClassName().substring(lastIndex + 1);
            }
        } catch (Exception e) {
            Log.w(TAG, "[NcLog][" + e + "]", e);
        }
        return result;
    }
}
