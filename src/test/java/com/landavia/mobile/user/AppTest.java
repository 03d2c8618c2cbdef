/*
 * Gives its subclasses waitFor, the polling loop that every asynchronous check here relies on, and
 * runs them under AppTestRunner.
 */
package com.landavia.mobile.user;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Base of the app's tests: the server replacement runs once, its store is put back to the seed before each test. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void resetServer() {
		StubServer.reset();
	}

	/** Runs the main looper until cond holds (true) or 15 s pass (false). */
	protected static boolean waitFor(BooleanSupplier cond) {
		// 15 s is the shared limit: a condition that never holds returns false instead of blocking
		// the test.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The main looper runs before each check, so a condition that only a posted handler
			// message can make true is able to become true.
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller can still see it.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
