/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the device's Play services app cannot
 * be had here. The stand-in device has Play services, so the check reports SUCCESS; the error
 * dialog is a plain AlertDialog saying Play services is unavailable.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // Any failure is one the user could fix by installing or updating Play services.
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Google Play services is unavailable.");
        builder.setOnCancelListener(cancelListener);
        return builder.create();
    }
}
