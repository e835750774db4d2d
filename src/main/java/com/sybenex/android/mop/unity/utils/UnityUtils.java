/*
 * Shows a result given as JSON text in an alert dialog on the activity's UI thread. The
 * two-argument form passes a null tag. The three-argument form parses the text with
 * NcResultBuilder.build, logs it through LogUtils.n, and titles the dialog as an error or a
 * result.
 */
package com.sybenex.android.mop.unity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

public class UnityUtils {

    private static final String TAG = UnityUtils.class.getSimpleName();

    public static void showAlertDialog(Activity activity, final String jsonString){
        showAlertDialog(activity, null, jsonString);
    }

    /**
     * A null or empty tag leaves the title as just "Error" or "Result".
     */
    public static void showAlertDialog(final Activity activity, final String tag, final String jsonString){
        // A null activity makes the call do nothing: nothing is parsed, logged or shown.
        if (activity != null) {
            // Parsing and dialog building happen inside the posted Runnable, so they run on the UI
            // thread even when the caller is on another thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NcResult ncResult = NcResultBuilder.build(jsonString);
                    if (ncResult == null) {
                        throw new NullPointerException("NcResult is null.");
                    } else {
                        LogUtils.n(tag, "showNcResult : " + ncResult.toJsonString());

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        StringBuffer sb = new StringBuffer();

                        // With tag "Login" and an error present, the title becomes "Login :
                        // Error".
                        if (!TextUtils.isEmpty(tag)) {
                            sb.append(tag).append(" : ");
                        }
                        sb.append(ncResult.hasError() ? "Error" : "Result");
                        builder.setTitle(sb.toString());
                        builder.setMessage(ncResult.toJsonString());
                        builder.setPositiveButton("Confirm", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
        }
    }

}
