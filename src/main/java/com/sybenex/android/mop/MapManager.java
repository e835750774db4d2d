/*
 * Builds analytics log records for install, session start, session end, purchase and custom
 * events, and posts each one as a single-entry "log" array to the app's map logs endpoint. Each
 * public-facing sender starts from getDefaultRequestParams, which stamps time, a persisted
 * sequence number and device and user info. It then adds its own event object and wraps the record
 * with buildRequestParams. sendLogInternal then picks an authorization path: the stored client
 * session when one exists, otherwise a freshly requested app OAuth token. User id, referrer,
 * store, level and groups live in shared fields and are read each time a record is built.
 */
package com.sybenex.android.mop;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;

/**
 * Map 로그 관리 클래스
 */
public class MapManager extends BaseManager {
	private static final String TAG = MapManager.class.getSimpleName();
	private static MapManager instance;
	
	/**
	 * Numeric event types written as "logid" in every record; each sender passes exactly one of
	 * these.
	 */
	private static final int LOG_ID_INSTALL = 1001; // INSTALL 로그 ID
	private static final int LOG_ID_SESSION_START= 1003; // 세션 시작 로그 ID
	private static final int LOG_ID_SESSION_END= 1004; // 세션 종료 로그 ID
	private static final int LOG_ID_PURCHASE = 1005; // 결제 로그 ID
	private static final int LOG_ID_CUSTOM = 1006; // 커스텀 이벤트 로그 ID
	
	/**
	 * Set through the package-private setters and read in getDefaultRequestParams at build time,
	 * so a value set after a log is built does not reach that log.
	 */
	private String mUserId;
	private String mReferrer;
	private String mStore;
	
	private Integer mUserLevel;
	private String mUserGroup1;
	private String mUserGroup2;
	
	private MapManager() {}
	
	public static MapManager get() {
		if (instance == null) {
			synchronized (MapManager.class) {
				if (instance == null) {
					instance = new MapManager();
				}
			}
		}
		return instance;
	}
	
	void setUserId(String userId) {
		mUserId = userId;
	}
	
	void setReferrer(String referrer) {
		mReferrer = referrer;
	}
	
	void setStore(String store) {
		mStore = store;
	}
	
	void setUserLevel(Integer userLevel) {
		mUserLevel = userLevel;
	}
	
	void setUserGroup(String userGroup1, String userGroup2) {
		mUserGroup1 = userGroup1;
		mUserGroup2 = userGroup2;
	}
	
	/**
	 * Install 로그 전송
	 */
	void sendInstallLog(Map<String, String> userStringTags, Map<String, Long> userNumberTags) {
		// The install event carries no data of its own, so "install" is an empty object; its
		// presence plus logid 1001 marks the event.
		NcJSONObject logInfo = getDefaultRequestParams(LOG_ID_INSTALL, userStringTags, userNumberTags);
		logInfo.put("install", new NcJSONObject());
		
		NcJSONObject requestParams = buildRequestParams(logInfo);
		sendLogInternal(requestParams);
	}
	
	/**
	 * 세션 시작 로그 전송
	 */
	void sendStartLog(final Map<String, String> userStringTags, final Map<String, Long> userNumberTags) {
		// The advertising ID lookup is done in doInBackground, off the main thread, and the record
		// is built in onPostExecute. As a result, this log's time and seq are taken after the
		// lookup finishes, not when sendStartLog is called.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(NcMopSdk.getApplicationContext());
					return info.getId();
				} catch (IOException e) {
					Log.w(TAG, "IOException : ", e);
				} catch (GooglePlayServicesNotAvailableException e) {
					Log.w(TAG, "GooglePlayServicesNotAvailableException : ", e);
				} catch (GooglePlayServicesRepairableException e) {
					Log.w(TAG, "GooglePlayServicesRepairableException : ", e);
				}
				
