package vi.gnu.trove;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Hash map whose keys are in _set and whose values are in _values at their key's index, both
 * AtomicReferenceArrays. Its views walk the slots themselves, through hash() and equals() of this
 * map, and give read-only entries.
 */
public class AtomicReferenceArrayTHashMap<K, V> extends AtomicReferenceArrayTObjectHash implements Map<K, V> {
	/**
	 * Assigned in setUp(), like _set.
	 */
	protected AtomicReferenceArray<V> _values;

	public AtomicReferenceArrayTHashMap() {
		super();
	}

	public AtomicReferenceArrayTHashMap(final int initialCapacity) {
		super(initialCapacity);
	}

	public AtomicReferenceArrayTHashMap(final int initialCapacity, final float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * The table is sized for the whole map, so copying it never rehashes.
	 */
	public AtomicReferenceArrayTHashMap(Map<? extends K, ? extends V> map) {
		this(map.size());
		putAll(map);
	}

	@Override
	protected int setUp(int initialCapacity) {
		int capacity = super.setUp(initialCapacity);
		_values = new AtomicReferenceArray<>(capacity);
		return capacity;
	}

	@Override
	protected void rehash(int newCapacity) {
		_values = rehash(newCapacity, _values);
	}

	@Override
	protected void removeAt(int index) {
		_values.set(index, null);
		super.removeAt(index);
	}

	@Override
	public void clear() {
		fill(_values, null);
		super.clear();
	}

	@Override
	public V get(Object key) {
		final int index = probe(_set, key);
		return index < 0 ? null : _values.get(index);
	}

	@Override
	public boolean containsKey(Object key) {
		return probe(_set, key) >= 0;
	}

	@Override
	public boolean containsValue(Object value) {
		return values().contains(value);
	}

	/**
	 * A new entry's value is written before its key, so a reader that finds the key finds its value.
	 */
	@Override
	public V put(K key, V value) {
		final int index = probe(_set, key);
		if (index >= 0) return _values.getAndSet(index, value);
		_values.set(-1 - index, value);
		insertAt(-1 - index, key);
		return null;
	}

	@Override
	public V remove(Object key) {
		final int index = probe(_set, key);
		if (index < 0) return null;
		final V previous = _values.get(index);
		removeAt(index);
		return previous;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Entry<? extends K, ? extends V> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<K> keySet() {
		return view((key, index) -> (K) key);
	}

	@Override
	public Collection<V> values() {
		return view((key, index) -> _values.get(index));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<Entry<K, V>> entrySet() {
		return view((key, index) -> new SimpleImmutableEntry<>((K) key, _values.get(index)));
	}
}
