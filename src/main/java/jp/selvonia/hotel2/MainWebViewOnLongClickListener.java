/*
 * Reacts to a long press on a WebView by downloading the image under the touch point through
 * DownloadImageAsyncTask; other hit types are only logged.
 */
package jp.selvonia.hotel2;

import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.webkit.WebView;

import jp.selvonia.hotel2.net.DownloadImageAsyncTask;
import jp.selvonia.hotel2.util.LogUtil;

public final class MainWebViewOnLongClickListener implements View.OnLongClickListener {
    private final Context context;

    public MainWebViewOnLongClickListener(Context c) {
        context = c;
    }

    @Override
    public boolean onLongClick(View v) {
        final WebView webView = (WebView) v;
        final WebView.HitTestResult result = webView.getHitTestResult();
        int type = result.getType();
        final String url = result.getExtra();

        if (type == WebView.HitTestResult.IMAGE_TYPE) {
            final String ua = webView.getSettings().getUserAgentString();
            if (url != null) {
                // The file name is Config.APP_NAME, an underscore and the local time as year,
                // month, day, hour, minute and second digits.
                final Time now = new Time();
                now.setToNow();
                new DownloadImageAsyncTask(context, ua, now.format(Config.APP_NAME + "_%Y%m%d%H%M%S")).execute(url);
            }
        } else {
            LogUtil.w("WebView", "onLongClick : type=" + type);

            if (url != null) {
                LogUtil.w("WebView", "onLongClick : extra=" + url);
            }
        }

        // Returning false leaves the long press unconsumed, so the WebView's own long-press
        // handling still runs.
        return false;
    }
}
