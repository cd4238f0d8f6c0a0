package com.zalmerel.dialer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to HttpClient 4.5: android-all holds older copies
 * of some of its classes, which the sandbox would otherwise prefer.
 */
public class DialerTestRunner extends RobolectricTestRunner {
	public DialerTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass(DialerTestRunner.class.getName())
				.build();
	}
}
