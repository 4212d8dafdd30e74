package com.pelviria.util;

import java.util.Collection;
import java.util.SortedMap;

public final class Collect {

	private Collect() {
	}

	public static <T> T first(final Collection<T> collection) {
		return collection.isEmpty() ? null : collection.iterator().next();
	}

	/** The key nearest to the given one, if it lies within the maximum deviation; otherwise null. */
	public static Long proximate(final SortedMap<Long, ?> map, final Long key, final long maxDeviation) {
		final SortedMap<Long, ?> head = map.headMap(key);
		final SortedMap<Long, ?> tail = map.tailMap(key);
		Long nearest = null;
		if (!tail.isEmpty() && tail.firstKey() - key <= maxDeviation) {
			nearest = tail.firstKey();
		}
		if (!head.isEmpty() && key - head.lastKey() <= maxDeviation && (nearest == null || key - head.lastKey() < nearest - key)) {
			nearest = head.lastKey();
		}
		return nearest;
	}
}
