/*
 * Declares an empty public class with no fields or methods.
 */
package com.sybenex.android.mop.internal;

public class LoginButton {
}
