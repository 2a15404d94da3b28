package fensator.commons.collection;

import java.util.HashSet;
import java.util.Set;

/**
 * {@code Set}の読み取り専用のラッパーです。<br/>
 * このラッパーは内部に持つ{@code HashSet}を隠蔽し、
 * 外部に読み取り専用の機能のみ公開します。<br/>
 * <br/>
 * 要素数が多い場合でも高速に要素が取得できます。
 */
public class ImmutableHashSet<E> extends AbstractImmutableSet<E> {

	/**
	 * {@code Set}の内容をすべて持つ読み取り専用の{@code Set}を生成します。<br/>
	 * <br/>
	 * 既存の{@code Set}は生成後に変更しても問題ありません。
	 * @param set 元となる{@code Set}
	 */
	public ImmutableHashSet(Set<E> set) {
		// Copies into a new HashSet, so later changes to the given set are not seen.
		super(new HashSet<E>(set));
	}

}
