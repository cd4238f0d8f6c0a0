/*
 * A fixed table of encoded names that other code reads by index.
 */
package com.zalmerel.dialer;

/**
 * XOR-encoded host names NetworkDiagnostics resolves. They are hidden in this build, so both
 * entries are empty.
 */
public final class ResolverHosts {
	public static String[] encodedNames = { "", "" };
}
