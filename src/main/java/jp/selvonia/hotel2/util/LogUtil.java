package jp.selvonia.hotel2.util;

import android.util.Log;

/**
 * デバッグ用のログを出力するクラス
 * 
 */
public class LogUtil {

    private static LogUtil instance = new LogUtil();

    /**
     * Singletonインスタンスを返す.
     * @return インスタンス
     */
    public static LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        
        return instance;
    }
    
    /**
     * ロガー用の設定を行う.
     * @param debugMode デバッグモード
     */
    public void init(final Boolean debugMode) {
        setDebugMode(debugMode);
    }

    /**
     * Verboseのログ出力
     * @param tag
     * @param msg
     */
    public static void v(final String tag, final String msg) {
        if (getInstance().isDebugMode()) Log.v(tag, msg);
    }
    
    /**
     * Debugのログ出力
     * @param tag
     * @param msg
     */
    public static void d(final String tag, final String msg) {
        d(tag, msg, false);
    }
    /**
     * Debugのログ出力
     * @param tag
     * @param msg
     * @param needStackTrace スタックトレースの有無
     */
    public static void d(final String tag, final String msg, final boolean needStackTrace) {
        if (getInstance().isDebugMode()) {
            if (needStackTrace) {
                Log.d(tag, msg, new Throwable());
            }
            else {
                Log.d(tag, msg);
            }
        }
    }
    
    /**
     * Infoのログ出力
     * @param tag
     * @param msg
     */
    public static void i(final String tag, final String msg) {
        if (getInstance().isDebugMode()) Log.i(tag, msg);
    }

    /**
     * Warningのログ出力
     * @param tag
     * @param msg
     */
    public static void w(final String tag, final String msg) {
        if (getInstance().isDebugMode()) Log.w(tag, msg);
    }

    /**
     * Errorのログ出力
     * @param tag
     * @param msg
     */
    public static void e(final String tag, final String msg) {
        if (getInstance().isDebugMode()) Log.e(tag, msg);
    }

    /**
     * デバッグモードか
     * @return デバッグモード
     */
    public boolean isDebugMode(){
        return this.debugMode;
    }

    /** デバッグモード */
    private boolean debugMode = false;

    private void setDebugMode(boolean needDebugLog) {
        debugMode = needDebugLog;
    }

}
