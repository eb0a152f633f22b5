/*
 * Keeps a Map whose lookups take no lock. Writers count themselves in _modCount, and get() retries
 * around any write it overlaps. The entries live in an InternalRehashingMap held in an
 * AtomicReference. When that map grows, it builds a new map, copies every entry into it and swaps
 * the reference, leaving the old map's arrays untouched for anyone still reading them. Each
 * operation calls _internalMap.get() itself, so it acts on whichever map is current at that
 * moment. Iterators and the key, value and entry views read that map's key and value arrays slot
 * by slot and hand out read-only DirtyEntry objects, and none of them can remove.
 */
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

public class DirtyReadHashMap<T_Key,T_Value> implements Map<T_Key,T_Value>{
	/**
	 * Each operation loads this once per attempt and works on that map to the end, even if a
	 * rehash swaps in a new one meanwhile.
	 */
	private AtomicReference<InternalRehashingMap> _internalMap = new AtomicReference<>();
	/**
	 * put, remove and clear increment this before and after writing, so it is odd while a write
	 * runs, and get() retries until it sees the same even count before and after its read.
	 */
	private transient volatile int _modCount=0;
	private final Class<T_Value> _valueClass;
	private final Class<T_Key> _keyClass;

	protected abstract class DirtyReadMapIterator implements Iterator<Entry<T_Key, T_Value>> {
		public AtomicReferenceArray<Object> _keys;
		protected int _index;
		private AtomicReferenceArray<T_Value> _values;
		/**
		 * The key that nextIndex() last found, kept so that the slot is not read again after a
		 * remove may have marked it REMOVED.
		 */
		private Object _key;
		/**
		 * True when hasNext() has already moved to a slot, so that next() gives that slot instead of
		 * scanning again, where a remove in between could leave nothing to give.
		 */
		private boolean _movedNext=false;

		protected DirtyReadMapIterator(AtomicReferenceArray<Object> set,AtomicReferenceArray<T_Value> values) {
			_keys = set;
			_index = _keys.length();
			_values=values;
		}

		@SuppressWarnings("unchecked")
		public Entry<T_Key, T_Value> next() {
			if(!_movedNext) moveToNextIndex();
			_movedNext=false;
			return objectAtIndex(_index);
		}

		@Override
		public boolean hasNext() {
			// At the end, nextIndex() returns a negative index, so _movedNext stays false and
			// every later call rescans from there and again finds nothing.
			if(!_movedNext) _movedNext=(_index=nextIndex())>=0;
			return _movedNext;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove is not supported");
		}

		protected final void moveToNextIndex() {
			if((_index=nextIndex())<0){
				throw new NoSuchElementException();
			}
		}
		
		protected final int nextIndex(){
			int i = _index;
			do{
				// Example: with 3 slots and only slot 1 in use, _index starts at 3. The scan reads
				// slot 2 (FREE) and stops at 1. The next call reads slot 0 (FREE), then returns
				// -1.
				if (i-- <= 0) {
					return i;
				}
				_key=_keys.get(i);
			} while (_key == TObjectHash.FREE || _key == TObjectHash.REMOVED);
			return i;
		}
		
		/**
		 * Key and value are two separate array reads, not one atomic pair: the key is the one
		 * nextIndex() read, the value is read now.
		 */
		protected DirtyEntry objectAtIndex(int index) {
			return new DirtyEntry(_keyClass.cast(_key), _valueClass.cast(_values.get(index)));
		}
	}

	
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
			// Builds a replacement instead of resizing in place, so this map's arrays stay as they
			// were for readers and iterators that still hold it. The new map keeps the same load
			// factor.
			InternalRehashingMap newMap = new InternalRehashingMap(newCapacity, _loadFactor);
			newMap.putAll(this);
			// Published only after the copy is complete, so a reader that loads the new reference
			// sees every copied entry.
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
			// useIdentityHashCode() is called on the enclosing map for every hash and comparison,
			// so a subclass that overrides it switches the whole table to reference identity.
			if(useIdentityHashCode())
				return notnull == null ? 0 : System.identityHashCode(notnull);
			else
				return super.hash(notnull);
		}

		@Override
		protected boolean equals(Object notnull,Object two) {
			if(useIdentityHashCode())
				return notnull == two;
			else
				return super.equals(notnull, two);
		}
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
		// Retries while a write ran during the lookup: an odd count means a write had begun, and a
		// changed count that one began or ended before the lookup ended.
		do{
			// Example: the loop reads 4, then a put moves the count to 5 and then 6 during the
			// lookup. The recheck sees 6 and loops. If the first read is 5, it loops at once.
			modCount=_modCount;
			result=_internalMap.get().get(key);
		}while((modCount&1)!=0 || modCount!=_modCount);
		return result;
	}

	@Override
	public T_Value put(T_Key key, T_Value value) {
		// The count stays odd from here until the finally runs, so a concurrent get() throws away
		// what it read and retries.
		_modCount++;
		try{
			return _internalMap.get().put(key, value);
		}finally{
			_modCount++;
		}
	}

	@Override
	public T_Value remove(Object key) {
		_modCount++;
		try{
			return _internalMap.get().remove(key);
		}finally{
			_modCount++;
		}
	}

	@Override
	public void putAll(Map<? extends T_Key, ? extends T_Value> m) {
		// Grows the current map once up front. Each put() then reloads _internalMap, so it writes
		// to any map that ensureCapacity swapped in, and each entry adds two to _modCount.
		_internalMap.get().ensureCapacity(m.size());
		for(Entry<? extends T_Key, ? extends T_Value> entry : m.entrySet()){
			put(entry.getKey(),entry.getValue());
		}
	}

	@Override
	public void clear() {
		_modCount++;
		try{
			_internalMap.get().clear();
		}finally{
			_modCount++;
		}
	}

	@Override
	public Set<T_Key> keySet() {
		// Builds a new view on each call, but the views hold no state. Their iterators and size()
		// read whichever internal map is current at that moment.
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
	 * Holds a copy of one key and one value taken during iteration. Later writes to the map do not
	 * change it, and setValue always throws.
	 */
	protected class DirtyEntry implements Entry<T_Key,T_Value>{
		private T_Value _value;
		private T_Key _key;

		public DirtyEntry(T_Key key,T_Value value) {
			_key=key;
			_value = value;
		}

		@Override
		public T_Key getKey() {
			return _key;
		}

		@Override
		public T_Value getValue() {
			return _value;
		}

		@Override
		public T_Value setValue(T_Value value) {
			throw new UnsupportedOperationException();
		}
	}
	

	protected final class EntrySetIterator extends DirtyReadMapIterator{
		public EntrySetIterator(InternalRehashingMap internalMap) {
			// Captures the arrays of the map that is current now. After a rehash swaps the map,
			// this iterator keeps reading the old arrays and sees none of the later writes.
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
			// Forwards to DirtyReadMapIterator.remove(), which throws, so the key and value
			// iterators cannot remove either.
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
		@Override
		public boolean contains(Object o) {
			// Goes through containsKey() instead of AbstractSet's default, which would iterate
			// over every entry.
			return containsKey(o);
		}
		
		@Override
		public boolean containsAll(Collection<?> c) {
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
