package mpp.library;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 This class implements a User Log -- a log visible to the user.<br />
 Logs are writable from any thread.
 In addition to visible logs to the user, it provides a set of static writeLog functions for system logging and
 provides a quick way to log exceptions and errors.&nbsp;<br /> &nbsp;It provides LogWatcher that can be used
 to notify UIs and update a log list view.
 */

public class UserLog {
	/**
	 * Tag used for system log output, for example "mppUserLog".
	 */
	public static String LogClass = Util.getLogClass(UserLog.class);
	private static boolean debug = false;
	public static boolean isDebug() {
		return debug;
	}
	public static void setDebug(boolean debugState) {
		debug = debugState;
		// This record is added to the user log on every call, but goes to the system log only when
		// debug is now true.
		writeDebug("UserLog.debug="+debug);
	}
	
	public static synchronized void clear() {
		int max = logs.size();
		logs.clear();
		// Reports removal as one range, from index 0 with the size before clearing.
		if (logWatcher != null) logWatcher.recordsRemoved(0, max);
	}
	
	/**
	 * Trimming keeps MaxRecords*2/3 records, for example 2000 of 3001 when the limit is 3000.
	 */
	public static int MaxRecords = 3000;				// maxRecords is  the maximum number of log records to hold.
	private static ArrayList<LogRecord> logs = new ArrayList<LogRecord>(MaxRecords);
	private static LogWatcher logWatcher = null;
	
	private static LogRecord doWriteLog(String logRecord, Type type) {
		return doWriteLog(logRecord, type, null);
	}
	
	/**
	 * Synchronized on the class so adding and trimming never interleave between threads; the
	 * watcher is called while that lock is held.
	 */
	private static synchronized LogRecord doWriteLog(String logRecord, Type type, Throwable throwable) {
		LogRecord r = new LogRecord(System.currentTimeMillis(), logRecord, type);
		logs.add(r);
		if (debug) {
			switch (r.getType()) {
				case error:
					if (throwable == null) Log.e(LogClass+" "+r.getType().toString(), r.toString());
					else Log.e(LogClass+" "+r.getType().toString(), r.toString(), throwable);
					break;
				case warning:
					if (throwable == null) Log.w(LogClass+" "+r.getType().toString(), r.toString());
					else Log.w(LogClass+" "+r.getType().toString(), r.toString(), throwable);
					break;
				case debug:
					if (throwable == null) Log.d(LogClass+" "+r.getType().toString(), r.toString());
					else Log.d(LogClass+" "+r.getType().toString(), r.toString(), throwable);
					break;
				// Types without their own case, such as normal, in, out and json, go to verbose
				// output and leave out the throwable.
				default: Log.v(LogClass+" "+r.getType().toString(),r.toString()); break;
			}
		}
		// The watcher sees the new record before any trim, so its removal count includes the
		// oldest records it has already been told about.
		if (logWatcher != null) logWatcher.logRecordAdded(r);
		// once over the limit keep only the newest two thirds of MaxRecords
		if (logs.size() > MaxRecords) {
			int oldLogCount = logs.size();
			ArrayList<LogRecord> oldLogs = logs;
			// A new list replaces the old one rather than trimming it in place; copies taken
			// earlier stay unchanged.
			logs = new ArrayList<LogRecord>();
			logs.addAll(oldLogs.subList(oldLogCount-(MaxRecords*2/3), oldLogCount));
			// With the limit at 3000 and 3001 records, 1001 records are reported removed starting
			// at index 0.
			if (logWatcher != null) logWatcher.recordsRemoved(0, oldLogCount-(MaxRecords*2/3));
		}
		return r;
	}
	
	/**
	 RETURN LogRecords (copy) in reverse order
	 @return LogRecord[] logs
	 */
	public static LogRecord[] getLogRecords() {
		ArrayList<LogRecord> reverse;
		// Only the copy happens under the lock; reversing works on a private list so writers are
		// not held up.
		synchronized (UserLog.class) {
			reverse = new ArrayList<>(logs);
		}
		Collections.reverse(reverse);
		return reverse.toArray(new LogRecord[0]);
	}
	
	/**
	 setLogWatcher to observe future records added
	 @param logWatcher
	 */
	public static void setLogWatcher(LogWatcher logWatcher) {
		UserLog.logWatcher = logWatcher;
	}
	
	public static LogRecord writeLog(String logString) {
		return doWriteLog(logString, Type.normal);
	}
	
	public static LogRecord writeException(String logString, Throwable throwable) {
		// Always writes to the system log, whatever the debug flag.
		Log.wtf(LogClass, "Error", throwable);
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return doWriteLog(logString+": "+throwable.toString()+"\n"+sw.toString(), Type.error);
	}
	
	public static LogRecord writeError(String logString) {
		return doWriteLog(logString, Type.error);
	}
	
	public static LogRecord writeLog(String logString, Throwable throwable) {
		// Despite the name, this writes an error record rather than a normal one.
		return doWriteLog(logString+": "+throwable.toString(), Type.error, throwable);
	}
	
	public static LogRecord writeWarning(String logString, Throwable throwable) {
		return doWriteLog(logString+": "+throwable.toString(), Type.warning, throwable);
	}
	
	public static LogRecord writeWarning(String logString) {
		return doWriteLog(logString, Type.warning);
	}
	
	public static LogRecord writeDebug(String logString) {
		return doWriteLog(logString, Type.debug);
	}
	
	// Types
	public interface LogWatcher {
		void logRecordAdded(LogRecord logRecord);
		void recordsRemoved(int index, int count);
	}
	
	public enum Type { normal, in, out, error, warning, json, debug }
	
	public static class LogRecord {
		public Type getType() {return type;}
		public long time;
		public String event;
		public Type type;
		
		LogRecord(long time,String event,Type type) {
			this.time = time;
			this.event = event;
			this.type = type;
		}
		@SuppressLint("SimpleDateFormat")
		String toShortString() {
			SimpleDateFormat dateTime = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			return dateTime.format(time)+" "+event;
		}
		
		@Override @SuppressLint("SimpleDateFormat")
		public String toString() {
			SimpleDateFormat dateTime = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
			return dateTime.format(time)+" "+event;
		}
	}
}
