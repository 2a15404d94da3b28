package jp.selvonia.hotel2;

import android.webkit.WebChromeClient;

/**
 * ゲーム画面のWebChromeClient
 */
public class MainWebChromeClient extends WebChromeClient {
}
