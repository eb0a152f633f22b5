/*
 * Drives DirtyReadHashMap through its Map methods, through growth and emptying under many puts and
 * removes, and through its read-only key, value and entry views. It also reads while another
 * thread writes, and checks that IdentityDirtyReadHashMap tells keys apart by reference rather
 * than by equals().
 */
package vi.collections.concurrent;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.Test;

public class DirtyReadHashMapTest {
	@Test
	public void mapPutsGetsAndRemoves() {
		DirtyReadHashMap<String, Integer> map = new DirtyReadHashMap<>(String.class, Integer.class);
		assertNull(map.put("a", 1));
		// Putting to a present key returns the value it replaced, here 1.
		assertEquals(Integer.valueOf(1), map.put("a", 2));
		assertEquals(Integer.valueOf(2), map.get("a"));
		assertNull(map.get("b"));
		assertTrue(map.containsKey("a"));
		assertFalse(map.containsKey("b"));
		assertTrue(map.containsValue(2));
		// The value 1 was replaced, so no entry still holds it.
		assertFalse(map.containsValue(1));
		Map<String, Integer> more = new HashMap<>();
		more.put("b", 3);
		more.put("c", 4);
		map.putAll(more);
		assertEquals(Integer.valueOf(2), map.remove("a"));
		assertNull(map.remove("a"));
		assertEquals(more, new HashMap<>(map));
		// The copy constructor must give a map with the same entries as its source.
		assertEquals(more, new HashMap<>(new DirtyReadHashMap<>(map, String.class, Integer.class)));
		map.clear();
		assertTrue(map.isEmpty());
		assertNull(map.get("b"));
	}

	@Test
	public void mapGrowsAndShrinksKeepingEveryEntry() {
		Map<Integer, Integer> ten = new HashMap<>();
		for (int i = 0; i < 10; i++) ten.put(i, -i);
		DirtyReadHashMap<Integer, Integer> compacted = new DirtyReadHashMap<>(ten, Integer.class, Integer.class);
		// Each removal returns the stored negation, and after all ten the entry iterator must have
		// nothing to give.
		for (int i = 0; i < 10; i++) assertEquals(Integer.valueOf(-i), compacted.remove(i));
		assertTrue(compacted.isEmpty());
		assertFalse(compacted.entrySet().iterator().hasNext());
		Map<String, Integer> one = Collections.singletonMap("k0", 0);
		// The last map is a copy of a one-entry source, whose k0 is overwritten by the first put.
		for (DirtyReadHashMap<String, Integer> map : Arrays.asList(new DirtyReadHashMap<>(String.class, Integer.class),
				new DirtyReadHashMap<>(1, String.class, Integer.class),
				new DirtyReadHashMap<>(1, 0.75f, String.class, Integer.class),
				new DirtyReadHashMap<>(one, String.class, Integer.class))) {
			for (int i = 0; i < 20000; i++) map.put("k" + i, i);
			for (int i = 0; i < 20000; i += 2) assertEquals(Integer.valueOf(i), map.remove("k" + i));
			// The odd keys are still present, so each put returns the value it replaces, and 20000
			// minus 10000 removed leaves 10000.
			for (int i = 1; i < 20000; i += 2) assertEquals(Integer.valueOf(i), map.put("k" + i, i));
			assertEquals(10000, map.size());
			for (int i = 0; i < 20000; i++) assertEquals(i % 2 == 0 ? null : Integer.valueOf(i), map.get("k" + i));
		}
	}

