/*
 * Static helpers that build lists and insertion-ordered maps and find neighbouring keys in sorted
 * maps keyed by Long.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.util.Collect;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;

import org.pelviria.roastingintelligence.model.Identifiable;

public final class CollectionUtil {

	private CollectionUtil() {
		// empty
	}

	/**
	 * The result starts with a null element before the given items, e.g. withNullOption("a", "b")
	 * gives [null, a, b].
	 */
	public static <T> Vector<T> withNullOption(@SuppressWarnings("unchecked") final T... array) {
		final Vector<T> items = new Vector<T>();
		items.add(null);
		Collections.addAll(items, array);
		return items;
	}

	public static <T> Vector<T> withNullOption(final Collection<T> collection) {
		final Vector<T> items = new Vector<T>();
		items.add(null);
		items.addAll(collection);
		return items;
	}

	/**
	 * The first two elements of each row become key and value. A repeated key keeps its first
	 * position but takes the later value, and a row shorter than two throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Map<String, String> toMap(final String[][] array) {
		final Map<String, String> map = new LinkedHashMap<String, String>();
		for (final String[] tuple: array) {
			map.put(tuple[0], tuple[1]);
		}
		return map;
	}

	/**
	 * Elements sharing an id leave only the last one, stored at the first one's position.
	 */
	public static <T extends Identifiable> Map<Long, T> toMap(final Collection<T> collection) {
		final Map<Long, T> map = new LinkedHashMap<Long, T>();
		for (final T element: collection) {
			map.put(element.getId(), element);
		}
		return map;
	}

	public static Long getProximateKey(final SortedMap<Long, ?> map, final Long key, final long maxDeviation) {
		return Collect.proximate(map, key, maxDeviation);
	}

	public static <T> T getProximateValue(
		final SortedMap<Long, T> map,
		final Long key,
		final long maxDeviation) {
		final Long proximateKey = getProximateKey(map, key, maxDeviation);
		// Null comes back whenever getProximateKey finds no key.
		if (proximateKey != null) {
			return map.get(proximateKey);
		}
		return null;
	}

	public static Long nextKey(final SortedMap<Long, ?> map, final Long referenceKey) {
		// tailMap includes the reference key itself, so with keys {10, 20} a reference of 15 or 20
		// gives 20, and 25 gives null.
		final SortedMap<Long, ?> tailMap = map.tailMap(referenceKey);
		return tailMap.isEmpty() ? null : tailMap.firstKey();
	}

	public static <T> T nextValue(final SortedMap<Long, T> map, final Long referenceKey) {
		final Long nextKey = nextKey(map, referenceKey);
		return nextKey == null ? null : map.get(nextKey);
	}

}
