/*
 * Drives DirtyIteratingHashSet through its Set methods, through growth under many adds and
 * removes, and through its read-only iterator and its class check. It also iterates while another
 * thread keeps changing the set.
 */
package vi.collections.concurrent;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DirtyIteratingHashSetTest {
	@Test
	public void setAddsFindsAndRemoves() {
		DirtyIteratingHashSet<String> set = new DirtyIteratingHashSet<>(String.class);
		assertTrue(set.isEmpty());
		assertTrue(set.add("a"));
		assertFalse(set.add("a"));
		assertTrue(set.addAll(Arrays.asList("b", "c", "d")));
		assertTrue(set.containsAll(Arrays.asList("a", "d")));
		assertFalse(set.containsAll(Arrays.asList("a", "x")));
		assertTrue(set.removeAll(Arrays.asList("b", "x")));
		assertTrue(set.retainAll(Arrays.asList("a", "c")));
		assertFalse(set.retainAll(Arrays.asList("a", "c")));
		assertEquals(new HashSet<>(Arrays.asList("a", "c")), new HashSet<>(Arrays.asList(set.toArray())));
		String[] array = set.toArray(new String[0]);
		Arrays.sort(array);
		assertArrayEquals(new String[] {"a", "c"}, array);
		assertTrue(set.remove("a"));
		assertFalse(set.remove("a"));
		assertFalse(set.contains("a"));
		set.clear();
		assertEquals(0, set.size());
		assertFalse(set.contains("c"));
		// The list holds 2 twice, so the copy must hold three elements.
		assertEquals(3, new DirtyIteratingHashSet<>(Arrays.asList(1, 2, 2, 3), Integer.class).size());
	}

	@Test
	public void setGrowsAndFindsElementsPastRemovedSlots() {
		// A capacity of 2 must grow many times to hold 5000 elements, and the 0.9 load factor is
		// checked the same way.
		for (DirtyIteratingHashSet<String> set : Arrays.asList(new DirtyIteratingHashSet<>(String.class),
				new DirtyIteratingHashSet<>(2, String.class), new DirtyIteratingHashSet<>(2, 0.9f, String.class))) {
			for (int i = 0; i < 5000; i++) assertTrue(set.add("e" + i));
			for (int i = 0; i < 5000; i += 2) assertTrue(set.remove("e" + i));
			for (int i = 1; i < 5000; i += 2) assertFalse(set.add("e" + i));
			for (int i = 5000; i < 8000; i++) assertTrue(set.add("e" + i));
			// The 2500 odd survivors plus 3000 new elements give 5500.
			assertEquals(5500, set.size());
			for (int i = 0; i < 8000; i++) assertEquals(i % 2 == 1 || i >= 5000, set.contains("e" + i));
		}
	}

	@Test
	public void iteratorGivesEachElementOnce() {
		DirtyIteratingHashSet<String> set = new DirtyIteratingHashSet<>(Arrays.asList("a", "b", "c"), String.class);
		set.remove("b");
		HashSet<String> seen = new HashSet<>();
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext() && iterator.hasNext()) assertTrue(seen.add(iterator.next()));
		assertEquals(new HashSet<>(Arrays.asList("a", "c")), seen);
		try {
			iterator.next();
			fail();
		} catch (NoSuchElementException expected) {
		}
		try {
			// A fresh iterator's remove() must throw, so the set cannot be changed through
			// iteration.
			set.iterator().remove();
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test(expected = ClassCastException.class)
	public void iteratorRejectsElementOfAnotherClass() {
		// The raw type lets an Integer into a set made for String, and the test passes if add() or
		// next() throws ClassCastException.
		DirtyIteratingHashSet set = new DirtyIteratingHashSet<>(String.class);
		set.add(1);
		set.iterator().next();
	}

	@Test
	public void iteratesWhileAnotherThreadAdds() throws InterruptedException {
		final int count = 300000;
		DirtyIteratingHashSet<Integer> set = new DirtyIteratingHashSet<>(Integer.class);
		AtomicInteger added = new AtomicInteger();
		Thread writer = new Thread(() -> {
			for (int i = 0; i < count; i++) {
				set.add(i);
				added.set(i + 1);
			}
		});
		writer.start();
		do {
			// Each value below before was fully added before this pass began. So it must be seen
			// exactly once, while later values may be seen once or not at all, but never twice.
			int before = added.get();
			int[] seen = new int[count];
			for (Iterator<Integer> iterator = set.iterator(); iterator.hasNext();) seen[iterator.next()]++;
			for (int i = 0; i < count; i++) assertTrue(seen[i] == 1 || i >= before && seen[i] == 0);
		} while (writer.isAlive());
		writer.join();
		assertEquals(count, set.size());
		DirtyIteratingHashSet<Integer> toggled = new DirtyIteratingHashSet<>(Integer.class);
		for (int i = 0; i < 100; i++) toggled.add(i);
		Thread remover = new Thread(() -> {
			for (int i = 0; i < 2000000; i++) {
				toggled.remove(i % 100);
				toggled.add(i % 100);
			}
		});
		remover.start();
		do {
			// Unboxing in element >= 0 also fails on null, so each snapshot taken while the
			// remover toggles 0..99 must hold no null entries.
			for (Integer element : toggled.toArray(new Integer[0])) assertTrue(element >= 0);
		} while (remover.isAlive());
		remover.join();
	}
}
