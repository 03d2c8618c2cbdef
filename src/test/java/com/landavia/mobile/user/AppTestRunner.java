/*
 * Changes only how the class loader is configured; everything else comes from
 * RobolectricTestRunner, and the parent's configuration for each test method is copied and
 * extended.
 */
package com.landavia.mobile.user;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric with the app's own Apache HttpClient: android-all's few legacy org.apache.http classes are left out. */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage loads org.apache.http from the test class path instead of
		// instrumenting it from android-all.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
