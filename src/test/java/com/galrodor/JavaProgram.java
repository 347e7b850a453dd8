/*
 * Starts a child JVM with the test classpath and waits for it to end, returning its exit code and
 * its stdout and stderr merged into one UTF-8 string.
 */
package com.galrodor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a program's main class in a JVM of its own, as its README command does. */
public final class JavaProgram {
	public final int exitCode;
	public final String output;

	private JavaProgram(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	public static JavaProgram run(File dir, String mainClass, String... args) throws Exception {
		// Prefers the classpath that Surefire records and falls back to this JVM's own.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp, mainClass));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output is drained before waitFor, so a child that fills its pipe buffer cannot block
		// forever.
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		return new JavaProgram(p.waitFor(), out.toString("UTF-8"));
	}
}
