package com.sybenex.android.mop;

import android.app.Activity;

/**
 * Static front for AuthManager; it cannot be instantiated.
 */
public class NcAuth {
	private NcAuth() {}
	
	/**
	 * 로긴 화면 표시
	 * 
	 * @param from Activity
	 * @param callback 결과 처리 콜백
	 */
	public static void showLoginView(Activity from, NcCallback callback) {
		// This overload is not cancellable by the back button.
		showLoginView(from, false, callback);
	}

	/**
	 * 로긴 화면 표시
	 *
	 * @param from Activity
	 * @param cancellable 화면 표시 후 백버튼으로 화면을 닫을 수 있는지 여부
	 * @param callback 결과 처리 콜백
	 */
	public static void showLoginView(Activity from, boolean cancellable, NcCallback callback) {
		AuthManager.get().showLoginView(from, cancellable, callback);
	}
	
	/**
	 * 계정 정보 화면 표시
	 * 
	 * @param from Activity
	 */
	public static void showAccountInfoWeb(Activity from) {
		AuthManager.get().showAccountInfoWeb(from);
	}
	
	/**
	 * 계정 연결 화면 표시
	 * 
	 * @param from Activity
	 */
	public static void showAccountConnectWeb(Activity from) {
		AuthManager.get().showAccountConnectWeb(from, -1);
	}
	
	/**
	 * 페이스북 토큰 화면 표시
	 * 
	 * @param from Activity
	 */
	public static void showFacebookTokenWeb(Activity from) {
		AuthManager.get().showFacebookTokenWeb(from);
	}

	/**
	 * 현재 사용중인 클라이언트 세션의 계정 ID 획득
	 * 
	 * @return 계정 ID
	 */
	public static String getGameAccountId() {
		return AuthManager.get().getGameAccountId();
	}
	
	/**
	 * Authn 토큰 조회
	 * 
	 * @param targetAppId 토큰을 받아서 연동하고자 하는 게임의 App ID
	 * @param callback 결과 처리 콜백
	 */
	public static void getAuthnToken(String targetAppId, NcCallback callback) {
		AuthManager.get().authnToken(targetAppId, callback);
	}
	
	/**
	 * 토큰 로긴
	 * 
	 * @param gameToken getAuthnToken 콜백을 통해 전달받은 토큰
	 * @param callback 결과 처리 콜백
	 */
	public static void tokenLogin(String gameToken, NcCallback callback) {
		// Exchanges a token from another app's getAuthnToken callback for a client session.
		AuthManager.get().getClientSession(gameToken, callback);
	}
	
	/**
	 * 게스트 로긴
	 * 
	 * @param callback 결과 처리 콜백
	 */
	public static void guestLogin(NcCallback callback) {
		AuthManager.get().guestLogin(callback);
	}
	
	/**
	 * 페이스북 계정으로 로긴
	 * 
	 * @param from Activity
	 * @param callback 결과 처리 콜백
	 */
	public static void facebookLogin(Activity from, NcCallback callback) {
		AuthManager.get().startLoginWebFromClient(from, NcWebViewFragment.ACTION_FACEBOOK_LOGIN, callback);
	}
	
	/**
	 * 구글 계정으로 로긴
	 * 
	 * @param from Activity
	 * @param callback 결과 처리 콜백
	 */
	public static void googleLogin(Activity from, NcCallback callback) {
		AuthManager.get().startLoginWebFromClient(from, NcWebViewFragment.ACTION_GOOGLE_LOGIN, callback);
	}
	
	/**
	 * PLAYnC 계정으로 로긴
	 * 
	 * @param from Activity
	 * @param callback 결과 처리 콜백
	 */
	public static void playncLogin(Activity from, NcCallback callback) {
		AuthManager.get().startLoginWebFromClient(from, NcWebViewFragment.ACTION_PLAYNC_LOGIN, callback);
	}

	/**
	 * 현재 보유한 클라이언트 세션이 유효한지 확인
	 * 
	 * @param callback 결과 처리 콜백
	 */
	public static void verifySession(NcCallback callback) {
		AuthManager.get().verifySession(callback);
	}
	
	/**
	 * 웹에서 로그아웃할 경우 호출할 콜백함수를 미리 등록해 둔다.
	 */
	public static void registerWebLogoutCallback(NcCallback callback) {
		CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.WebLogout, callback);
	}

	/**
	 * 웹에서 로그아웃할 경우 호출할 콜백함수 등록을 해제한다.
	 */
	public static void unregisterWebLogoutCallback() {
		CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.WebLogout);
	}

	/**
	 * 로그아웃 요청
	 */
	public static void logout(NcCallback callback) {
		AuthManager.get().logout(callback);
	}
	
	/**
	 * 클라이언트 세션 갱신
	 */
	private static void refreshSession() {
		// Passes no callback, so the result is not reported to any caller.
		AuthManager.get().refreshSession(null);
	}
	
	/**
	 * SDK용 OAuth 토큰 획득
	 */
	private static void oauthToken() {
		// Passes no callback, so the token result is not reported here.
		AuthManager.get().oauthToken(null);
	}
}
