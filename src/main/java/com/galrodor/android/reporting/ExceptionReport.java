/*
 * Builds plain-text crash reports and moves them between memory, the app's files directory and an
 * email intent. The Context constructor reads every file in that directory whose name starts with
 * the report prefix into the reports list and deletes each file it reads. setException fills the
 * report buffer with build fields, package data, storage and heap figures and the stack traces.
 * save writes that buffer to a new file, which a later Context-built instance picks up. sendMail
 * sends only the reports loaded at construction, not the current buffer.
 */
package com.galrodor.android.reporting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

/**
 *         <p>
 *         This class is used for create and remember error reports, it can be
 *         used for send they via email or save them.
 *         <p>
 *         For more information see:<br>
 *         <ul>
 *         <li>{@link ExceptionReport#sendMail(String, String)}
 *         <li>{@link ExceptionReport#save()}
 * 
 */
public class ExceptionReport {

		// Format file

	private static final String REPORT_FILE_PREFIX = "exception-report.";
	/**
	 * save gives files this ending, but init selects files by prefix alone.
	 */
	private static final String REPORT_FILE_SUFFIX = ".crash";
	private static final String NEWLINE = "\n";

	private Context context;
	private StringBuffer report;

	private String packageName;
	private String packageVersionName;

	// Remember Files
	private String filePath;
	/**
	 * Texts of the report files read by init, in directory listing order, which File.listFiles
	 * does not define.
	 */
	private ArrayList<String> reports;

	// Info to extract: Name, Value
	private static final String[][] INFO = new String[][] { 
		{ "Board", android.os.Build.BOARD },
		{ "Brand", android.os.Build.BRAND },
		{ "Version", android.os.Build.VERSION.RELEASE },
		{ "Device", android.os.Build.DEVICE },
		{ "Display", android.os.Build.DISPLAY },
		{ "Fingerprint", android.os.Build.FINGERPRINT },
		{ "Model", android.os.Build.MODEL },
		{ "Host", android.os.Build.HOST },
		{ "ID", android.os.Build.ID },
		{ "Tags", android.os.Build.TAGS },
		{ "Time", String.valueOf(android.os.Build.TIME) },
		{ "Type", android.os.Build.TYPE },
		{ "User", android.os.Build.USER }, 
		{ "Product", android.os.Build.PRODUCT }, };

