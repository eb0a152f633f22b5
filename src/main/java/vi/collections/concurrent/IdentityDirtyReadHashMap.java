/*
 * Provides the dirty-read map with identity semantics: keys hash by System.identityHashCode and
 * match only when they are the same object. This works because InternalRehashingMap's hash() and
 * equals() check useIdentityHashCode().
 */
package vi.collections.concurrent;

import java.util.Map;

public class IdentityDirtyReadHashMap<T_Key, T_Value> extends DirtyReadHashMap<T_Key, T_Value> {
	public IdentityDirtyReadHashMap(Class<T_Key> keyClass, Class<T_Value> valueClass) {
		super(keyClass,valueClass);
	}

	public IdentityDirtyReadHashMap(int initialCapacity, Class<T_Key> keyClass,Class<T_Value> valueClass) {
		super(initialCapacity,keyClass,valueClass);
	}

	public IdentityDirtyReadHashMap(int initialCapacity, float loadFactor, Class<T_Key> keyClass,Class<T_Value> valueClass) {
		super(initialCapacity,loadFactor,keyClass,valueClass);
	}

	public IdentityDirtyReadHashMap(Map<? extends T_Key, ? extends T_Value> map, Class<T_Key> keyClass,Class<T_Value> valueClass) {
		super(map,keyClass,valueClass);
	}

	/**
	 * Returns a constant, so the map filled inside each constructor hashes the same way as every
	 * later lookup.
	 */
	@Override
	protected boolean useIdentityHashCode() {
		return true;
	}
}
