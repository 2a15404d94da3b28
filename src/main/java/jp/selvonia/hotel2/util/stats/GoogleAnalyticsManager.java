/*
 * Declares entry points for page tracking, event tracking and sending data, built from an
 * Activity. It also has a private helper that reads the installed app's version name.
 */
package jp.selvonia.hotel2.util.stats;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.selvonia.hotel2.util.LogUtil;

public class GoogleAnalyticsManager {

    private final int GOOGLE_ANALYTICS_SAMPLE_RATE = 10;
    private final boolean GOOGLE_ANALYTICS_DEBUG_MODE = false;


    public GoogleAnalyticsManager(Activity act) {
    }

    public void trackPage(String pageTrack) {
    }

    public void trackEvent(String eventCategory, String eventAction, String eventLabel, long eventValue) {
    }

    public void sendData() {
    }

    /**
     * Looks up this package's own PackageInfo by its package name. If that throws
     * NameNotFoundException, it logs an error and returns "N/F" instead of a version name.
     */
    private String getAppVersion(Context context) {
        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("GA", "Error in read App Version");
            version = "N/F";
        }
        return version;
    }
}
