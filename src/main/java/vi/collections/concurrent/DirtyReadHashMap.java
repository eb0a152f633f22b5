package vi.collections.concurrent;

import gnu.trove.impl.hash.TObjectHash;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import vi.gnu.trove.AtomicReferenceArrayTHashMap;

/**
 * Map with lock-free reads. A rehash builds a new internal map and swaps it into _internalMap
 * instead of resizing in place.
 */
public class DirtyReadHashMap<T_Key,T_Value> implements Map<T_Key,T_Value>{
	/**
	 * Always read through get(), because a rehash replaces the map this holds.
	 */
	private AtomicReference<InternalRehashingMap> _internalMap = new AtomicReference<>();
	/**
	 * put, remove and clear increment this before writing, and get() retries until it sees the
	 * same count before and after its read.
	 */
	private transient int _modCount=0;
	private final Class<T_Value> _valueClass;
	private final Class<T_Key> _keyClass;

	/**
	 * Walks the captured key table from the last slot down and skips FREE and REMOVED. It reads
	 * values from the parallel array at the same index.
	 */
	protected abstract class DirtyReadMapIterator implements Iterator<Entry<T_Key, T_Value>> {
		public AtomicReferenceArray<Object> _keys;
		protected int _index;
		private AtomicReferenceArray<T_Value> _values;

		protected DirtyReadMapIterator(AtomicReferenceArray<Object> set,AtomicReferenceArray<T_Value> values) {
			_keys = set;
			_index = _keys.length();
			_values=values;
		}

		@SuppressWarnings("unchecked")
		public Entry<T_Key, T_Value> next() {
			moveToNextIndex();
			return objectAtIndex(_index);
		}

		@Override
		public boolean hasNext() {
			// Only looks ahead and leaves _index unchanged. Only next() advances.
			final int cursor = nextIndex();
			if (cursor >= 0) {
				return true;
			}
			return false;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove is not supported");
		}

		protected final void moveToNextIndex() {
			// _index is assigned before the check, so once it is exhausted it stays negative and
			// every later call throws.
			if((_index=nextIndex())<0){
				throw new NoSuchElementException();
			}
		}
		
		/**
		 * Returns the next occupied slot below _index, or a negative number when there is none.
		 * For example, _index 0 returns -1.
		 */
		protected final int nextIndex(){
			int i = _index;
			Object key;
			do{
				if (i-- <= 0) {
					return i;
				}
				key=_keys.get(i);
			} while (key == TObjectHash.FREE || key == TObjectHash.REMOVED);
			return i;
		}
		
		/**
		 * Key and value are two separate array reads, not one atomic pair.
		 */
		protected DirtyEntry objectAtIndex(int index) {
			Object value= _values.get(index);
			return new DirtyEntry(_keyClass.cast(_keys.get(index)), _valueClass.cast(value));
		}
	}

	
	/**
	 * rehash() leaves this map's arrays untouched. It copies every entry into a new map of
	 * newCapacity and publishes that map, so iterators holding the old arrays keep a consistent
	 * table.
	 */
	protected class InternalRehashingMap extends AtomicReferenceArrayTHashMap<T_Key, T_Value> {
		public InternalRehashingMap() {
			super();
		}

		public InternalRehashingMap(final int initialCapacity) {
			super(initialCapacity);
		}

		public InternalRehashingMap(final int initialCapacity, final float loadFactor) {
			super(initialCapacity, loadFactor);
		}

		public InternalRehashingMap(Map<? extends T_Key, ? extends T_Value> map) {
			super(map);
		}

		@Override
		protected void rehash(int newCapacity) {
			InternalRehashingMap newMap = new InternalRehashingMap(newCapacity);
			newMap.putAll(this);
			_internalMap.set(newMap);
		}
		AtomicReferenceArray<T_Value> getInternalValues(){
			return _values;
		}
		AtomicReferenceArray<Object> getInternalSet(){
			return _set;
		}

		@Override
		protected int hash(Object notnull) {
			// With identity hashing, null hashes to 0.
			if(useIdentityHashCode())
				return notnull == null ? 0 : System.identityHashCode(notnull);
			else
				return super.hash(notnull);
		};

		@Override
		protected boolean equals(Object notnull,Object two) {
			if(useIdentityHashCode())
				return notnull == two ? true : false;
			else
				return super.equals(notnull, two);
		};
	}

	public DirtyReadHashMap(Class<T_Key> keyClass, Class<T_Value> valueClass) {
		_internalMap.set(new InternalRehashingMap());
		_keyClass=keyClass;
		_valueClass = valueClass;
	}

	public DirtyReadHashMap(int initialCapacity, Class<T_Key> keyClass,Class<T_Value> valueClass) {
		_internalMap.set(new InternalRehashingMap(initialCapacity));
		_keyClass=keyClass;
		_valueClass = valueClass;
	}

	public DirtyReadHashMap(int initialCapacity, float loadFactor, Class<T_Key> keyClass,Class<T_Value> valueClass) {
		_internalMap.set(new InternalRehashingMap(initialCapacity,loadFactor));
		_keyClass=keyClass;
		_valueClass = valueClass;
	}

	public DirtyReadHashMap(Map<? extends T_Key, ? extends T_Value> map, Class<T_Key> keyClass,Class<T_Value> valueClass) {
		_internalMap.set(new InternalRehashingMap(map));
		_keyClass=keyClass;
		_valueClass = valueClass;
	}
	
