package com.sybenex.android.mop;

import android.content.Context;

import java.util.ArrayList;

/**
 * Static front that passes every call unchanged to the BillingManager singleton; it cannot be
 * instantiated.
 */
public class NcBilling {
	private static final String TAG  = NcBilling.class.getSimpleName();
	private NcBilling() {}
	
	/**
	 * 상품에 대한 정보 요청
	 * 
	 * @param context Context
	 * @param goodsKeyList 상품 정보를 요청할 goodsKey List
	 * @param callback 콜백
	 */
	public static void getItemsInfo(Context context, ArrayList<String> goodsKeyList, NcCallback callback) {
		BillingManager.get().getItemsInfo(context, goodsKeyList, callback);
	}

	/**
	 * 결제 프로세스 진행
	 *
	 * @param context Context
	 * @param paymentRequestData 결제 요청 데이터
	 * @param goodsKey 구매하고자 하는 상품의 Key
	 * @param goodsType 상품 타입
	 * @param callback 콜백
	 */
	public static void purchaseItem(Context context, String paymentRequestData, String goodsKey, int goodsType, NcCallback callback) {
		BillingManager.get().purchaseItem(context, paymentRequestData, goodsKey, goodsType, callback);
	}

	/**
	 * 결제 미완료 상품 결제 재개
	 */
	public static void purchaseIncompletedItem(Context context, NcCallback callback) {
		// Resumes purchases that were started earlier but not completed, and reports the outcome
		// through the callback.
		BillingManager.get().purchaseIncompletedItem(context, callback);
	}
}
