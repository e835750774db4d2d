package com.sybenex.android.mop;

/**
 * Token sent with a request; its type code is written into the JWT claim "typ".
 */
public class NcAccessToken {
    public enum Type {
        SESSION("session"),
        APP("app");

        private final String code;

        Type(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private Type mType;
    private String mValue;

    public NcAccessToken(Type type, String value) {
        mType = type;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
