/*
 * Builds the values BaseHttpRequest puts on each request: the full URL from the environment's
 * base, a cached User-Agent, and the Authorization value in Bearer or JWT form. The JWT is an
 * RS256 token whose claims carry the app id, the issue time, the token type and value, and the
 * request params. It is signed with an RSA private key that is decoded from the app signature once
 * and then kept in a static field.
 */
package com.sybenex.android.mop.api;

import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcMopSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONObject;

class HttpHelper {
    private static final String TAG = HttpHelper.class.getSimpleName();

    static String buildUrl(String api) {
        return NcEnvironment.get().getApiUrl() + api;
    }

    private static String sUserAgent;

    static String buildUserAgent() {
        return sUserAgent != null ? sUserAgent : (sUserAgent = Utils.getCustomUserAgent());
    }

    static String buildBearerHeader(String accessToken) {
        return "Bearer " + accessToken;
    }

    static String buildJwtHeader(NcAccessToken accessToken, JSONObject params) {
        StringBuilder jwt = new StringBuilder();
        try {
            JSONObject jwtHeader = new JSONObject();
            jwtHeader.put("alg", "RS256");
            jwtHeader.put("typ", "JWT");
            String jwtHeaderB64 = base64UrlEncode(jwtHeader.toString());


            JSONObject claimSet = new JSONObject();
            claimSet.put("iss", NcMopSdk.getAppId());
            // Whole seconds since the epoch, stored as a string; for example, 12345 ms gives "12".
            claimSet.put("iat", String.valueOf(System.currentTimeMillis() / 1000));
            claimSet.put("typ", accessToken.getType().getCode());
            if (!TextUtils.isEmpty(accessToken.getValue()))
                claimSet.put("access_token", accessToken.getValue());
            claimSet.put("request", null != params ? params : new JSONObject());
            String claimSetB64 = base64UrlEncode(claimSet.toString());

            jwt.append(jwtHeaderB64).append(".").append(claimSetB64);

            // The key is decoded once as a PKCS#8 RSA key, and later calls reuse sPrivateKey.
            if (sPrivateKey == null) {
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(NcMopSdk.getAppSignature(), Base64.NO_WRAP));
                sPrivateKey = kf.generatePrivate(keySpec);
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(sPrivateKey);
            // The signature covers the text "header.claims", before the signature segment is
            // appended.
            signature.update(jwt.toString().getBytes());
            String signatureB64 = base64UrlEncode(signature.sign());

            jwt.append(".").append(signatureB64);
        } catch (Exception e) {
            // On failure the value still begins with "JWT ", followed by whatever segments were
            // appended before the exception.
            LogUtils.e(TAG, "buildJwtHeader", e);
        }

        return "JWT " + jwt.toString();
    }


    static String base64UrlEncode(String s) {
        return base64UrlEncode(s.getBytes());
    }

    static String base64UrlEncode(byte[] bytes) {
        // Android's URL_SAFE output wraps lines and pads with '='. Both are stripped, so 4 bytes
        // give 6 characters instead of "xxxxxx==".
        return Base64.encodeToString(bytes, Base64.URL_SAFE).replaceAll("(\\r?\\n|=)", "");
    }

    private static PrivateKey sPrivateKey;
}
