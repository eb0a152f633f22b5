package vi.gnu.trove;

import static gnu.trove.impl.hash.TObjectHash.FREE;
import static gnu.trove.impl.hash.TObjectHash.REMOVED;

import gnu.trove.impl.hash.THash;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiFunction;

/**
 * Open-addressing table of object keys held in an AtomicReferenceArray, shared by
 * AtomicReferenceArrayTHashSet and AtomicReferenceArrayTHashMap. THash keeps the size, load factor
 * and capacity. Empty slots hold TObjectHash.FREE and removed ones TObjectHash.REMOVED, never null,
 * so a reader walking _set without a lock skips exactly those two.
 */
public abstract class AtomicReferenceArrayTObjectHash extends THash {
	/**
	 * Assigned in setUp(), which THash's constructor calls before field initializers would run.
	 */
	protected AtomicReferenceArray<Object> _set;

	public AtomicReferenceArrayTObjectHash() {
		super();
	}

	public AtomicReferenceArrayTObjectHash(final int initialCapacity) {
		super(initialCapacity);
	}

	public AtomicReferenceArrayTObjectHash(final int initialCapacity, final float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@Override
	public int capacity() {
		return _set.length();
	}

	@Override
	protected int setUp(int initialCapacity) {
		int capacity = super.setUp(initialCapacity);
		_set = newTable(capacity);
		return capacity;
	}

	protected int hash(Object key) {
		return Objects.hashCode(key);
	}

	protected boolean equals(Object key, Object other) {
		return Objects.equals(key, other);
	}

	/**
	 * Returns the slot of key in table or, when key is absent, -1 minus the slot it would take: the
	 * first REMOVED slot on its probe path, else the FREE slot that ends it. Capacities are prime,
	 * so the probe step visits every slot.
	 */
	protected int probe(AtomicReferenceArray<Object> table, Object key) {
		final int length = table.length();
		final int hash = hash(key) & 0x7fffffff;
		final int step = 1 + hash % (length - 2);
		int removed = -1;
		for (int index = hash % length, probes = 0; probes < length; probes++, index = (index + step) % length) {
			Object current = table.get(index);
			if (current == FREE) return -1 - (removed < 0 ? index : removed);
			if (current == REMOVED) {
				if (removed < 0) removed = index;
			} else if (current == key || equals(key, current)) {
				return index;
			}
		}
		// Only a table whose last insert took its last FREE slot has none, and a rehash replaces it.
		return removed < 0 ? Integer.MIN_VALUE : -1 - removed;
	}

	/**
	 * Writes key into a slot that probe() gave for it, then lets THash count it, which may rehash.
	 */
	protected void insertAt(int index, Object key) {
		final boolean usedFreeSlot = _set.get(index) == FREE;
		_set.set(index, key);
		postInsertHook(usedFreeSlot);
	}

	/**
	 * Marks the slot REMOVED before THash counts the removal, because that may compact, which
	 * rehashes.
	 */
	@Override
	protected void removeAt(int index) {
		_set.set(index, REMOVED);
		super.removeAt(index);
	}

	@Override
	public void clear() {
		fill(_set, FREE);
		super.clear();
	}

	/**
	 * Copies every key into a new table of newCapacity and, when values is not null, each value
	 * into a new array at its key's new slot; then puts the new table into _set. The old arrays are
	 * never written, so a reader still walking them sees them whole. Returns the new values.
	 */
	protected <V> AtomicReferenceArray<V> rehash(int newCapacity, AtomicReferenceArray<V> values) {
		final AtomicReferenceArray<Object> oldSet = _set;
		final AtomicReferenceArray<Object> newSet = newTable(newCapacity);
		final AtomicReferenceArray<V> newValues = values == null ? null : new AtomicReferenceArray<V>(newCapacity);
		for (int from = oldSet.length(); from-- > 0;) {
			final Object key = oldSet.get(from);
			if (key == FREE || key == REMOVED) continue;
			final int to = -1 - probe(newSet, key);
			newSet.set(to, key);
			if (values != null) newValues.set(to, values.get(from));
		}
		_set = newSet;
		return newValues;
	}

	/**
	 * A read-only view whose iterator walks the table it was made on from the last slot down and
	 * gives at(key, slot) for each key.
	 */
	protected <T> Set<T> view(final BiFunction<Object, Integer, T> at) {
		return new AbstractSet<T>() {
			@Override
			public int size() {
				return AtomicReferenceArrayTObjectHash.this.size();
			}

			@Override
			public Iterator<T> iterator() {
				final AtomicReferenceArray<Object> table = _set;
				return new Iterator<T>() {
					private Object _key;
					private int _next = advance(table.length());

					@Override
					public boolean hasNext() {
						return _next >= 0;
					}

					@Override
					public T next() {
						if (_next < 0) throw new NoSuchElementException();
						final T result = at.apply(_key, _next);
						_next = advance(_next);
						return result;
					}

					/**
					 * Returns the last slot below index that holds a key, or -1 when there is
					 * none. It keeps the key it found, because a remove may mark that slot
					 * REMOVED before next() gives it.
					 */
					private int advance(int index) {
						while (--index >= 0) {
							_key = table.get(index);
							if (_key != FREE && _key != REMOVED) return index;
						}
						return -1;
					}
				};
			}
		};
	}

	protected static <T> void fill(AtomicReferenceArray<T> array, T value) {
		for (int i = array.length(); i-- > 0;) {
			array.set(i, value);
		}
	}

	private static AtomicReferenceArray<Object> newTable(int capacity) {
		final AtomicReferenceArray<Object> table = new AtomicReferenceArray<>(capacity);
		fill(table, FREE);
		return table;
	}
}