	/**
	 * Subclasses return true to hash and compare keys by reference instead of by equals/hashCode.
	 */
	protected boolean useIdentityHashCode(){
		return false;
	}

	@Override
	public int size() {
		return _internalMap.get().size();
	}

	@Override
	public boolean isEmpty() {
		return _internalMap.get().isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return _internalMap.get().containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return _internalMap.get().containsValue(value);
	}

	@Override
	public T_Value get(Object key) {
		int modCount;
		T_Value result;
		// Retries while a write ran during the lookup. A write that starts after the count is read
		// but before the lookup ends forces another pass.
		do{
			modCount=_modCount;
			result=_internalMap.get().get(key);
		}while(modCount!=_modCount);
		return result;
	}

	@Override
	public T_Value put(T_Key key, T_Value value) {
		_modCount++;
		return _internalMap.get().put(key, value);
	}

	@Override
	public T_Value remove(Object key) {
		_modCount++;
		return _internalMap.get().remove(key);
	}

	@Override
	public void putAll(Map<? extends T_Key, ? extends T_Value> m) {
		// Each entry still goes through put(), so every insert increments _modCount and uses
		// whatever map is current after a rehash.
		_internalMap.get().ensureCapacity(m.size());
		for(Entry<? extends T_Key, ? extends T_Value> entry : m.entrySet()){
			put(entry.getKey(),entry.getValue());
		}
	}

	@Override
	public void clear() {
		_modCount++;
		_internalMap.get().clear();
	}

	@Override
	public Set<T_Key> keySet() {
		return new DirtyReadHashMapKeySet();
	}

	@Override
	public Collection<T_Value> values() {
		return new DirtyReadHashMapValueSet();
	}

	@Override
	public Set<java.util.Map.Entry<T_Key, T_Value>> entrySet() {
		return new DirtyReadHashMapEntrySet();
	}
	
	/**
	 * Holds the key and value that were read at iteration time. setValue throws, so the entry can
	 * never write back to the map.
	 */
	protected class DirtyEntry implements Entry<T_Key,T_Value>{
		private T_Value _tsValue;
		private T_Key _key;

		public DirtyEntry(T_Key key,T_Value tsValue) {
			_key=key;
			_tsValue = tsValue;
		}

		@Override
		public T_Key getKey() {
			return _key;
		}

		@Override
		public T_Value getValue() {
			return _tsValue;
		}

		@Override
		public T_Value setValue(T_Value value) {
			throw new UnsupportedOperationException();
		}
	}
	

	protected final class EntrySetIterator extends DirtyReadMapIterator{
		public EntrySetIterator(InternalRehashingMap internalMap) {
			super(internalMap.getInternalSet(),internalMap.getInternalValues());
		}		
	}
	
	protected abstract class WrappedEntrySetIterator<T_Element> implements Iterator<T_Element>{
		protected Iterator<Entry<T_Key, T_Value>> _wrappedIterator;

		public WrappedEntrySetIterator(final Iterator<Entry<T_Key, T_Value>> wrapped) {
			_wrappedIterator=wrapped;
		}

		@Override
		public boolean hasNext() {
			return _wrappedIterator.hasNext();
		}

		@Override
		public void remove() {
			// Delegates to the entry iterator, whose remove() always throws.
			_wrappedIterator.remove();
		}
		
	}
	
	protected final class KeySetIterator extends WrappedEntrySetIterator<T_Key>{
		public KeySetIterator(Iterator<java.util.Map.Entry<T_Key, T_Value>> wrapped) {
			super(wrapped);
		}

		@Override
		public T_Key next() {
			return _wrappedIterator.next().getKey();
		}
	}
	
	protected final class ValueSetIterator extends WrappedEntrySetIterator<T_Value>{
		public ValueSetIterator(Iterator<java.util.Map.Entry<T_Key, T_Value>> wrapped) {
			super(wrapped);
		}

		@Override
		public T_Value next() {
			return _wrappedIterator.next().getValue();
		}
	}
	
	protected abstract class AbstractDirtyReadHashMapEntrySet<T> extends AbstractSet<T>{
		
		@Override
		public int size() {
			return DirtyReadHashMap.this.size();
		}
	}

	protected class DirtyReadHashMapEntrySet extends AbstractDirtyReadHashMapEntrySet<Entry<T_Key,T_Value>>{
		
		@Override
		public Iterator<Entry<T_Key, T_Value>> iterator() {
			return new EntrySetIterator(_internalMap.get());
		}
	}
	
	protected class DirtyReadHashMapKeySet extends AbstractDirtyReadHashMapEntrySet<T_Key>{
		
		@Override
		public Iterator<T_Key> iterator() {
			return new KeySetIterator(entrySet().iterator());
		}
		/**
		 * Uses a key lookup instead of scanning the iterator.
		 */
		@Override
		public boolean contains(Object o) {
			return containsKey(o);
		}
		
		@Override
		public boolean containsAll(Collection<?> c) {
			// An empty collection returns true.
			for(Object o:c){
				if(!containsKey(o)) return false;
			}
			return true;
		}
	}
	
	protected class DirtyReadHashMapValueSet extends AbstractDirtyReadHashMapEntrySet<T_Value>{
		
		@Override
		public Iterator<T_Value> iterator() {
			return new ValueSetIterator(entrySet().iterator());
		}
	}
}
