/*
 * Stand-in for the Fabric SDK entry point: the real SDK needs the maker's Fabric account and
 * servers; here with() starts nothing and returns an empty instance.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
