/*
 * Calls the default uncaught exception handler that the app installs, passing a new thread and a
 * chained exception, then checks the stored trace and that the process was killed.
 */
package com.zalmerel.dialer;

import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CrashHandlerTest extends AppTest {
	/** Job 18: an uncaught exception stores its stack trace under "bug_details" with "@@" for line breaks and ends the process. */
	@Test
	public void uncaughtExceptionStoresTraceAndKills() {
		// The process must not be killed before the call, so the last assertion proves the handler
		// killed it.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom", new ArithmeticException("zero")));
		String details = PrefsHelper.getString(app, "bug_details", "");
		// The top frame comes from this test class because the exception is created here.
		assertTrue(details, details.startsWith("java.lang.IllegalStateException: boom@@\tat com.zalmerel.dialer.CrashHandlerTest."));
		assertTrue(details, details.contains("@@Caused by: java.lang.ArithmeticException: zero@@"));
		assertFalse(details.contains("\n"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