	/**
	 * <p>
	 * Extract all Information from context to create report
	 * <p>
	 * It's recommended to create an temp. ExceptionReport and then use
	 * {@link ExceptionReport#sendMail(String, String)},
	 * {@link ExceptionReport#getSize()} or
	 * {@link ExceptionReport#setException(Throwable)}.
	 */
	public ExceptionReport(Context context) {
		this.context = context;
		this.reports = new ArrayList<String>();
		try {
			// If the package lookup fails, the stack trace is printed and the version, name and
			// path fields stay null.
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			packageVersionName = pi.versionName;
			packageName = pi.packageName;
			filePath = context.getFilesDir().getAbsolutePath();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Only this constructor loads saved reports, so getSize is 0 for an instance made with the
		// three-argument constructor.
		init();
	}

	/**
	 * <p>
	 * Use this function, in case you want to create, you're own
	 * ExceptionReport.
	 * 
	 * @param packageVersionName
	 * @param packageName
	 * @param filePath
	 */
	public ExceptionReport(String packageVersionName, String packageName,
			String filePath) {
		this.reports = new ArrayList<String>();
		// An empty buffer lets save run before setException and write an empty file; the Context
		// constructor leaves report null, so there setException must come before save.
		this.report = new StringBuffer();
		this.packageVersionName = packageVersionName;
		this.packageName = packageName;
		this.filePath = filePath;
	}

	/**
	 * Loads all saved reports and deletes their files
	 */
	private void init() {
		File path = new File(filePath);
		File[] list = path.listFiles();
		for (int idx = 0; idx < list.length; idx++) {
			// Matches the prefix only, so any file starting with it is read and removed, whatever
			// its suffix.
			if (list[idx].getName().startsWith(REPORT_FILE_PREFIX)) {
				BufferedReader input = null;
				StringBuilder buffer = new StringBuilder();
				try {
					input = new BufferedReader(new FileReader(list[idx]));
					String line;
					while ((line = input.readLine()) != null) {
						buffer.append(line);
						buffer.append(NEWLINE);
					}
					input.close();
					reports.add(buffer.toString());
					// The file is deleted only after its text was added; if reading fails, the
					// file stays for the next load.
					list[idx].delete();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void sendMail(String mailTo, String mailSubject) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped.
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
		StringBuilder builder = new StringBuilder();
		// Reports are joined with no separator; each already ends in a newline from init.
		for (int idx = 0; idx < reports.size(); idx++) {
			builder.append(reports.get(idx));
		}
		sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		// NEW_TASK is needed when the stored context is not an Activity, as startActivity from
		// other contexts requires it.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setType("message/rfc822");
		Intent chooser = Intent.createChooser(sendIntent, "Title:");
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	public void save() {
		try {
			// createTempFile inserts a generated unique part between prefix and suffix, so
			// repeated saves never overwrite one another.
			File reportFile = File.createTempFile(File.separator
					+ REPORT_FILE_PREFIX, REPORT_FILE_SUFFIX, new File(
					filePath));
			FileWriter writer = new FileWriter(reportFile);
			try {
				// The writer is closed in finally even if writing fails; the IOException then
				// reaches the outer catch and is printed.
				writer.write(report.toString());
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getSize() {
		return this.reports.size();
	}
	
	/**
	 * Sets the exception, which will be mapped to a string rep. 
	 */

	public void setException(Throwable exception) {
		// Each call discards the previous report, so only the latest exception is kept for save.
		report = new StringBuffer();

		report.append("Bug Report: " + new Date());
		report.append(NEWLINE);

		report.append("Information:");
		report.append(NEWLINE);
		report.append(NEWLINE);
		appendOsContext(report);
		report.append(NEWLINE);

		report.append("Stack Trace:");
		report.append(NEWLINE);
		report.append(NEWLINE);

		Writer result = new StringWriter();
		PrintWriter printer = new PrintWriter(result);
		// printStackTrace already prints the cause chain as "Caused by" lines, so the causes
		// appear again in the section below.
		exception.printStackTrace(printer);
		report.append(result.toString());
		report.append(NEWLINE);

		Throwable theCause = exception.getCause();
		if (theCause != null) {
			report.append("Cause:");
			report.append(NEWLINE);
			while (theCause != null) {
				// The printer keeps writing into the same StringWriter, so start marks where this
				// cause's text begins; for causes A then B, A's trace is appended, then only B's.
				int start = result.toString().length();
				theCause.printStackTrace(printer);
				report.append(result.toString().substring(start));
				theCause = theCause.getCause();
			}
		}
		printer.close();
		return;
	}

	/**
	 * Adds general information about the OS to the report
	 */

	private void appendOsContext(StringBuffer buffer) {
		// INFO is filled once when the class loads, so every report carries the same build values.
		for (int idx = 0; idx < INFO.length; idx++) {
			buffer.append(INFO[idx][0]);
			buffer.append(": ");
			buffer.append(INFO[idx][1]);
			buffer.append(NEWLINE);
		}
		buffer.append(NEWLINE);
		appendPackageContext(buffer);
		buffer.append(NEWLINE);
		appendMemoryContext(buffer);
		buffer.append(NEWLINE);
		// Runs last, after OS, package and memory data, still inside the Information section.
		appendExtraContext(buffer);
	}

	private void appendPackageContext(StringBuffer buffer) {
		buffer.append("Version: ");
		buffer.append(packageVersionName);
		buffer.append(NEWLINE);
		buffer.append("Package: ");
		buffer.append(packageName);
		buffer.append(NEWLINE);
		buffer.append("FilePath: ");
		buffer.append(filePath);
		buffer.append(NEWLINE);
	}

	private void appendMemoryContext(StringBuffer buffer) {
		buffer.append("Total Internal Memory: ");
		buffer.append(getTotalMemory());
		buffer.append(NEWLINE);
		buffer.append("Available Internal Memory: ");
		buffer.append(getAvailableMemory());
		buffer.append(NEWLINE);
		Runtime rt = Runtime.getRuntime();
		buffer.append("Max Heap Memory: ");
		buffer.append(rt.maxMemory());
		buffer.append(NEWLINE);
		buffer.append("Total Heap Memory: ");
		buffer.append(rt.totalMemory());
		buffer.append(NEWLINE);
		buffer.append("Free Heap Memory: ");
		buffer.append(rt.freeMemory());
		buffer.append(NEWLINE);
	}

	/**
	 * Calculates the free space of the data partition.
	 */

	private long getAvailableMemory() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are longs, so the product cannot overflow int: 4096-byte blocks times
		// 1,000,000 free blocks gives 4,096,000,000 bytes.
		return availableBlocks * blockSize;
	}

	/**
	 * Calculates the total size of the data partition.
	 */

	private long getTotalMemory() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Hook for subclasses to add their own lines; the base version adds nothing.
	 */
	protected void appendExtraContext(StringBuffer buffer) {
		return;
	}
}
