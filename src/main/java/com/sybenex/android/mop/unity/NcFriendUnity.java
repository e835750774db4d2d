/*
 * Lets Unity fetch Plaync and Facebook friend lists and open the Facebook invitation screen. Each
 * method posts its call to the activity's UI thread; list results come back to the named Unity
 * object as JSON through UnitySendMessage, while showInvitableFacebookFriends sends nothing back
 * to Unity.
 */
package com.sybenex.android.mop.unity;

import android.app.Activity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcFriend;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.external.FacebookBridge;
import com.unity3d.player.UnityPlayer;

public class NcFriendUnity {

	private static final String TAG = NcFriendUnity.class.getSimpleName();

	private Activity mActivity;

	/**
	 * Method names called on the Unity object with each friend-list result.
	 */
	private static final String UNITY_CALLBACK_GET_FRIENDS = "onGetFriends";
	private static final String UNITY_CALLBACK_GET_FACEBOOK_FRIENDS = "onGetFacebookFriends";
	private static final String UNITY_CALLBACK_GET_INVITABLE_FACEBOOK_FRIENDS = "onGetInvitableFacebookFriends";

	public NcFriendUnity(Activity activity) {
		mActivity = activity;
	}

	public void getFriends(final String objectName, final int pageIndex, final int pageSize) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Unity-facing name getFriends maps to NcFriend.getPlayncFriends; paging
				// values are passed through unchanged.
				NcFriend.getPlayncFriends(pageIndex, pageSize, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_GET_FRIENDS, result.toJsonString());
					}
				});
			}
		});
	}

	public void getFacebookFriends(final String objectName, final int pageIndex, final int pageSize) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passes null for the argument between the activity and the paging values.
				NcFriend.getFacebookFriends(mActivity, null, pageIndex, pageSize, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_GET_FACEBOOK_FRIENDS,
								result.toJsonString());
					}
				});
			}
		});
	}

	public void showInvitableFacebookFriends(final String to) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The recipient string is forwarded as given, and null is passed as the last
				// argument, so no result reaches Unity from this call.
				FacebookBridge.get().showFacebookFriendsForInvitation(to, mActivity, null);
			}
		});
	}

	public void getInvitableFacebookFriends(final String objectName, final int pageSize, final String nextPagingKey) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Pages by size and a paging key rather than the page index the other two list
				// methods use.
				NcFriend.getInvitableFacebookFriends(pageSize, nextPagingKey, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_GET_INVITABLE_FACEBOOK_FRIENDS,
								result.toJsonString());
					}
				});
			}
		});
	}

}