				// Reached after any of the three caught exceptions; onPostExecute then sends the
				// start log with an empty "start" object instead of failing.
				return null;
			}
			
			@Override
			protected void onPostExecute(String adid) {
				NcJSONObject params = new NcJSONObject();
				// Both null and "" skip the "adid" key rather than sending an empty value.
				if (!TextUtils.isEmpty(adid)) {
					params.put("adid", adid);
				}
				
				NcJSONObject logInfo = getDefaultRequestParams(LOG_ID_SESSION_START, userStringTags, userNumberTags);
				logInfo.put("start", params);
				
				NcJSONObject requestParams = buildRequestParams(logInfo);
				sendLogInternal(requestParams);
			}
		}.execute();
	}
	
	/**
	 * 세션 종료 로그 전송
	 */
	void sendEndLog(Map<String, String> userStringTags, Map<String, Long> userNumberTags) {
		NcJSONObject logInfo = getDefaultRequestParams(LOG_ID_SESSION_END, userStringTags, userNumberTags);
		logInfo.put("end", new NcJSONObject());
		
		NcJSONObject requestParams = buildRequestParams(logInfo);
		sendLogInternal(requestParams);
	}
	
	/**
	 * 결제 로그 전송
	 */
	void sendPurchaseLog(String goodsName, String goodsId, double amount, String currency, String campaign
						, Map<String, String> userStringTags, Map<String, Long> userNumberTags) {
		NcJSONObject logInfo = getDefaultRequestParams(LOG_ID_PURCHASE, userStringTags, userNumberTags);
		
		NcJSONObject purchase = new NcJSONObject();
		// A null or empty goodsId becomes "" so "goodscd" is always present; the other purchase
		// fields are put as passed.
		purchase.put("goodscd", TextUtils.isEmpty(goodsId) ? "" : goodsId);
		purchase.put("goodsnm", goodsName);
		purchase.put("amount", amount);
		purchase.put("currency", currency);
		purchase.put("campaign", campaign);
		
		logInfo.put("purchase", purchase);
		
		NcJSONObject requestParams = buildRequestParams(logInfo);
		sendLogInternal(requestParams);
	}

	/**
	 * 유저 정의 로그 전송
	 */
	void sendCustomLog(String name, String category, String param1, String param2, Map<String, Long> events
			, Map<String, String> userStringTags, Map<String, Long> userNumberTags) {
		NcJSONObject logInfo = getDefaultRequestParams(LOG_ID_CUSTOM, userStringTags, userNumberTags);
		
		NcJSONObject custom = new NcJSONObject();
		// "nm" is always written, with "" for a missing name, while category, param1, param2 and
		// evt are left out entirely when empty.
		custom.put("nm", TextUtils.isEmpty(name) ? "" : name);
		if (!TextUtils.isEmpty(category)) {
			custom.put("category", category);
		}
		if (!TextUtils.isEmpty(param1)) {
			custom.put("param1", param1);
		}
		if (!TextUtils.isEmpty(param2)) {
			custom.put("param2", param2);
		}
		if (events != null && events.size() > 0) {
			custom.put("evt", JsonUtils.mapToJson(events));
		}
		
		logInfo.put("custom", custom);

		NcJSONObject requestParams = buildRequestParams(logInfo);
		sendLogInternal(requestParams);
	}
	
	/**
	 * Map 로그 전송
	 * 
	 * @param requestParams
	 */
	private void sendLogInternal(NcJSONObject requestParams) {
		// An empty or null stored session sends the log under an app token instead, so logs can go
		// out before any login.
		String session = NcPreference.getSession();
		if (TextUtils.isEmpty(session)) {
			sendLogInternalWithoutSession(requestParams);
		} else {
			sendLogInternalWithSession(requestParams, session);
		}
	}
	
	/**
	 * 세션이 있는 경우의 로그 전송
	 * 
	 * @param requestParams 로그정보
	 * @param session 세션 정보
	 */
	private void sendLogInternalWithSession(NcJSONObject requestParams, String session) {
		String uri = String.format("/map/v1/logs/%s/logs", NcMopSdk.getAppId());
		NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
		// The session travels as a JWT and the params go in the body. A failed post is handed to
		// checkSessionError, and a successful one is ignored.
		NcHttpRequest request = new NcHttpRequest(1, uri, requestParams, accessToken
				, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse response) {}

			@Override
			public void onError(HttpResponse response) {
				checkSessionError(response, null);
			}
		}, BaseHttpRequest.FLAG_JWT | BaseHttpRequest.FLAG_PARAM_IN_BODY);
		request.executeMapRequest();
	}
	
	/**
	 * 세션이 없는 경우의 로그 전송
	 * 
	 * @param requestParams 로그정보
	 */
	private void sendLogInternalWithoutSession(final NcJSONObject requestParams) {
		// Two steps: first obtain an app access token, then post the log with it as a bearer
		// token. If the token request fails, onError does nothing and this log is not sent.
		AuthManager.get().oauthToken(new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse response) {
				NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, response.getData().optString("access_token"));
				String uri = String.format("/map/v1/logs/%s/logs", NcMopSdk.getAppId());
				NcHttpRequest request = new NcHttpRequest(1, uri, requestParams, accessToken, null, BaseHttpRequest.FLAG_BEARER | BaseHttpRequest.FLAG_PARAM_IN_BODY);
				request.executeMapRequest();
			}

			@Override
			public void onError(HttpResponse response) {}
		});
	}
	
	/**
	 * {@code log} JSONArray 를 포함한 request 정보 생성
	 * 
	 * @param logInfo log JSONObject 정보
	 * @return {@code log} JSONArray 를 포함한 request 정보
	 */
	private NcJSONObject buildRequestParams(NcJSONObject logInfo) {
		// Produces {"log":[logInfo]}; each call wraps exactly one record, even though the field is
		// an array.
		NcJSONObject params = new NcJSONObject();
		
		JSONArray logList = new JSONArray();
		logList.put(logInfo);
		
		params.put("log", logList);

		return params;
	}
	
	/**
	 * Map 로그 request 기본정보 획득
	 * 
	 * @param logId Map 로그 ID
	 * @param userStringTags 유저태그(String)
	 * @param userNumberTags 유저태그(Long)
	 * @return Map 로그 request 기본정보
	 */
	private NcJSONObject getDefaultRequestParams(int logId, Map<String, String> userStringTags, Map<String, Long> userNumberTags) {
		NcJSONObject result = new NcJSONObject();
		
		// time
		result.put("time", Utils.getFullDateTime(System.currentTimeMillis()));
		
		// timezone
		String timeZone = Utils.getTimeZone();
		// Null or empty values from the helpers are replaced by "" here and for did and ctver, so
		// those keys are always present in the record.
		if (TextUtils.isEmpty(timeZone)) {
			timeZone = "";
		}
		result.put("timezone", timeZone);
		
		// log id
		result.put("logid", logId);
		
		// seq
		result.put("seq", getAndIncrementSeq());
		
		// user tag(String)
		if (userStringTags != null && userStringTags.size() > 0) {
			// The tag maps are added only when non-null and non-empty; otherwise "user_s" and
			// "user_n" are left out.
			result.put("user_s", JsonUtils.mapToJson(userStringTags));
		}
		
		// user tag(Long)
		if (userNumberTags != null && userNumberTags.size() > 0) {
			result.put("user_n", JsonUtils.mapToJson(userNumberTags));
		}
		
		NcJSONObject info = new NcJSONObject();
		info.put("os", "Android");
		info.put("osver", NcDeviceUtils.getAndroidVersion());
		// did
		String deviceGuid = Utils.getDeviceGuid();
		if (TextUtils.isEmpty(deviceGuid)) {
			deviceGuid = "";
		}
		info.put("did", deviceGuid);
		info.put("md", String.format("%s %s", NcDeviceUtils.getManufacturer(), NcDeviceUtils.getModel()));
		
		// ctver, country
		String appVersion = NcMopSdk.getAppVersion();
		if (TextUtils.isEmpty(appVersion)) {
			appVersion = "";
		}
		info.put("ctver", appVersion);
		info.put("country", Utils.getCountryCode(NcMopSdk.getApplicationContext()));
		
		// store
		info.put("store", TextUtils.isEmpty(mStore) ? "" : mStore);
		
		// Unlike store, which falls back to "", ref, uid, ulv, ug1 and ug2 are left out of "info"
		// when unset.
		if (!TextUtils.isEmpty(mReferrer)) {
			info.put("ref", mReferrer);
		}
		
		// user id
		if (!TextUtils.isEmpty(mUserId)) {
			info.put("uid", mUserId);
		}
		
		// user level
		if (mUserLevel != null) {
			info.put("ulv", mUserLevel);
		}
		
		// user group(String)
		if (!TextUtils.isEmpty(mUserGroup1)) {
			info.put("ug1", mUserGroup1);
		}
		if (!TextUtils.isEmpty(mUserGroup2)) {
			info.put("ug2", mUserGroup2);
		}

		result.put("info", info);
		return result;
	}

	/**
	 * Returns the stored counter and persists the next value, e.g. a stored 7 returns 7 and leaves
	 * 8. Being synchronized keeps two callers on this instance from reading the same value before
	 * either writes.
	 */
	private synchronized long getAndIncrementSeq() {
		long seq = NcPreference.getLogSeq();
		NcPreference.putLogSeq(seq + 1);
		return seq;
	}
}
