// Stand-in for Google Play services' GooglePlayServicesRepairableException, not the real library: a plain Exception.
package com.google.android.gms.common;

/**
 * Thrown when Play services need a user fix (never thrown by the stand-ins).
 */
public class GooglePlayServicesRepairableException extends Exception {
}
