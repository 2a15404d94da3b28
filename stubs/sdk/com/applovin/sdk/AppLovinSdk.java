/*
 * Stand-in for the AppLovin ad SDK: the real SDK needs the maker's ad account and AppLovin's
 * servers; here initializeSdk does nothing.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private AppLovinSdk() {
    }

    public static void initializeSdk(Context context) {
    }
}
