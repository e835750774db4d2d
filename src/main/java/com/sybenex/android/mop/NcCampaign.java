package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.api.NcJSONObject;

/**
 * 캠페인 API를 제공한다.
 */
public class NcCampaign {
	private static final String TAG = NcCampaign.class.getSimpleName();
	/**
	 * Static front for CampaignManager; it cannot be instantiated.
	 */
	private NcCampaign() {}

	/**
	 * 배너 노출 처리
	 *
	 * @param context 컨텍스트
	 * @param location 캠페인 위치 구분자
	 * @param callback 콜백
	 */
	public static void showCampaign(Activity context, String location, NcCampaignCallback callback) {
		CampaignManager.get().showCampaign(context, location, callback);
	}
	
	/**
	 * 배너 클릭 로그 전송
	 */
	public static void sendClickLog() {
		CampaignManager.get().sendClickLog();
	}
	
	/**
	 * onComplete delivers the campaign result, and showNativeCampaign is called when the campaign
	 * should be shown in a native view.
	 */
	public interface NcCampaignCallback {
		/**
		 * 캠페인 결과를 반환한다.
		 *
		 * @param campaign 캠페인 결과
		 */
		void onComplete(NcJSONObject campaign);

		/**
		 * 네이티브뷰에서 캠페인 노출을 요청한다.
		 */
		void showNativeCampaign(NcJSONObject campaign);
	}
	
	/**
	 * 캠페인 네이티브 뷰 종료
	 */
	public static void finishNativeView() {
		CampaignManager.get().finishNativeView();
	}
	
	/**
	 * 캠페인 정보 요청
	 */
	@SuppressWarnings("unused")
	private static void getCampaign(String location, String excluded) {
		// Only location is passed on to getCampaignList.
		CampaignManager.get().getCampaignList(location);
	}
	
	/**
	 * 배너 노출 시간 로그 전송
	 */
	@SuppressWarnings("unused")
	private static void sendDisplayedIntervalLog(String campaignId, long interval) {
		// The interval is passed to CampaignManager unchanged.
		CampaignManager.get().sendDisplayedIntervalLog(campaignId, interval);
	}
	
	/**
	 * 캠페인 이벤트 로그 전송
	 */
	@SuppressWarnings("unused")
	private static void sendEventLog(String campaignId) {
		CampaignManager.get().sendEventLog(campaignId);
	}
}
