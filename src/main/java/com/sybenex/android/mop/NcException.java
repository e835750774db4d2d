package com.sybenex.android.mop;

/**
 * <b>MOP SDK에서 전달된 오류를 처리하기 위한 Runtime Exception</b>
 */
public class NcException extends RuntimeException {
}
