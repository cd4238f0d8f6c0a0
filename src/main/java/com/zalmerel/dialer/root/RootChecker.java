/*
 * Two separate probes: one checks whether any of a fixed set of su locations exists, and the other
 * runs which and only looks at whether it prints anything.
 */
package com.zalmerel.dialer.root;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The usual su checks. Both are false where the system paths don't exist.
 */
public final class RootChecker {
	private static final String[] suPaths = {
		"/sbin/su",
		"/system/bin/su",
		"/system/xbin/su",
		"/data/local/xbin/su",
		"/data/local/bin/su",
		"/system/sd/xbin/su",
		"/system/bin/failsafe/su",
		"/data/local/su"
	};

	public static boolean isRooted() {
		// The first existing path returns true, so the order of the paths does not change the
		// result.
		for (String path : suPaths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs "which su" from the system's path; true when it prints a line.
	 */
	public static boolean canExecuteSu() {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// One line is enough; if the which binary is absent, exec throws and the method
			// returns false.
			return in.readLine() != null;
		} catch (Exception e) {
			return false;
		} finally {
			// destroy runs on every exit, including the early return above.
			if (process != null) {
				process.destroy();
			}
		}
	}
}
