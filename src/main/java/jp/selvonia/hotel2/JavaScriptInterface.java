/*
 * Exposes three methods to JavaScript in a WebView: the display width in pixels, and the user name
 * and password held by UserInfo. Only @JavascriptInterface methods are callable from script.
 */
package jp.selvonia.hotel2;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import jp.selvonia.hotel2.util.LogUtil;

public class JavaScriptInterface {

    private static final String TAG = JavaScriptInterface.class.getSimpleName();

    @JavascriptInterface
    public int getScreenWidth() {
        // System metrics need no app Context and give the default display's width in physical
        // pixels.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        LogUtil.d(TAG, "getScreenWidth() -> " + dm.widthPixels);
        return dm.widthPixels;
    }

    @JavascriptInterface
    public String getGameId() {
        LogUtil.d(TAG, "getGameId() -> " + UserInfo.getInstance().getUserName());
        return UserInfo.getInstance().getUserName();
    }

    @JavascriptInterface
    public String getGamePassword() {
        LogUtil.d(TAG, "getGamePassword()");
        return UserInfo.getInstance().getPassword();
    }
}
