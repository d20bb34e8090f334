/*
 * Checks that removing items from a class's cache by value alone takes them out of the full list
 * and out of every keyed list. A key whose list becomes empty is dropped, and the class stays
 * cached after all of its items are gone.
 */
package com.elbelio.smi.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * An array's cache: the full list of a class and its lists under lookup keys.
 */
public class CacheLibTest {

	@Test
	public void removedItemsLeaveTheFullListAndEveryKeyedList() throws Exception {
		final String serial = "cache-lib-test";
		final HitachiCacheInterface cache = HitachiCache.getHitachiCache(serial);
		// Precondition: the cache under this test-only serial starts without the class.
		assertFalse(cache.isCached(String[].class));
		final Map<String, List<String>> keyed = new HashMap<String, List<String>>();
		CacheLib.addToMap(keyed, CacheLib.getCUString(0), "a");
		CacheLib.addToMap(keyed, CacheLib.getCUString(0), "b");
		CacheLib.addToMap(keyed, CacheLib.getCUString(1), "c");
		CacheLib.addDataToCache(keyed, Arrays.asList("a", "b", "c"), String[].class, serial);
		// The int and short forms of getCUString lead to the same list here, which holds "a" and
		// "b" in insertion order.
		assertArrayEquals(new String[] { "a", "b" }, cache.getCachedObject(CacheLib.getCUString((short) 0), String[].class));

		// Taken out without naming the keys they are filed under.
		CacheLib.removeDataFromCache(new HashMap<String, List<String>>(), new String[] { "b", "c" }, String[].class, serial);
		assertArrayEquals(new String[] { "a" }, cache.getCachedObject(String[].class));
		assertArrayEquals(new String[] { "a" }, cache.getCachedObject(CacheLib.getCUString(0), String[].class));
		// CU 1 held only "c", so its key gives null once "c" is removed.
		assertNull(cache.getCachedObject(CacheLib.getCUString(1), String[].class));

		CacheLib.removeDataFromCache(new HashMap<String, List<String>>(), new String[] { "a" }, String[].class, serial);
		assertTrue("an emptied class stays cached", cache.isCached(String[].class));
	}
}
