/*
 * Bridges Unity game code to the NcAuth login API. Each call posts its work to the activity's UI
 * thread, then passes the NcResult from the NcAuth callback to Unity through UnitySendMessage,
 * addressed to the Unity object named by objectName, with a fixed method name per operation and
 * the result serialized as a JSON string. showAccountInfoWeb and unregisterWebLogoutCallback only
 * post the work and report nothing back, and getGameAccountId runs on the calling thread.
 */
package com.sybenex.android.mop.unity;

import android.app.Activity;

import com.sybenex.android.mop.NcAuth;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcResult;
import com.unity3d.player.UnityPlayer;

public class NcAuthUnity {

	private static final String TAG = NcAuthUnity.class.getSimpleName();

	/**
	 * Used both for runOnUiThread and as the host passed to the NcAuth calls that take an
	 * activity.
	 */
	private Activity mActivity;

	/**
	 * Each value is the method name UnitySendMessage calls on the Unity object, so renaming one
	 * here needs the same rename in the receiving Unity script.
	 */
	private static final String UNITY_CALLBACK_SHOW_LOGIN_VIEW = "onShowLoginView";
	private static final String UNITY_CALLBACK_GET_AUTHN_TOKEN = "onAuthnToken";
	private static final String UNITY_CALLBACK_TOKEN_LOGIN = "onTokenLogin";
	private static final String UNITY_CALLBACK_GUEST_LOGIN = "onGuestLogin";
	private static final String UNITY_CALLBACK_FACEBOOK_LOGIN = "onFacebookLogin";
	private static final String UNITY_CALLBACK_GOOGLE_LOGIN = "onGoogleLogin";
	private static final String UNITY_CALLBACK_PLAYNC_LOGIN = "onPlayncLogin";
	private static final String UNITY_CALLBACK_VERIFY_SESSION = "onVerifySession";
	private static final String UNITY_CALLBACK_WEB_LOGOUT = "onWebLogout";
	private static final String UNITY_CALLBACK_LOGOUT = "onLogout";

	public NcAuthUnity(Activity activity) {
		mActivity = activity;
	}

	public void showLoginView(String objectName) {
		// Defaults cancelable to false.
		showLoginView(objectName, false);
	}

	public void showLoginView(final String objectName, final boolean cancelable) {
		// runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
		// posts it, so this method can return before the login view is shown.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcAuth.showLoginView(mActivity, cancelable, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						// objectName is final so the anonymous callback can still address the same
						// Unity object once the result arrives.
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_SHOW_LOGIN_VIEW, result.toJsonString());
					}
				});
			}
		});
	}

	public void showAccountInfoWeb() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcAuth.showAccountInfoWeb(mActivity);
			}
		});
	}

	public String getGameAccountId() {
		// Unity receives an empty string rather than null when there is no account id.
		return (NcAuth.getGameAccountId() == null ? "" : NcAuth.getGameAccountId());
	}

	public void getAuthnToken(final String objectName, final String targetAppId) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcAuth.getAuthnToken(targetAppId, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_GET_AUTHN_TOKEN, result.toJsonString());
					}
				});
			}
		});
	}

	public void tokenLogin(final String objectName, final String authnToken) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Token, guest, session and logout calls take no activity; only the showLoginView,
				// account page, Facebook, Google and Plaync calls pass mActivity to NcAuth.
				NcAuth.tokenLogin(authnToken, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_TOKEN_LOGIN, result.toJsonString());
					}
				});
			}
		});
	}

	public void guestLogin(final String objectName) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcAuth.guestLogin(new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_GUEST_LOGIN, result.toJsonString());
					}
				});
			}
		});
	}

	public void facebookLogin(final String objectName) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcAuth.facebookLogin(mActivity, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_FACEBOOK_LOGIN, result.toJsonString());
					}
				});
			}
		});
	}

	public void googleLogin(final String objectName) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcAuth.googleLogin(mActivity, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_GOOGLE_LOGIN,
								result.toJsonString());
					}
				});
			}
		});
	}

	public void playncLogin(final String objectName) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcAuth.playncLogin(mActivity, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_PLAYNC_LOGIN,
								result.toJsonString());
					}
				});
			}
		});
	}

	public void verifySession(final String objectName) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcAuth.verifySession(new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_VERIFY_SESSION, result.toJsonString());
					}
				});
			}
		});
	}

	public void registerWebLogoutCallback(final String objectName) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Unity object named here receives onWebLogout each time NcAuth completes this
				// callback, until unregisterWebLogoutCallback is called.
				NcAuth.registerWebLogoutCallback(new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_WEB_LOGOUT, result.toJsonString());
					}
				});
			}
		});
	}

	/**
	 * Takes no objectName because nothing is reported back to Unity.
	 */
	public void unregisterWebLogoutCallback() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcAuth.unregisterWebLogoutCallback();
			}
		});
	}

	public void logout(final String objectName) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcAuth.logout(new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_LOGOUT, result.toJsonString());
					}
				});
			}
		});
	}

}
