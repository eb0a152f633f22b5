/*
 * Keeps a hash set whose iterator walks the live backing table in place instead of copying it, so
 * iteration can run while other threads change the set. Every other Set operation goes straight to
 * an InternalTableAccessProvidingTHashSet, which keeps its slots in an AtomicReferenceArray. A
 * rehash of that set and the start of each iteration lock the same monitor, _rehashSync, so
 * iterator() cannot pick up the table while a rehash runs. After that, an iterator holds no lock
 * and reads each slot as it stands when the scan reaches it.
 */
package vi.collections.concurrent;

import gnu.trove.impl.hash.TObjectHash;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import vi.gnu.trove.AtomicReferenceArrayTHashSet;

public class DirtyIteratingHashSet<T_Element> implements Set<T_Element>{
	/**
	 * Used only as the monitor shared by rehash() and iterator(). Its contents are never read.
	 */
	private Object _rehashSync = new HashSet<>();
	private final InternalTableAccessProvidingTHashSet<T_Element> _internalSet;
	private final Class<T_Element> _elementClass;

	protected class InternalTableAccessProvidingTHashSet<E> extends AtomicReferenceArrayTHashSet<E> {
		public InternalTableAccessProvidingTHashSet() {
			super();
		}

		public InternalTableAccessProvidingTHashSet(final int initialCapacity) {
			super(initialCapacity);
		}

		public InternalTableAccessProvidingTHashSet(final int initialCapacity, final float loadFactor) {
			super(initialCapacity, loadFactor);
		}

		@Override
		protected void rehash(int newCapacity) {
			synchronized (_rehashSync) {
				super.rehash(newCapacity);
			}
		}

		/**
		 * Returns the live slot array, not a copy, which is what lets ConcurrentHashIterator scan
		 * it in place.
		 */
		AtomicReferenceArray<Object> getInternalSet() {
			return _set;
		}
	}

	protected class ConcurrentHashIterator implements Iterator<T_Element> {
		public AtomicReferenceArray<Object> _set;
		protected int _index;
		private T_Element _objectAtIndex;
		/**
		 * Set by nextIndex(), so that next() returns the element hasNext() already found instead
		 * of moving past it.
		 */
		private boolean _movedNext=false;

		protected ConcurrentHashIterator(AtomicReferenceArray<Object> set) {
			_set = set;
			_index = _set.length();
		}

		@SuppressWarnings("unchecked")
		public T_Element next() {
			if(!_movedNext) nextIndex();
			try{
				if (_objectAtIndex == null) throw new NoSuchElementException();
				return _objectAtIndex;
			}
			finally{
				// Cleared even when the exception is thrown, so every next() consumes its element
				// and the following call scans again.
				_movedNext=false;
			}
		}

		public boolean hasNext() {
			if(!_movedNext) nextIndex();
			if (_objectAtIndex != null) {
				return true;
			}
			return false;
		}

		public void remove() {
			throw new UnsupportedOperationException("Remove is not supported");
		}

		protected final void nextIndex() {
			_movedNext = true;
			int i = _index;
			Object element;
			do {
				// Example: for slots [a, FREE, REMOVED, b], _index starts at 4. The first scan
				// stops at 3 (b), and the next one skips 2 and 1 and stops at 0 (a). The one after
				// that finds i at 0, returns null and sets _index to -1, so every later call stays
				// exhausted.
				if (i-- <= 0) {
					_objectAtIndex = null;
					_index = -1;
					return;
				}
				element = _set.get(i);
			} while (element == TObjectHash.FREE || element == TObjectHash.REMOVED);
			_objectAtIndex=_elementClass.cast(element);
			_index = i;
		}
	}

	public DirtyIteratingHashSet(Class<T_Element> elementClass) {
		_elementClass = elementClass;
		_internalSet = new InternalTableAccessProvidingTHashSet<>();
	}

	public DirtyIteratingHashSet(final int initialCapacity, Class<T_Element> elementClass) {
		_elementClass = elementClass;
		_internalSet = new InternalTableAccessProvidingTHashSet<>(initialCapacity);
	}

	public DirtyIteratingHashSet(final int initialCapacity, final float loadFactor, Class<T_Element> elementClass) {
		_elementClass = elementClass;
		_internalSet = new InternalTableAccessProvidingTHashSet<>(initialCapacity, loadFactor);
	}

	public DirtyIteratingHashSet(Collection<? extends T_Element> collection, Class<T_Element> elementClass) {
		// Sizes the table for the collection first, then adds each element. Duplicates in the
		// collection are stored once.
		this(collection.size(), elementClass);
		addAll(collection);
	}

	public int size() {
		return _internalSet.size();
	}

	public boolean isEmpty() {
		return _internalSet.isEmpty();
	}

	public boolean contains(Object o) {
		return _internalSet.contains(o);
	}

	@Override
	public Iterator<T_Element> iterator() {
		synchronized(_rehashSync){
			return new ConcurrentHashIterator(_internalSet.getInternalSet());
		}
	}

	@Override
	public Object[] toArray() {
		return _internalSet.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return _internalSet.toArray(a);
	}

	@Override
	public boolean add(T_Element e) {
		return _internalSet.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return _internalSet.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return _internalSet.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends T_Element> c) {
		return _internalSet.addAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return _internalSet.retainAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return _internalSet.removeAll(c);
	}

	@Override
	public void clear() {
		_internalSet.clear();
	}

}
