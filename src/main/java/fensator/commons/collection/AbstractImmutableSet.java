/*
 * Presents a given set read-only: size and contains read it directly, and iteration goes through
 * an unmodifiable view, so remove, clear and other mutators that work through the iterator throw,
 * while add keeps the throwing default inherited from AbstractCollection.
 */
package fensator.commons.collection;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * 与えられた{@code Set}を読み取り専用で公開する{@code Set}です。<br/>
 * 変更操作はすべて{@code UnsupportedOperationException}を投げます。
 */
public abstract class AbstractImmutableSet<E> extends AbstractSet<E> {

	private final Set<E> set;

	/**
	 * @param set 元となる{@code Set}
	 */
	protected AbstractImmutableSet(Set<E> set) {
		this.set = set;
	}

	@Override
	public Iterator<E> iterator() {
		return Collections.unmodifiableSet(set).iterator();
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

}
