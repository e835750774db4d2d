package com.sybenex.android.mop;

import java.util.Map;

/**
 * <b>로그 수집</b>
 */
public class NcLogger {

    /**
     * Static-only facade over MapManager; never instantiated.
     */
    private NcLogger() {
    }

    /**
     * 로그인 유저 구분을 위한 회원번호 등록
     *
     * @param userId 회원번호
     */
    public static void setUserId(String userId) {
        // Identifies the logged-in user in later logs.
        MapManager.get().setUserId(userId);
    }

    /**
     * Referrer 설정
     *
     * @param referrer Referrer params
     */
    public static void setReferrer(String referrer) {
        MapManager.get().setReferrer(referrer);
    }

    /**
     * <b>스토어 지정</b>
     *
     * @param store 스토어명
     */
    public static void setStore(String store) {
        MapManager.get().setStore(store);
    }

    /**
     * <b>유저 레벨 지정</b>
     *
     * @param userLevel 유저 레벨
     */
    public static void setUserLevel(int userLevel) {
        MapManager.get().setUserLevel(userLevel);
    }

    /**
     * <b>그룹정보 지정</b>
     *
     * @param userGroup1 그룹1
     * @param userGroup2 그룹2
     */
    public static void setUserGroup(String userGroup1, String userGroup2) {
        MapManager.get().setUserGroup(userGroup1, userGroup2);
    }

    /**
     * <b>인스톨 트래킹</b>
     */
    public static void sendInstallLog() {
        // Sends no user variables; both maps are passed as null.
        sendInstallLog(null, null);
    }

    /**
     * <b>인스톨 트래킹, 사용자 변수</b>
     *
     * @param userData1 key, value 타입의 사용자 변수
     * @param userData2 key, number 타입의 사용자 변수
     */
    public static void sendInstallLog(Map<String, String> userData1, Map<String, Long> userData2) {
        // userData1 holds text values and userData2 holds numeric values. Either may be null.
        MapManager.get().sendInstallLog(userData1, userData2);
    }

    /**
     * <b>세션 시작 시점 지정</b>
     */
    public static void sendStartLog() {
        // Same as the full overload with both user maps null.
        sendStartLog(null, null);
    }

    /**
     * <b>세션 시작 시점 지정, 사용자 변수</b>
     *
     * @param userData1 key, value 타입의 사용자 변수
     * @param userData2 key, number 타입의 사용자 변수
     */
    public static void sendStartLog(Map<String, String> userData1, Map<String, Long> userData2) {
        MapManager.get().sendStartLog(userData1, userData2);
    }

    /**
     * <b>세션 종료 시점 지정</b>
     */
    public static void sendEndLog() {
        // Same as the full overload with both user maps null.
        sendEndLog(null, null);
    }

    /**
     * <b>세션 종료 시점 지정, 사용자 변수</b>
     *
     * @param userData1 key, value 타입의 사용자 변수
     * @param userData2 key, number 타입의 사용자 변수
     */
    public static void sendEndLog(Map<String, String> userData1, Map<String, Long> userData2) {
        MapManager.get().sendEndLog(userData1, userData2);
    }

    /**
     * <b>게임 아이템 구매 로그</b></br>
     * {@link #sendPurchaseLog(String, String, double, String, String, Map, Map)}로 이동함</br>
     *
     * @param goodsName    상품명
     * @param goodsId      상품 번호
     * @param price        구매 금액
     * @param currencyCode 화폐 단위
     */
    public static void sendPurchaseLog(String goodsName, String goodsId, double price, String currencyCode) {
        // No campaign and no user variables; those three arguments are passed as null.
        sendPurchaseLog(goodsName, goodsId, price, currencyCode, null, null, null);
    }

    /**
     * <b>게임 아이템 구매 로그, 캠페인</b></br>
     * {@link #sendPurchaseLog(String, String, double, String, String, Map, Map)}로 이동함</br>
     *
     * @param goodsName    상품명
     * @param goodsId      상품 번호
     * @param price        구매 금액
     * @param currencyCode 화폐 단위
     * @param campaignId   캠페인 정보
     */
    public static void sendPurchaseLog(String goodsName, String goodsId, double price, String currencyCode, String campaignId) {
        // Adds a campaign id but still passes both user maps as null.
        sendPurchaseLog(goodsName, goodsId, price, currencyCode, campaignId, null, null);
    }

    /**
     * <b>게임 아이템 구매 로그, 사용자 변수</b>
     *
     * @param goodsName    상품명
     * @param goodsId      상품 번호
     * @param price        구매 금액
     * @param currencyCode 화폐 단위
     * @param campaignId   캠페인 정보
     * @param userData1    key, value 타입의 사용자 변수
     * @param userData2    key, number 타입의 사용자 변수
     */
    public static void sendPurchaseLog(String goodsName, String goodsId, double price, String currencyCode, String campaignId, Map<String, String> userData1, Map<String, Long> userData2) {
        // Every purchase overload ends here, and nulls pass through to MapManager unchanged.
        MapManager.get().sendPurchaseLog(goodsName, goodsId, price, currencyCode, campaignId, userData1, userData2);
    }

    /**
     * <b>사용자 정의 이벤트 트래킹</b>
     *
     * @param name     이벤트명
     * @param category 이벤트 분류
     */
    public static void sendCustomLog(String name, String category) {
        // Only name and category are sent. The params, values and both user maps are null.
        sendCustomLog(name, category, null, null, null, null, null);
    }

    /**
     * <b>사용자 정의 이벤트 트래킹, 사용자 변수</b>
     *
     * @param name      이벤트명
     * @param category  이벤트 분류
     * @param param1    파라미터1
     * @param param2    파라미터2
     * @param values    수치 데이터
     * @param userData1 key, value 타입의 사용자 변수
     * @param userData2 key, number 타입의 사용자 변수
     */
    public static void sendCustomLog(String name, String category, String param1, String param2, Map<String, Long> values, Map<String, String> userData1, Map<String, Long> userData2) {
        // Every custom-log overload ends here. values holds numeric data, separate from the user
        // maps.
        MapManager.get().sendCustomLog(name, category, param1, param2, values, userData1, userData2);
    }

    /**
     * <b>사용자 정의 이벤트 트래킹</b>
     *
     * @param name     이벤트명
     * @param category 이벤트 분류
     * @param param1   파라미터1
     * @param param2   파라미터2
     * @param values   수치 데이터
     */
    public static void sendCustomLog(String name, String category, String param1, String param2, Map<String, Long> values) {
        // Passes both user maps as null.
        sendCustomLog(name, category, param1, param2, values, null, null);
    }

    /**
     * <b>사용자 정의 이벤트 트래킹</b>
     *
     * @param name     이벤트명
     * @param category 이벤트 분류
     * @param param1   파라미터1
     * @param param2   파라미터2
     */
    public static void sendCustomLog(String name, String category, String param1, String param2) {
        // Passes values and both user maps as null.
        sendCustomLog(name, category, param1, param2, null, null, null);
    }
}
