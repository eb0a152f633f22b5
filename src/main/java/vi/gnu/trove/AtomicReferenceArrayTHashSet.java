/*
 * Keeps elements as keys in the inherited AtomicReferenceArray table, with no value array. Each
 * Set operation probes _set and then calls insertAt() or removeAt(), and the bulk operations loop
 * over those single-element calls. Iteration and both toArray() methods go through the inherited
 * view(), so they walk whichever table _set held when the iterator was made.
 */
package vi.gnu.trove;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Hash set whose table is an AtomicReferenceArray. rehash() puts a new table into _set and leaves
 * the old one untouched, so an iterator may go on walking it.
 */
public class AtomicReferenceArrayTHashSet<E> extends AtomicReferenceArrayTObjectHash implements Set<E> {
	public AtomicReferenceArrayTHashSet() {
		super();
	}

	public AtomicReferenceArrayTHashSet(final int initialCapacity) {
		super(initialCapacity);
	}

	public AtomicReferenceArrayTHashSet(final int initialCapacity, final float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@Override
	protected void rehash(int newCapacity) {
		// Passing null makes the shared rehash copy keys only; it then returns null, which is
		// dropped.
		rehash(newCapacity, null);
	}

	@Override
	public boolean contains(Object o) {
		return probe(_set, o) >= 0;
	}

	@Override
	public boolean add(E e) {
		final int index = probe(_set, e);
		if (index >= 0) return false;
		// A negative probe result encodes the target slot as -1 minus it, so -4 means slot 3.
		insertAt(-1 - index, e);
		return true;
	}

	@Override
	public boolean remove(Object o) {
		final int index = probe(_set, o);
		if (index < 0) return false;
		removeAt(index);
		return true;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		for (Object o : c) {
			if (!contains(o)) return false;
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean changed = false;
		for (E e : c) {
			// The |= keeps calling add() for every element after the first change, where || would
			// stop.
			changed |= add(e);
		}
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean changed = false;
		// Walks a copy, because a remove may compact the table.
		for (Object o : toArray()) {
			if (!c.contains(o)) changed |= remove(o);
		}
		return changed;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean changed = false;
		for (Object o : c) {
			changed |= remove(o);
		}
		return changed;
	}

	@Override
	public Object[] toArray() {
		return elements().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return elements().toArray(a);
	}

	@Override
	public Iterator<E> iterator() {
		return elements().iterator();
	}

	@SuppressWarnings("unchecked")
	private Set<E> elements() {
		// The slot index is ignored, because each element is its own key, cast unchecked to E.
		return view((element, index) -> (E) element);
	}
}
