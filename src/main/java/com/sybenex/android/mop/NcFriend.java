package com.sybenex.android.mop;

import android.app.Activity;

/**
 * <b>친구 관리</b>
 **/
public class NcFriend {

    /**
     * Static-only entry point; never instantiated.
     */
    private NcFriend() {
    }

    /**
     * 회원 친구 목록 조회
     *
     * @param pageIndex 페이지 번호
     * @param pageSize   한 페이지 크기
     * @param callback   callback
     */
    public static void getPlayncFriends(int pageIndex, int pageSize, NcCallback callback) {
        // Passes straight to FriendManager without checking arguments here.
        FriendManager.get().getPlayncFriends(pageIndex, pageSize, callback);
    }

    /**
     * Facebook 친구 목록 조회
     *
     * @param activity     activity
     * @param redirectUri  redirectUri for web view
     * @param pageIndex    페이지 번호
     * @param pageSize     한 페이지 크기
     * @param callback     callback
     */
    public static void getFacebookFriends(Activity activity, String redirectUri, int pageIndex, int pageSize, NcCallback callback) {
        // Always queries the Facebook provider; redirectUri goes unchanged to FriendManager.
        FriendManager.get().getFriendsByProvider(activity, NcAuthProvider.Facebook, redirectUri, pageIndex, pageSize, callback);
    }

    /**
     * <b>Facebook 친구 초대</b>
     *
     * @param activity         activity
     * @param redirectUri      redirectUri
     * @param callback         callback
     */
    public static void showFacebookFriendsForInvitation(Activity activity, String redirectUri, NcCallback callback) {
        FriendManager.get().showFacebookFriendsForInvitation(activity, redirectUri, callback);
    }

    /**
     * <b>초대 가능한 Facebook 친구 목록 조회</b>
     *
     * @param pageSize      한 페이지 크기
     * @param nextPagingKey 다음 페이지 키
     * @param callback      callback
     */
    public static void getInvitableFacebookFriends(int pageSize, String nextPagingKey, NcCallback callback) {
        FriendManager.get().getInvitableFacebookFriends(pageSize, nextPagingKey, callback);
    }
}
