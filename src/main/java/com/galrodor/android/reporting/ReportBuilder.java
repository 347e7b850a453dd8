/*
 * Collects device, application, memory and crash details as text and hands them to an e-mail
 * chooser. registerCrashListener installs a default uncaught-exception handler that writes the
 * stack trace and memory figures to the private file crash.txt, then passes the exception on to
 * the handler it replaced. On a later start, checkCrashReport finds that file and shows the crash
 * dialog through the activity's managed dialogs, which works only if the host activity forwards
 * its onCreateDialog to this class's onCreateDialog. Confirming mails the report and deletes the
 * file, while declining or cancelling just deletes it. The static content creator, when set,
 * appends extra text to both crash and problem reports.
 */
package com.galrodor.android.reporting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.galrodor.android.navdroyd.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.DecimalFormat;

/**
 * Dump informations about the device/application, and send it per e-mail.
 * It can also be used to catch any crash (default uncaught exception handler), and send the crash report per e-mail.
 */
public class ReportBuilder {

	/** Extra content can be added to problem / crash report using this interface */
	public interface ExtraReportContentCreator {
		/**
		 * Called with the report's writer after the built-in sections; for crashes it runs inside
		 * the crash handler, before the writer is closed.
		 */
		void addExtraReportContent(PrintWriter writer);
	}

	/**
	 * Dialog ids for Activity.showDialog; they must not clash with the host activity's own ids,
	 * because onCreateDialog below returns null for any other id.
	 */
	private static final int DIALOG_CRASH = 7100;
	private static final int DIALOG_PROBLEM = 7101;
	
	/**
	 * Lives in app-private storage; its mere existence signals a crash that has not yet been
	 * reported or dismissed.
	 */
	private static final String CRASH_FILENAME = "crash.txt";

	/**
	 * Label/value pairs read once when the class loads and printed in this order; Build.TIME is
	 * converted because the array holds only strings.
	 */
	private static final String[][] DEVICE_INFO = {
			{ "Board", Build.BOARD }, 
			{ "Brand", Build.BRAND },
			{ "Version", Build.VERSION.RELEASE }, 
			{ "Device", Build.DEVICE }, 
			{ "Display", Build.DISPLAY },
			{ "Fingerprint", Build.FINGERPRINT }, 
			{ "Model", Build.MODEL },
			{ "Host", Build.HOST }, 
			{ "ID", Build.ID }, 
			{ "Tags", Build.TAGS },
			{ "Time", String.valueOf(Build.TIME) }, 
			{ "Type", Build.TYPE },
			{ "Product", Build.PRODUCT },
			{ "External Storage", Environment.getExternalStorageDirectory().getAbsolutePath() },			
	};
		
	/**
	 * Shared by every report; null means no extra section is written.
	 */
	static private ExtraReportContentCreator contentCreator = null;

	public static void setExtraReportContentCreator(ExtraReportContentCreator creator) {
		contentCreator = creator;
	}

	/**
	 * Skips installation when the current handler is already a ReportExceptionHandler, so repeated
	 * calls do not stack handlers that would each rewrite the crash file.
	 */
	public static void registerCrashListener(Context context) {
		UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if(!(currentHandler instanceof ReportExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new ReportExceptionHandler(context, currentHandler));
	}
	
	/**
	 * Returns null for ids other than the two handled, so a host activity can try this first and
	 * fall back to its own dialogs.
	 */
	public static Dialog onCreateDialog(final Activity activity, int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_PROBLEM:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);					
				String app_name = getAppName(activity);
				builder.setMessage(activity.getString(R.string.problem_dialog_message, app_name));
				builder.setCancelable(true);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendProblemReport(activity);
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				dialog = builder.create();
			}
			break;
		
