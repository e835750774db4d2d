/*
 * Forwards analytics calls from Unity to NcLogger. The user attribute setters call NcLogger
 * directly on the calling thread, while the send log methods post their work to the activity's UI
 * thread. Shorter overloads fill the optional maps and fields with null and delegate to the
 * fullest overload, so each log type has one place that calls NcLogger.
 */
package com.sybenex.android.mop.unity;

import android.app.Activity;

import com.sybenex.android.mop.NcLogger;

import java.util.Map;

public class NcLoggerUnity {

	private static final String TAG = NcLoggerUnity.class.getSimpleName();

	private Activity mActivity;

	public NcLoggerUnity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Setters run synchronously, so a value set here is already in place before a later send log
	 * call posts its work.
	 */
	public void setUserId(String userId) {
		NcLogger.setUserId(userId);
	}

	public void setReferrer(String referrer) {
		NcLogger.setReferrer(referrer);
	}

	public void setStore(String store) {
		NcLogger.setStore(store);
	}

	public void setUserLevel(int userLevel) {
		NcLogger.setUserLevel(userLevel);
	}

	public void setUserGroup(String userGroup1, String userGroup2) {
		NcLogger.setUserGroup(userGroup1, userGroup2);
	}

	public void sendInstallLog() {
		sendInstallLog(null, null);
	}

	/**
	 * defaultParam carries string values and defaultLong numeric ones; either may be null, as the
	 * no-argument overload passes.
	 */
	public void sendInstallLog(final Map<String, String> defaultParam, final Map<String, Long> defaultLong) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcLogger.sendInstallLog(defaultParam, defaultLong);
			}
		});
	}

	public void sendStartLog() {
		sendStartLog(null, null);
	}

	public void sendStartLog(final Map<String, String> defaultParam, final Map<String, Long> defaultLong) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcLogger.sendStartLog(defaultParam, defaultLong);
			}
		});
	}

	public void sendEndLog() {
		sendEndLog(null, null);
	}

	public void sendEndLog(final Map<String, String> defaultParam, final Map<String, Long> defaultLong) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcLogger.sendEndLog(defaultParam, defaultLong);
			}
		});
	}

	public void sendPurchaseLog(String goodsName, String goodsCategory, double amount, String currency) {
		sendPurchaseLog(goodsName, goodsCategory, amount, currency, null, null);
	}

	public void sendPurchaseLog(final String goodsName, final String goodsCategory, final double amount,
			final String currency, final Map<String, String> defaultParam, final Map<String, Long> defaultLong) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fifth NcLogger argument is always null here, so Unity callers cannot supply
				// it.
				NcLogger.sendPurchaseLog(goodsName, goodsCategory, amount, currency, null, defaultParam, defaultLong);
			}
		});
	}

	public void sendCustomLog(String activityName, String actionName) {
		// Example: sendCustomLog(a, b) ends in NcLogger.sendCustomLog(a, b, null, null, null,
		// null, null).
		sendCustomLog(activityName, actionName, null, null, null, null, null);
	}

	public void sendCustomLog(String activityName, String actionName, String tag, String label) {
		sendCustomLog(activityName, actionName, tag, label, null, null, null);
	}

	public void sendCustomLog(String activityName, String actionName, String tag, String label, Map<String, Long> data) {
		sendCustomLog(activityName, actionName, tag, label, data, null, null);
	}

	public void sendCustomLog(final String activityName, final String actionName, final String tag,
			final String label, final Map<String, Long> data, final Map<String, String> defaultParam,
			final Map<String, Long> defaultLong) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// data holds the event's own numeric values, separate from the defaultParam and
				// defaultLong maps.
				NcLogger.sendCustomLog(activityName, actionName, tag, label, data, defaultParam, defaultLong);
			}
		});
	}


}
