// Stand-in for Google Play services' GooglePlayServicesNotAvailableException, not the real library: a plain Exception.
package com.google.android.gms.common;

/**
 * Thrown when Play services are missing (never thrown by the stand-ins).
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
