package mpp.library;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 Commonly Used Utilities
 - Wrappers for Log that check the debug flag and can also write to a stream.
 - Static methods for API expressions
 */
public class Util {
	public static String getLogClass(Class<?> cls) {
		// For example a class named Foo gives "mppFoo".
		return "mpp" + cls.getSimpleName();
	}
	
	public static String getLogClass(Object obj) {
		return getLogClass(obj.getClass());
	}
	
	/**
	 GET string given an JsonObject and a key
	 @param json JsonObject
	 @param key String
	 @return :String or null.
	 */
	public static String get(JsonObject json, String key) {
		return get(json, key, (String) null);
	}
	
	/**
	 GET string given an JsonObject and a key
	 @param json JsonObject
	 @param key Enum, its name is used as the key
	 @return :String or null.
	 */
	public static String get(JsonObject json, Enum<?> key) {
		return get(json, key.toString());
	}
	
	/**
	 GET string given an JsonObject and a key
	 @param json JsonObject
	 @param key 		String
	 @return the value as a String or defaultValue if key not found
	 */
	public static String get(JsonObject json, String key, String defaultValue) {
		// Missing keys and JSON nulls both give the default; a value that is an array or object
		// can still throw from getAsString.
		if (json != null && json.has(key) && !json.get(key).isJsonNull()) return json.get(key).getAsString();
		return defaultValue;
	}
	
	/**
	 GET float given an JsonObject and key
	 @param json JsonObject
	 @param key		String
	 @param defaultValue float
	 @return the value as a float
	 *
	 */
	public static Float get(JsonObject json, String key, Float defaultValue) {
		try {
			// A value that does not parse as a number gives the default instead of throwing.
			if (json != null && json.has(key) && !json.get(key).isJsonNull()) return json.get(key).getAsFloat();
		} catch (NumberFormatException ignored) {
		}
		return defaultValue;
	}
	
	/**
	 GET float given an JsonObject and key
	 @param json JsonObject
	 @param key		Enum, its name is used as the key
	 @param defaultValue float
	 @return the value as a float
	 *
	 */
	public static Float get(JsonObject json, Enum<?> key, Float defaultValue) {
		return get(json, key.toString(), defaultValue);
	}
	
	/**
	 Convert an input stream to a string
	 * @param s: InputStream
	 * @throws IOException
 	 * @return  String or ""
		 */
	public static String readStream(InputStream s) throws IOException {
		// No stream? Just return
		if (s == null) return "";
		
		// Otherwise, make the string
		byte[] block = new byte[1024];
		int read;
		// The bytes are decoded once, so a character split between two reads stays whole.
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		while ((read = s.read(block)) != -1) buff.write(block, 0, read);
		return buff.toString();
	}
	
	public static void writeStream(OutputStream outStream, byte[] data) throws IOException {
		// The stream is closed even when write throws, so the caller must not use it afterwards.
		try {
			outStream.write(data);
		} finally {
			outStream.close();
		}
	}
	
	/**
	 Log wrappers: d, i and v write to the system log only when debug is set,
	 all levels are also written to logStream when it is set.
	 */
	public static class Log {
		/**
		 Debug flag enables writing Util.Log.d/i/v to the system log, optionally limited to tags.
		 */
		public static boolean debug = false;
		public static boolean attachFile = false;
		public static PrintStream logStream = null;
		public static File logfile = null;
		private static String[] tags = null;
		private static DateFormat dateTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		
		private static boolean isDebug(String tag) {
			if (!debug) return false;
			// No tag filter means every tag is logged while debug is on.
			if (tags == null) return true;
			for (String t : tags) if (t.equals(tag)) return true;
			return false;
		}
		
		public static int d(String tag, String msg) {
			if (logStream != null) logToStream(tag, "D", msg);
			if (isDebug(tag)) return android.util.Log.d(tag, msg); else return 0;
		}
		
		public static int i(String tag, String msg) {
			if (logStream != null) logToStream(tag, "I", msg);
			if (isDebug(tag)) return android.util.Log.i(tag, msg); else return 0;
		}
		
		public static int v(String tag, String msg) {
			if (logStream != null) logToStream(tag, "V", msg);
			if (isDebug(tag)) return android.util.Log.v(tag, msg); else return 0;
		}
		
		public static int w(String tag, String msg, Throwable err) {
			if (logStream != null) logToStream(tag, "W", msg, err);
			if (isDebug(tag)) return android.util.Log.w(tag, msg, err);
			else return android.util.Log.w(tag, msg+" "+err);
		}
		
		private static void logToStream(String tag, String lvl, String msg) {
			if (logStream != null)logToStream(tag, lvl, msg, null);
		}
		
		private static synchronized void logToStream(String tag, String lvl, String msg, Throwable err) {
			if (logStream != null) {
				// Extra lines are indented so a multi-line message stays under its own header in
				// the stream.
				msg = msg.replaceAll("\n", "\n\t\t\t");
				logStream.println(lvl + "\t" + dateTimeFormat.format(new Date())+ "\t" + tag + "\t" + msg);
				if (err != null) {
					logStream.println("\t\t" + err);
					for (StackTraceElement e : err.getStackTrace()) logStream.println("\t\t\t" + e);
				}
			}
		}
		
		public static int wtf(String tag, String msg, Throwable err) {
			if (logStream != null) logToStream(tag, "WTF!!!", msg, err);
			// Always written at error level to the system log, whatever the debug flag.
			return android.util.Log.e(tag, "WTF!!! " + msg, err);
		}
	}
	
	/** check if error message was caused by an authentication error
	 @param message
	 @return true/false
	 */
	public static boolean isAuthorizationError(String message) {
		if (message == null) return false;
		message = message.toLowerCase();
		// The check is a case-insensitive substring match, so any message containing one of these
		// words counts.
		return message.contains("authorization") || message.contains("authorisation") || message.contains("authenticate");
	}
	
	
	/**
	 check if exception was caused by an authentication error
	 @param throwable (uses exception message)
	 @return true/false
	 */
	public static boolean isAuthorizationError(Throwable throwable) {
		// A throwable whose message is null gives false.
		return isAuthorizationError(throwable.getMessage());
	}
}