		case DIALOG_CRASH:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);					
				String app_name = getAppName(activity);
				builder.setTitle(activity.getString(R.string.crash_dialog_title, app_name));
				builder.setMessage(activity.getString(R.string.crash_dialog_message, app_name));
				builder.setCancelable(true);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ReportBuilder.sendCrashReport(activity);
					}
				});
				// Declining deletes crash.txt so checkCrashReport stops prompting; the cancel
				// listener below does the same when the dialog is dismissed with back.
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog, int which) {
						activity.deleteFile(CRASH_FILENAME);						
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {					
					public void onCancel(DialogInterface dialog) {
						activity.deleteFile(CRASH_FILENAME);						
					}
				});
				dialog = builder.create();
			}
			break;
	
		}
		return dialog;
	}
	
	/**
	 * If the package lookup throws, the Application heading is printed with nothing under it.
	 */
	public static void dumpDeviceInfos(Context context, PrintWriter writer) {
		writer.println("*** Device ***");
		for(int i=0; i<DEVICE_INFO.length; i++) {
			writer.println(DEVICE_INFO[i][0] + " : " + DEVICE_INFO[i][1]);
		}
		writer.println();
		writer.println("*** Application ***");
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			ApplicationInfo app = manager.getApplicationInfo(context.getPackageName(), 0);
			writer.println("Name : " + manager.getApplicationLabel(app));
			writer.println("Package : " + info.packageName);
			writer.println("Version : " + info.versionName + " (" + info.versionCode + ")");
			writer.println("Locale : " + context.getResources().getConfiguration().locale);
		} catch (NameNotFoundException e) {
		}
	}
	
	/**
	 * MODE_PRIVATE truncates any earlier crash.txt, so only the latest crash is kept.
	 */
	public static void saveCrashReport(Context context, Throwable e) throws IOException {
		FileOutputStream out = context.openFileOutput(CRASH_FILENAME, Context.MODE_PRIVATE);
		PrintWriter writer = new PrintWriter(out);
		dumpCrashReport(context, e, writer);
		writer.close();
	}

	/**
	 * Closes the writer it is given, so callers cannot write to it afterwards.
	 */
	public static void dumpCrashReport(Context context, Throwable e, PrintWriter writer) throws IOException {
		e.printStackTrace(writer);
		writer.println();

		// Groups digits by thousands, e.g. 1234567 becomes "1,234,567".
		DecimalFormat df = new DecimalFormat(",###");
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// The long cast comes before multiplying: 1,000,000 blocks of 4096 bytes would overflow
		// int.
		long total = (long) stat.getBlockCount() * stat.getBlockSize();
		long avail = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		writer.println("Internal flash memory: " + df.format(avail) + " of " + df.format(total) + " available");
		
		Runtime runtime = Runtime.getRuntime();
		// maxMemory is the ceiling the heap may grow to, while total is what is currently
		// allocated.
		writer.println("Heap: " + df.format(runtime.freeMemory()) + " of "
								+ df.format(runtime.totalMemory()) + " (max "
								+ df.format(runtime.maxMemory()) + ")");
		writer.println();
		if(contentCreator != null)
			contentCreator.addExtraReportContent(writer);
		writer.close();
	}

	public static void showProblemReportDialog(Activity activity) {
		activity.showDialog(DIALOG_PROBLEM);
	}

	/**
	 * Meant for activity startup; prompts only when a saved crash file exists.
	 */
	public static void checkCrashReport(Activity activity) {
		File crash = activity.getFileStreamPath(CRASH_FILENAME);
		if(crash.exists()) {
			activity.showDialog(DIALOG_CRASH);
		}
	}

	/**
	 * Sends a subject with no body; FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the
	 * chooser, and the message/rfc822 type asks for mail-capable apps.
	 */
	public static void sendFeedback(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		String to = context.getString(R.string.reporter_mail_to);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });		
		String subject = "Feedback " + getAppNameVersion(context);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("message/rfc822");
		context.startActivity(Intent.createChooser(intent, null));
	}
	
	/**
	 * Builds the body in memory (prompt, device info, extra content); nothing is read from or
	 * written to disk.
	 */
	public static void sendProblemReport(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		String to = context.getString(R.string.reporter_mail_to);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });		
		String subject = "Problem " + getAppNameVersion(context);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		StringWriter strWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(strWriter);
		writer.println(context.getString(R.string.mail_describe_problem));
		writer.println();
		dumpDeviceInfos(context, writer);
		writer.println();
		if(contentCreator != null)
			contentCreator.addExtraReportContent(writer);		
		intent.putExtra(Intent.EXTRA_TEXT, strWriter.toString());
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("message/rfc822");
		context.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * A missing crash file makes openFileInput throw FileNotFoundException, an IOException, so the
	 * mail still goes out with an empty crash section and no class name in the subject.
	 */
	public static void sendCrashReport(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);

		String to = context.getString(R.string.reporter_mail_to);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });		
		
		StringWriter strWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(strWriter);
		writer.println(context.getString(R.string.mail_crash_comments));
		writer.println();
		writer.println("*** Crash ***");
		
		String firstLine = null;
		try {
			FileInputStream in = context.openFileInput(CRASH_FILENAME);
			if (in != null) {
				try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				for (;;) {
					String line = reader.readLine();
					if (line != null) {
						// The exception class name is the first line, up to the message separator
						if(firstLine == null) {
							firstLine = line;
							// E.g. "java.lang.NullPointerException: foo" yields
							// "java.lang.NullPointerException"; a line without ':' is kept whole.
							int exIndex = firstLine.indexOf(':');
							if(exIndex >= 0) {
								firstLine = firstLine.substring(0, exIndex);
							}
						}
						writer.println(line);
					} else {
						break;
					}
				}
				// Reached only after every line was read, so a read error leaves the file for the
				// next checkCrashReport.
				context.deleteFile(CRASH_FILENAME);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
		}
		String subject = "Crash " + getAppNameVersion(context);
		if(firstLine != null)
			subject += " " + firstLine;
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		// Extra content is not added here because dumpCrashReport already wrote it into the saved
		// file.
		dumpDeviceInfos(context, writer);
		
		intent.putExtra(Intent.EXTRA_TEXT, strWriter.toString());
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("message/rfc822");
		context.startActivity(Intent.createChooser(intent, null));
	}
	
	/**
	 * Falls back to an empty string so the dialog messages still format when the lookup fails.
	 */
	static private String getAppName(Context context) {
		PackageManager manager = context.getPackageManager();
		String app_name = "";
		try {
			ApplicationInfo app = manager.getApplicationInfo(context.getPackageName(), 0);
			app_name = manager.getApplicationLabel(app).toString();
		} catch (NameNotFoundException e) {
		}
		return app_name;
	}

	/**
	 * Produces e.g. "MyApp 1.2 (12)", or an empty string on lookup failure, which leaves subjects
	 * like "Crash ".
	 */
	static private String getAppNameVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		String app_info = "";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			ApplicationInfo app = manager.getApplicationInfo(context.getPackageName(), 0);
			app_info = manager.getApplicationLabel(app) + " " + info.versionName + " (" + info.versionCode + ")";
		} catch (NameNotFoundException e) {
		}
		return app_info;
	}

	/**
	 * Keeps the application context rather than the one passed in, since the handler outlives any
	 * single activity.
	 */
	static class ReportExceptionHandler implements UncaughtExceptionHandler {
		Context context = null;
		UncaughtExceptionHandler defaultHandler = null;

		public ReportExceptionHandler(Context context, UncaughtExceptionHandler handler) {
			this.context = context.getApplicationContext();
			this.defaultHandler = handler;
		}

		/**
		 * Saves first so the file is on disk before the replaced handler runs; with no replaced
		 * handler it just returns.
		 */
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				saveCrashReport(context, ex);
			} catch (IOException e) {
				// A failed save is only printed; the exception is still passed on.
				e.printStackTrace();
			}
			if (defaultHandler != null)
				defaultHandler.uncaughtException(thread, ex);
		}
	}
	
}
