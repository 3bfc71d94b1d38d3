/*
 * Handles uncaught exceptions by first writing them to UserLog and then emailing a report. The
 * report holds the app title, Android SDK level, device brand, manufacturer and model, and the
 * stack trace with each nested cause. The exception is then passed on to the handler that was the
 * default when this one was built.
 */
package mpp.library;

import android.content.Context;
import android.os.Build;

import java.lang.Thread.UncaughtExceptionHandler;

public class EmailUncaughtException implements Thread.UncaughtExceptionHandler {
	private Context context;
	private String appTitle;
	private UncaughtExceptionHandler defaultHandler;
	public EmailUncaughtException(Context context) {
		// Captured at construction, so exceptions still reach the handler that was the default at
		// that moment.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.context = context.getApplicationContext();
		this.appTitle = AndroidUtil.getApplicationTitle(context);
	}
	
	/**
	 * Recursive: each cause adds its own section after a "Caused by..." header, so an exception
	 * with two nested causes yields three sections.
	 */
	private String getExceptionStack(String starterMessage, Throwable ex) {
		StringBuilder buffer = new StringBuilder();
		if (starterMessage != null) {
			buffer.append(starterMessage).append('\n');
		}
		buffer.append(ex.toString()).append("\n");
		StackTraceElement[] rawStack = ex.getStackTrace();
		for (StackTraceElement el : rawStack) {
			buffer.append(el.toString()).append("\n");
		}
		if (ex.getCause() != null) {
			buffer.append(getExceptionStack("Caused by...\n", ex.getCause()));
		}
		return buffer.toString();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		UserLog.writeException("Uncaught Exception!",ex);
		String version = appTitle;
		int OSNumber = Build.VERSION.SDK_INT;
		String brand = Build.BRAND;
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String stacktrace = getExceptionStack("Uncaught exception...\n", ex);

		AndroidUtil.emailUserLog(context, appTitle+" "+ex.toString(), "Exception for "+version + "\nOn android: " + OSNumber + "\nDevice: " + brand + "/" + manufacturer +"/" + model + "\n" + stacktrace);

		// Skipped when no default handler existed at construction.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
