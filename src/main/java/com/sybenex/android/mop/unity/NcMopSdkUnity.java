/*
 * Lets Unity initialize and query NcMopSdk. Unlike the other Unity bridges, every method here
 * calls NcMopSdk on the calling thread without posting to the UI thread. String getters turn null
 * into an empty string for Unity.
 */
package com.sybenex.android.mop.unity;

import android.app.Activity;
import android.content.Context;

import com.sybenex.android.mop.NcMopSdk;

import java.util.Map;

public class NcMopSdkUnity {

	private static final String TAG = NcMopSdkUnity.class.getSimpleName();

	private Activity mActivity;

	public NcMopSdkUnity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Synchronized on this bridge instance, so initialize and getInitialized cannot interleave
	 * through the same instance; calls through other instances are not covered.
	 */
	public synchronized void initialize(String appId, String appSignature, String appVersion) {
		NcMopSdk.initialize(mActivity, appId, appSignature, appVersion);
	}

	public synchronized boolean getInitialized() {
		return NcMopSdk.getInitialized();
	}

	public Context getApplicationContext(){
		return NcMopSdk.getApplicationContext();
	}

	public void setEnableLog(boolean enable) {
		NcMopSdk.setEnableLog(enable);
	}

	public void setAddress(Map<String, String> address) {
		NcMopSdk.setAddress(address);
	}

	public String getSdkVersion() {
		// NcMopSdk.getSdkVersion is read once for the null check and again for the value returned.
		return NcMopSdk.getSdkVersion() == null ? "" : NcMopSdk.getSdkVersion();
	}

	public void setAppVersion(String appVersion) {
		NcMopSdk.setAppVersion(appVersion);
	}

	public String getAppVersion() {
		return (NcMopSdk.getAppVersion() == null ? "" : NcMopSdk.getAppVersion());
	}

	public String getAppId() {
		return (NcMopSdk.getAppId() == null ? "" : NcMopSdk.getAppId());
	}

	public String getAppSignature() {
		return (NcMopSdk.getAppSignature() == null ? "" : NcMopSdk.getAppSignature());
	}

}
