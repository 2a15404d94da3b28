/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: the real class ships
 * in the Play services client library, which cannot be had here.
 */
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
        super(msg);
    }
}