	@Test
	public void viewsGiveEachEntryOnce() {
		DirtyReadHashMap<Integer, String> map = new DirtyReadHashMap<>(Integer.class, String.class);
		for (int i = 0; i < 100; i++) map.put(i, "v" + i);
		map.remove(50);
		Map<Integer, String> entries = new HashMap<>();
		// assertNull on each put proves that the entry view gives no key twice; removing 50 leaves
		// 99 entries.
		for (Entry<Integer, String> entry : map.entrySet()) assertNull(entries.put(entry.getKey(), entry.getValue()));
		assertEquals(99, entries.size());
		assertEquals("v7", entries.get(7));
		assertEquals(entries.keySet(), new HashSet<>(map.keySet()));
		assertEquals(new HashSet<>(entries.values()), new HashSet<>(map.values()));
		assertEquals(99, map.values().toArray().length);
		assertTrue(map.keySet().contains(7));
		assertFalse(map.keySet().contains(50));
		assertTrue(map.keySet().containsAll(Arrays.asList(1, 2)));
		assertFalse(map.keySet().containsAll(Arrays.asList(1, 50)));
		Iterator<Entry<Integer, String>> iterator = map.entrySet().iterator();
		try {
			// setValue must throw because entries are read-only.
			iterator.next().setValue("x");
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		try {
			iterator.remove();
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		// This iterator is made before 9900 more puts. It must still finish without repeats and
		// cover every earlier key, yet give fewer keys than the map then holds.
		Iterator<Integer> before = map.keySet().iterator();
		for (int i = 100; i < 10000; i++) map.put(i, "v" + i);
		Set<Integer> walked = new HashSet<>();
		while (before.hasNext()) assertTrue(walked.add(before.next()));
		assertTrue(walked.containsAll(entries.keySet()));
		assertTrue(walked.size() < map.size());
		try {
			// An exhausted iterator must throw rather than return null.
			before.next();
			fail();
		} catch (NoSuchElementException expected) {
		}
	}

	@Test
	public void readsWhileAnotherThreadWrites() throws InterruptedException {
		DirtyReadHashMap<Integer, Integer> map = new DirtyReadHashMap<>(Integer.class, Integer.class);
		for (int i = 0; i < 1000; i++) map.put(i, -i);
		Thread writer = new Thread(() -> {
			for (int i = 1000; i < 300000; i++) map.put(i, -i);
		});
		writer.start();
		do {
			// The first 1000 keys must read back their negation at every moment while the writer
			// adds 299000 more.
			for (int i = 0; i < 1000; i++) assertEquals(Integer.valueOf(-i), map.get(i));
			// Unboxing fails on a null value, and the check on each pair shows that a value never
			// comes from another key's slot.
			for (Entry<Integer, Integer> entry : map.entrySet()) assertEquals(-entry.getKey(), (int) entry.getValue());
		} while (writer.isAlive());
		writer.join();
		assertEquals(300000, map.size());
		DirtyReadHashMap<Integer, Integer> toggled = new DirtyReadHashMap<>(Integer.class, Integer.class);
		for (int i = 0; i < 100; i++) toggled.put(i, -i);
		Thread remover = new Thread(() -> {
			for (int i = 0; i < 2000000; i++) {
				toggled.remove(i % 100);
				toggled.put(i % 100, -(i % 100));
			}
		});
		remover.start();
		do {
			// The key >= 0 check fails on a null key, so the walk must never give an empty or
			// removed slot.
			for (Integer key : toggled.keySet()) assertTrue(key >= 0);
		} while (remover.isAlive());
		remover.join();
	}

	@Test
	public void identityMapKeepsEqualKeysApart() {
		Map<String, Integer> source = new IdentityHashMap<>();
		// The 5000 keys are distinct objects, but only 100 distinct texts, each repeated 50 times.
		for (int i = 0; i < 5000; i++) source.put(new String("k" + i % 100), i);
		IdentityDirtyReadHashMap<String, Integer> map = new IdentityDirtyReadHashMap<>(String.class, Integer.class);
		map.putAll(source);
		for (IdentityDirtyReadHashMap<String, Integer> copy : Arrays.asList(map,
				new IdentityDirtyReadHashMap<>(source, String.class, Integer.class))) {
			assertEquals(5000, copy.size());
			// The literal is a different object from every stored key, so an identity lookup finds
			// nothing.
			assertNull(copy.get("k1"));
			for (Entry<String, Integer> entry : source.entrySet()) assertEquals(entry.getValue(), copy.get(entry.getKey()));
			Set<String> keys = Collections.newSetFromMap(new IdentityHashMap<>());
			keys.addAll(copy.keySet());
			// The identity-based set compares by reference, so equality proves that the 5000
			// original objects were all kept.
			assertEquals(source.keySet(), keys);
		}
	}
}
