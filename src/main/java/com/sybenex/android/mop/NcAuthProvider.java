package com.sybenex.android.mop;

/**
 * 인증 서비스 프로바이더 구분 타입
 */
public enum NcAuthProvider {
    /**
     * PLAYnC 인증
     */
    Np(""),
    /**
     * Facebook 인증
     */
    Facebook("facebook"),
    /**
     * Google 인증
     */
    Google("google"),
    /**
     * Guest 인증
     */
    Guest("guest");

    /**
     * Np's code is the empty string, so an empty code here means PLAYnC, not a missing provider.
     */
    String code;
    NcAuthProvider(String code) {
        this.code = code;
    }
    
    /**
     * 인증 서비스 코드 획득
     * 
     * @return 코드 값. {@code PLAYnC:<empty string>, Facebook:'facebook', Google:'google', Guest:'guest'}
     */
    public String getCode() {
        return code;
    }
}
