/*
 * Keeps two opening-movie flags, always-play and already-played, in one shared instance. Each
 * setter changes its field and then writes both flags to the app's SharedPreferences. getFromPref
 * must run to load the stored values, and until it does both flags read false. putDataAll and
 * setDataAll copy the same flags through a TransferDataBuilder under the same keys.
 */
package jp.selvonia.hotel2.movie;

import android.content.Context;
import android.content.SharedPreferences;

import jp.selvonia.hotel2.AbstractPreference;
import jp.selvonia.hotel2.transfer.TransferDataBuilder;
import jp.selvonia.hotel2.util.LogUtil;

/**
 * 動画を管理する情報
 *
 */
public final class MovieInfo implements AbstractPreference {
	private static final String TAG = MovieInfo.class.getSimpleName();

	/**
	 * The same key names are used in the preference file and in the transfer data.
	 */
	private static final String KEY_OPENING_MOVIE_PLAY_ALWAYS = "opening_movie_play_always";

	private static final String KEY_OPENING_MOVIE_PLAYED = "opening_movie_played";

	/**
	 * Created at class load, and getInstance always returns it, so every caller sees the same
	 * flags.
	 */
	private static final MovieInfo instance = new MovieInfo();

	/** オープニングムービーを常に再生する */
	private boolean mOpeningMoviePlayAlways = false;

	/** オープニングムービーを再生済みかどうか */
	private boolean mOpeningMoviePlayed = false;

	/** コンストラクタ */
	private MovieInfo() {
	}

	public static MovieInfo getInstance() {
		return instance;
	}

	/** オープニングムービーを常に再生するかどうかを取得します */
	public boolean getOpeningMoviePlayAlways() {
		LogUtil.d(TAG, "getOpeningMoviePlayAlways() -> mOpeningMoviePlayAlways=" + mOpeningMoviePlayAlways);
		return mOpeningMoviePlayAlways;
	}

	/** オープニングムービーを再生済みかどうかを取得します */
	public boolean getOpeningMoviePlayed() {
		LogUtil.d(TAG, "getOpeningMoviePlayed() -> mOpeningMoviePlayed=" + mOpeningMoviePlayed);
		return mOpeningMoviePlayed;
	}

	/** オープニングムービーを常に再生するかどうかを設定します */
	public void setOpeningMoviePlayAlways(Context context, boolean bMoviePlay) {
		LogUtil.d(TAG, "setOpeningMoviePlayAlways");
		mOpeningMoviePlayAlways = bMoviePlay;
		LogUtil.d(TAG, "mOpeningMoviePlayAlways=" + mOpeningMoviePlayAlways);
		setToPref(context);
	}

	/** オープニングムービーを再生済み状態を設定します */
	public void setOpeningMoviePlayed(Context context, boolean bMoviePlayed) {
		LogUtil.d(TAG, "setOpeningMoviePlayed");
		mOpeningMoviePlayed = bMoviePlayed;
		LogUtil.d(TAG, "mOpeningMoviePlayed=" + mOpeningMoviePlayed);
		setToPref(context);
	}

	// ========================================

	/** SharedPreferenceに保存 */
	private void setToPref(Context context) {
		// Both flags are written, not only the one just set, to a preference file named after the
		// application package, and commit writes synchronously before returning.
		LogUtil.d(TAG, "setToPref");

		// アプリパッケージを指定する
		String packageName = context.getApplicationContext().getPackageName();

		// アプリパッケージ名で取得
		SharedPreferences.Editor editor = context.getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();

		// 永続化したい値 (キー:プロパティの参照名) をセットする
		editor.putBoolean(KEY_OPENING_MOVIE_PLAY_ALWAYS, mOpeningMoviePlayAlways);
		editor.putBoolean(KEY_OPENING_MOVIE_PLAYED, mOpeningMoviePlayed);

		// 永続化する
		editor.commit();
	}

	/** SharedPreferenceから読み出し */
	public void getFromPref(Context context) {
		// Missing keys, as before anything has been saved, fall back to false, which matches the
		// field defaults.
		LogUtil.d(TAG, "getFromPref");

		// アプリパッケージを指定する
		String packageName = context.getApplicationContext().getPackageName();

		// アプリパッケージ名で取得
		SharedPreferences pref = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);

		// 永続化した値を取得する
		mOpeningMoviePlayAlways = pref.getBoolean(KEY_OPENING_MOVIE_PLAY_ALWAYS, false);
		mOpeningMoviePlayed = pref.getBoolean(KEY_OPENING_MOVIE_PLAYED, false);

		LogUtil.d(TAG, "mOpeningMoviePlayAlways=" + mOpeningMoviePlayAlways);
		LogUtil.d(TAG, "mOpeningMoviePlayed=" + mOpeningMoviePlayed);
	}

	// ========================================

	@Override
	public void putDataAll(TransferDataBuilder builder) {
		// Each flag is stored as text, e.g. true becomes "true", and setDataAll reads it back with
		// Boolean.parseBoolean.
		builder.append(KEY_OPENING_MOVIE_PLAY_ALWAYS, Boolean.toString(mOpeningMoviePlayAlways));
		builder.append(KEY_OPENING_MOVIE_PLAYED, Boolean.toString(mOpeningMoviePlayed));
	}

	/**
	 * Both keys must be present or nothing changes. Any text other than a case-insensitive "true"
	 * parses to false, and each setter commits on its own.
	 */
	@Override
	public void setDataAll(Context context, TransferDataBuilder builder) {
		String strOpeningMoviePlayAlways = builder.getData(KEY_OPENING_MOVIE_PLAY_ALWAYS);
		String strOpeningMoviePlayed = builder.getData(KEY_OPENING_MOVIE_PLAYED);

		if ((strOpeningMoviePlayAlways != null) && (strOpeningMoviePlayed != null)) {
			setOpeningMoviePlayAlways(context, Boolean.parseBoolean(strOpeningMoviePlayAlways));
			setOpeningMoviePlayed(context, Boolean.parseBoolean(strOpeningMoviePlayed));
		}
	}
}
