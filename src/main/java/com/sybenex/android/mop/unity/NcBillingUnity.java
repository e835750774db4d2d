/*
 * Exposes NcBilling item lookup and purchase to Unity. Each method posts the NcBilling call to the
 * activity's UI thread and returns at once; the NcResult from the callback is sent back to the
 * named Unity object as a JSON string under a fixed method name.
 */
package com.sybenex.android.mop.unity;

import android.app.Activity;

import com.sybenex.android.mop.NcBilling;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcResult;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

public class NcBillingUnity {

	private static final String TAG = NcBillingUnity.class.getSimpleName();

	private Activity mActivity;

	/**
	 * Method names called on the Unity object with each billing result.
	 */
	private static final String UNITY_CALLBACK_GET_ITEMS_INFO = "onGetItemsInfo";
	private static final String UNITY_CALLBACK_PURCHASE_ITEM = "onPurchaseItem";
	private static final String UNITY_CALLBACK_PURCHASE_INCOMPLETED_ITEM = "onPurchaseIncompletedItem";

	public NcBillingUnity(Activity activity) {
		mActivity = activity;
	}

	public void getItemsInfo(final String objectName, final String goodsKeyString) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Goods keys arrive from Unity as a newline-separated list
				String[] goodsKeyArray = goodsKeyString.split("\n");
				// Wrapped in an ArrayList to get a mutable copy instead of the fixed-size list
				// Arrays.asList returns; for example "a\nb\n" gives [a, b] because split drops
				// trailing empty strings, while an empty input gives one empty key.
				ArrayList<String> goodsKeyList = new ArrayList<String>(Arrays.asList(goodsKeyArray));
				NcBilling.getItemsInfo(mActivity, goodsKeyList, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_GET_ITEMS_INFO, result.toJsonString());
					}
				});
			}
		});
	}

	public void purchaseItem(final String objectName, final String paymentRequestedData, final String goodsKey,
			final int goodsType) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// paymentRequestedData, goodsKey and goodsType are passed to NcBilling unchanged.
				NcBilling.purchaseItem(mActivity, paymentRequestedData, goodsKey, goodsType, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_PURCHASE_ITEM, result.toJsonString());
					}
				});
			}
		});
	}

	public void purchaseIncompletedItem(final String objectName) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcBilling.purchaseIncompletedItem(mActivity, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityPlayer.UnitySendMessage(objectName, UNITY_CALLBACK_PURCHASE_INCOMPLETED_ITEM,
								result.toJsonString());
					}
				});
			}
		});
	}

}
