package com.sybenex.android.mop;

public class NcMopSdkNotInitializedException extends NcException {
}
