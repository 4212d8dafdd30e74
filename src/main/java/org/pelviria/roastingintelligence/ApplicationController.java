/*
 * Contract for a front end that starts with setup warnings, starts, stops and finishes roasts,
 * receives messages, closes without checked exceptions and takes a shutdown hook.
 */
package org.pelviria.roastingintelligence;

import java.io.Closeable;
import java.util.List;

import org.pelviria.roastingintelligence.listener.MessageListener;

public interface ApplicationController extends Closeable, MessageListener {
	public void start(List<String> setupWarnings) throws Throwable;
	public boolean startRoasting();
	public void stopRoasting();
	public void finishRoasting();
	@Override
	public void close();
	public void setShutdownHook(Runnable shutdownHook);
}
