/*
 * Creates daemon threads named by the given name, a dash and a counter starting at 1, such as
 * "worker-1", "worker-2"; daemon threads never keep the JVM running.
 */
package com.pelviria.roastingintelligence.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class RenamingThreadFactory implements ThreadFactory {

	private final String _name;
	private final AtomicInteger _count = new AtomicInteger();

	public RenamingThreadFactory(final String name) {
		_name = name;
	}

	@Override
	public Thread newThread(final Runnable runnable) {
		final Thread thread = new Thread(runnable, _name + "-" + _count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
