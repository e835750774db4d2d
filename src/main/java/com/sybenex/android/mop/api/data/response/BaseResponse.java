/*
 * Base of parsed answers, each subclass deciding its own success.
 */
package com.sybenex.android.mop.api.data.response;

public abstract class BaseResponse {
    public abstract boolean isSuccess();
}
