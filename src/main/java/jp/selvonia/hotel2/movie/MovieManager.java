/*
 * Plays a video in the VideoView given at construction. play registers the listeners and sets the
 * URI, and playback starts only from the prepared callback once the view has loaded the video.
 * pause, resume and stop act on the same view directly, and each play call replaces the listeners
 * set by the previous one.
 */
package jp.selvonia.hotel2.movie;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.widget.VideoView;

/**
 * 動画を管理するクラス
 *
 */
public class MovieManager {
	private VideoView mVideoView = null;

	/** コンストラクタ */
	public MovieManager(VideoView videoView) {
		mVideoView = videoView;
	}

	/**
	 * 動画を再生する
	 * @param uri 動画のURI
	 * @param onCompletion 再生完了したときのリスナー
	 * @param onError 再生エラーになったときのリスナー
	 */
	public void play(Uri uri, OnCompletionListener onCompletion, OnErrorListener onError) {
		// 準備が出来たら VideoView を再生する無名内部クラス
		OnPreparedListener onPrepared = new OnPreparedListener() {
			// Starting here rather than right after setVideoURI waits until the media is ready to
			// play.
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mVideoView.start(); // 再生
			}
		};

		// ------------------------------------------
		// VideoViewにプレイヤーを設定（3つのリスナー）
		// ------------------------------------------
		// 準備完了したときのリスナー
		mVideoView.setOnPreparedListener(onPrepared);
		// 再生完了したときのリスナー
		mVideoView.setOnCompletionListener(onCompletion);
		// 再生エラーになったときのリスナー
		mVideoView.setOnErrorListener(onError);

		// ------------------------------------------
		// VideoViewでビデオデータを再生
		// ------------------------------------------
		// VideoView にセットする
		mVideoView.setVideoURI(uri);

		// この次に onPrepared() が実行される
	}

	/** 動画を一時停止する */
	public void pause() {
		mVideoView.pause();
	}

	/** 動画を再開する */
	public void resume() {
		mVideoView.start();
	}

	/** 動画を停止する */
	public void stop() {
		// stopPlayback releases the view's player, so playing again needs a new call to play with
		// a URI.
		mVideoView.stopPlayback();
	}
}
