/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException: the real class ships
 * in the Play services client library, which cannot be had here.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available, error " + errorCode);
    }
}
