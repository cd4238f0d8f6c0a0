/*
 * A JUnit runner used instead of plain RobolectricTestRunner. It changes only which classes the
 * sandbox class loader takes over, and it holds the two shadow classes that robolectric.properties
 * names.
 */
package com.zalmerel.dialer;

import android.widget.TabHost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric runner that leaves org.apache.http to HttpClient 4.5: android-all holds older copies
 * of some of its classes, which the sandbox would otherwise prefer. robolectric.properties puts the
 * two empty shadows below in place of Robolectric's own, so that Android's TabHost code runs and
 * each tab's indicator sits in the TabWidget.
 */
public class DialerTestRunner extends RobolectricTestRunner {
	public DialerTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration. The trailing dot in the prefix limits the rule to
		// org.apache.http and its subpackages, and this runner class also stays with the outer
		// class loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass(DialerTestRunner.class.getName())
				.build();
	}

	/**
	 * The shadow declares no methods; extending ShadowViewGroup keeps the view-group shadow's
	 * behaviour for TabHost.
	 */
	@Implements(TabHost.class)
	public static class AndroidTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class AndroidTabSpec {
	}
}
