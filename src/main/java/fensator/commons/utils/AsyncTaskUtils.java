package fensator.commons.utils;

import android.os.AsyncTask;

/**
 * {@code AsyncTask}のためのユーティリティです。
 */
public final class AsyncTaskUtils {

	private AsyncTaskUtils() {
	}

	/**
	 * 指定されたタスクが実行中かを調べます。
	 * @param theTask タスク
	 * @return {@code theTask}が{@code null}でない、かつ{@code theTask}が
	 *         {@link AsyncTask.Status#RUNNING}ならば{@code true}
	 */
	public static boolean isRunning(AsyncTask<?, ?, ?> theTask) {
		return theTask != null && theTask.getStatus().equals(AsyncTask.Status.RUNNING);
	}

	/**
	 * 指定されたタスクを中断します。
	 * @param theTask タスク
	 * @return 実際に中断したときは{@code true}
	 * @see #isRunning(AsyncTask)
	 * @see AsyncTask#cancel(boolean)
	 */
	public static boolean abort(AsyncTask<?, ?, ?> theTask) {
		boolean aborted;
		// A task that is still PENDING or already FINISHED is left alone and reported as not
		// aborted.
		if (!isRunning(theTask)) {
			aborted = false;
		} else {
			// Passing true lets the running worker thread be interrupted.
			theTask.cancel(true);
			aborted = true;
		}
		return aborted;
	}

}
