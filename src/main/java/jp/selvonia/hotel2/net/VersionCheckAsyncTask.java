/*
 * Runs ServerApiUtil.versionCheck on the AsyncTask background thread and acts on the returned
 * string on the main thread, where the activity's views can be touched.
 */
package jp.selvonia.hotel2.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.WebView;

import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;

import network.omo.hotel2.R;

public final class VersionCheckAsyncTask extends AsyncTask<Void, Void, String> {
    private final Activity activity;

    public VersionCheckAsyncTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        // "true" prompts a version up, SERVICE_UNAVAILABLE shows maintenance
        return ServerApiUtil.versionCheck(activity);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Comparing from the constant side lets a null result fall through, and any value other
        // than the two handled ones does nothing.
        if (ServerApiUtil.SERVICE_UNAVAILABLE.equals(result)) {
            LogUtil.d("VersionCheck", "メンテナンス中");
            ServerApiUtil.showMaintenance(activity, (WebView) activity.findViewById(R.id.webView1));
        } else if ("true".equals(result)) {
            ServerApiUtil.promptVersionUp(activity);
        }
    }
}
