/*
 * Runs tasks on one static pool of five threads shared by all callers. cancelAll swaps the pool
 * under the class lock, so execute never hands a task to a pool that is already shut down.
 */
package com.landavia.lib.android.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background pool for the network work. cancelAll drops the queued tasks, interrupts the running
 * ones and starts a fresh pool for later calls.
 */
public final class NetworkThread {
	private static final int POOL_SIZE = 5;
	private static ExecutorService sPool = Executors.newFixedThreadPool(POOL_SIZE);

	public static synchronized void execute(Runnable task) {
		sPool.execute(task);
	}

	public static synchronized void cancelAll() {
		// shutdownNow interrupts the running tasks. A task that ignores interrupts keeps running
		// on the old pool while new tasks go to the new one.
		sPool.shutdownNow();
		sPool = Executors.newFixedThreadPool(POOL_SIZE);
	}
}
