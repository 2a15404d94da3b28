/*
 * Stand-in for the Crashlytics crash-reporting kit: the real kit needs the maker's Fabric
 * account and sends reports to its servers; here it does nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
