package fensator.commons.utils;

import android.view.View;
import android.widget.ViewAnimator;

/**
 * 画面表示に関するユーティリティです。
 */
public class ViewUtils {

	/**
	 * 対象のビューを隠します。<br/>
	 * <br/>
	 * {@code anyView}はビューを含む任意のビューです。
	 * @param anyView 任意のRootビュー
	 * @param viewId ビューID
	 */
	public static void hideView(View anyView, int viewId) {
		// anyView must not be null; only a missing viewId is tolerated.
		View view = anyView.findViewById(viewId);
		if (view != null) {
			// GONE also frees the view's layout space, unlike INVISIBLE.
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * {@code ViewAnimator}が表示するビューを指定されたリソースIDのビューに変更します。<br/>
	 * <br/>
	 * ビューが{@code null}、あるいはビューがアニメータに含まれていなかった場合は、何もしません。
	 * @param viewAnim {@code ViewAnimator}
	 * @param viewResourceId 表示するビューのリソースID
	 */
	public static void setAnimatorDisplayedChild(ViewAnimator viewAnim, int viewResourceId) {
		View view;
		if ((view = viewAnim.findViewById(viewResourceId)) != null) {
			// findViewById also matches deeper descendants; those are not direct children, give -1
			// here and are ignored.
			int viewIndexInParent = viewAnim.indexOfChild(view);
			if (viewIndexInParent >= 0) {
				viewAnim.setDisplayedChild(viewIndexInParent);
			}
		}
	}

}
