/*
 * Wraps the default thread factory and marks every thread it makes a daemon, so the JVM can exit
 * while pooled request threads are still alive.
 */
package com.ws.wbem.jserver;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so that pools of the server's services never keep the server from
 * ending.
 */
public class DaemonThreadFactory implements ThreadFactory {

	private final ThreadFactory mDefault = Executors.defaultThreadFactory();

	public Thread newThread(Runnable pRunnable) {
		Thread thread = mDefault.newThread(pRunnable);
		thread.setDaemon(true);
		return thread;
	}
}
