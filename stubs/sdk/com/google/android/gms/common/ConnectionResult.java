/*
 * Stand-in for Google Play services' ConnectionResult: the real class ships in the Play services
 * client library, which cannot be had here; only the status code the app checks is kept.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
