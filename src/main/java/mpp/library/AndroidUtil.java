/*
 * Static Android helpers used across the app: app title and debug flag, IPv4 address lookup,
 * broadcast registration, email and log sending, dialogs, activity launches, permissions, and
 * service or notification setup. Address lookup keeps static caches: one WifiManager, the last
 * address found, and a pending refresh action that stops refreshes from overlapping. Log sending
 * shares static state in Util.Log with startLogging. startLogging opens the file and stream, the
 * help dialog's Contact button calls sendLog, and sendLog closes the stream and resets every flag,
 * so logging must be started again. Mails go to a chooser, either directly or through an alarm
 * about two seconds later.
 */
package mpp.library;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public class AndroidUtil
{
    public static interface WifiManagerAction
    {
        public void useWifiManager(WifiManager wifiManager);
    }

    /**
     * Recipient list used by every log and contact mail sent from here.
     */
    public static final String MppEmail[] = { "support@contact.example" };

	/**
	 * Returns "package versionName-versionCode", for example "pkg 1.2-5" for version 1.2, code 5.
	 * If the package lookup fails, both parts stay empty and the result is a single space.
	 */
	static public String getApplicationTitle(Context context)
	{
		String title = "";
		String version = "";
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			title = pi.packageName;
			version = pi.versionName + "-" + pi.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return title + " " + version;
	}
    
    static public void setDebugMode(Context context)
    {
        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo != null)
        {
            // Debug stays on if Util.Log.debug was already set, even when the app is not
            // debuggable. Without application info, UserLog is left unchanged.
            UserLog.setDebug((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Util.Log.debug);
        }
    }

    private static Semaphore ownerCheck = new Semaphore(1);
	private static String lastNetworkAddress;
    static private String getNetworkAddress()
    {
        String result = null;
        try
        {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (iface.isUp())
                {
                    for (InterfaceAddress address: iface.getInterfaceAddresses())
                    {
                        if  (address.getAddress() != null && !address.getAddress().isLoopbackAddress() && !address.getAddress().isAnyLocalAddress() && (address.getAddress() instanceof Inet4Address) && address.getAddress().isSiteLocalAddress())
                        {
                            result = address.getAddress().getHostAddress();
                        }
                    }
                }
            }
        }
        catch (SocketException e)
        {
            UserLog.writeLog("Error getting network interfaces ", e);
        }
        if (result == null)
        {
            result = "0.0.0.0";
        }
        if (lastNetworkAddress == null || !lastNetworkAddress.equals(result))
        {
            UserLog.writeLog("Using network address " + result);
        }
        lastNetworkAddress = result;
        return result;
    }

    private static WifiManager wifiManager = null;
    /**
     * Gets the WifiManager lazily and caches it for all later calls, so a context is needed only
     * on the first call. The action runs synchronously on the caller's thread. Returns false,
     * without running the action, when no manager can be obtained, for example when the first call
     * passes a null context.
     */
    public static boolean useWifiManager(Context applicationContext, WifiManagerAction action)
    {
        if (wifiManager == null && applicationContext != null)
        {
            wifiManager = (WifiManager)applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (wifiManager != null)
        {
            action.useWifiManager(wifiManager);
        }
        return wifiManager != null;
    }
    
    private static String ipAddress = null;
    /**
     * Synchronized, so only one thread decodes at a time. Falls back to the interface scan when
     * there is no manager, Wi-Fi is off, or the connection reports address 0.
     */
    synchronized static private String findIpAddress(WifiManager wifiManager)
    {
        WifiInfo wi = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (wifiManager != null && wifiManager.isWifiEnabled())
        {
            int ip = wi.getIpAddress();
            if (ip == 0) return getNetworkAddress();
            // The address is stored little-endian, so the lowest byte is the first octet
            String s = Integer.toBinaryString(ip);
            while (s.length() < 32)
            {
                s = "0" + s;
            }
            String addr4 = s.substring(0, 8);
            String addr3 = s.substring(8, 16);
            String addr2 = s.substring(16, 24);
            String addr1 = s.substring(24, 32);
            int octet1 = Integer.parseInt(addr1, 2);
            int octet2 = Integer.parseInt(addr2, 2);
            int octet4 = Integer.parseInt(addr4, 2);
            int octet3 = Integer.parseInt(addr3, 2);
            return octet1 + "." + octet2 + "." + octet3 + "." + octet4;
        }
        return getNetworkAddress();
    }
    
    /**
     * Holds the refresh action while one is in progress. compareAndSet from null means only one
     * caller starts a refresh at a time.
     */
    static private AtomicReference<WifiManagerAction> ipCheck = new AtomicReference<WifiManagerAction>();
    /**
     * The first call seeds the cache from the interface scan so the result is never null. Because
     * useWifiManager runs the action inline, the refresh completes before the return. A caller
     * that loses the compareAndSet race gets the cached value as it stands.
     */
    static public String getIpAddress(Context applicationContext)
    {
        if (ipAddress == null) ipAddress = getNetworkAddress();
        if (ipCheck.compareAndSet(null, new WifiManagerAction()
        {
            public void useWifiManager(WifiManager wifiManager)
            {
                try
                {
                    ipAddress = findIpAddress(wifiManager);
                }
                finally
                {
                    // Clearing in finally lets later calls refresh again, even if decoding throws.
                    ipCheck.set(null);
                }
            }
        }))
        {
            // With no manager the action never runs, so the pending refresh is cleared here.
            if (!useWifiManager(applicationContext, ipCheck.get())) ipCheck.set(null);
        }
        return ipAddress;
    }

    static public BroadcastReceiver registerBroadcastReceiver(Context context, BroadcastReceiver receiver, String ... filters)
    {
        // All actions go into one filter, so the receiver gets any of them. The same receiver is
        // returned so the caller can unregister it later.
        IntentFilter intentFilter = new IntentFilter();
        for (String filter : filters)
            intentFilter.addAction(filter);
        context.registerReceiver(receiver, intentFilter);
        return receiver;
    }

    static public void sendData(Context context, final String[] recipients, String subject, String body, File attachment)
    {
        // The package name found here forms the FileProvider authority "<package>.provider".
        // FileProvider.getUriForFile throws unless a provider with that authority covers the
        // attachment's directory.
        String packageName = "Content";
        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = pi.packageName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        // A null subject falls back to the application title. Without an attachment, nothing is
        // sent at all.
        subject = subject == null ? AndroidUtil.getApplicationTitle(context) : subject;
        if (attachment != null)
        {
            Intent itSend = new Intent(Intent.ACTION_SEND);
            itSend.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            itSend.setType("text/html");

            if (recipients != null)
                itSend.putExtra(Intent.EXTRA_EMAIL, recipients);
            itSend.putExtra(Intent.EXTRA_SUBJECT, subject);
            itSend.putExtra(Intent.EXTRA_TEXT, body);
            itSend.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, packageName+".provider", attachment));
            itSend.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Currently this attempts to send it asap, plus some delay
            PendingIntent pending = PendingIntent.getActivity(context, 0, Intent.createChooser(itSend, "Send Email"), 0);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The chooser is not started directly. The alarm fires it about 2 seconds after now,
            // on the wall clock, without waking the device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2 * 1000, pending);
        }
    }

    static public void sendData(Context context, final String[] recipients, String subject, String body)
    {
        // An empty body sends nothing. Unlike the attachment overload, a null subject is passed
        // through as is.
        if (body.length() > 0)
        {
            Intent itSend = new Intent(Intent.ACTION_SEND);
            itSend.setType("text/html");

            if (recipients != null)
                itSend.putExtra(Intent.EXTRA_EMAIL, recipients);
            itSend.putExtra(Intent.EXTRA_SUBJECT, subject);
            itSend.putExtra(Intent.EXTRA_TEXT, body);
            // Currently this attempts to send it asap, plus some delay
            PendingIntent pending = PendingIntent.getActivity(context, 0, Intent.createChooser(itSend, "Send Email"), 0);
            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2 * 1000, pending);
        }
    }

    /** Send data containing logging information, including the current log records.
     *
     * @param context - Current activity
     * @param subject - Subject of the email.
     * @param body - Main body of the message, include a description with any other relevant information.
     */
    static public void emailUserLog(Context context, String subject, String body)
    {
        // Three parts are built. sbi is the prompt text, sbh is the header with subject, SDK
        // level, device, IP, time and optional body, and sbl is the log listing. The mail body
        // uses sbi and sbh, while the file holds sbh and sbl.
        final StringBuilder sbi = new StringBuilder("If you have any additional information that may help please add it here.\n\n");
        final StringBuilder sbh = new StringBuilder();
        final StringBuilder sbl = new StringBuilder();
        sbh.append(subject);
        sbh.append("\n");
        sbh.append("UserLog for android: ").append(Build.VERSION.SDK_INT).append("\n");
        sbh.append("Phone: ").append(Build.BRAND).append("/").append(Build.MANUFACTURER).append("/").append(Build.MODEL).append("\n");
        sbh.append("Current IP: ");
        sbh.append(getIpAddress(context));
        sbh.append("\n");
        sbh.append("Local Time: ").append(SimpleDateFormat.getDateTimeInstance().format(new Date()));
        if (body != null) sbh.append("\n\n").append(body);
        sbl.append("\n\nLog\n").append("===\n");

        // Records are appended in reverse order
        final UserLog.LogRecord[] result = UserLog.getLogRecords();
        // Walks the array from its last element down to index 0. The pre-decrement in the index
        // keeps it in range; an empty array appends no records and then reports "0 records".
        for (int lx = result.length; lx > 0;)
        {
            sbl.append(result[--lx].toString()).append('\n');
        }
        sbl.append(result.length).append(" records\n");
        try
        {
            // The header and log go into a fixed-name file in the external cache, so each call
            // overwrites the previous one. The file is then sent as an attachment, with the prompt
            // and header as the mail text.
            final File tmpFile = new File(context.getExternalCacheDir(), "mpp_user.log");
            final PrintStream tmpStream = new PrintStream(new FileOutputStream(tmpFile));
            tmpStream.println(sbh.toString());
            tmpStream.println(sbl.toString());
            tmpStream.flush();
            tmpStream.close();
            AndroidUtil.sendData(context, MppEmail, subject, sbi.toString() + "\n" + sbh.toString(), tmpFile);
        }
        catch (Throwable e)
        {
            Util.Log.wtf(Util.getLogClass(AndroidUtil.class), "Sending log mail", e);
            // On any failure, such as file creation, provider lookup or alarm scheduling, the full
            // header and log go inline into the body with the error text, and are sent without an
            // attachment.
            sbi.append("\nLog send: ").append(e.toString()).append(sbh).append(sbl);
            AndroidUtil.sendData(context, MppEmail, subject, sbi.toString());
        }
    }

    public static void sendLog(Activity context)
    {
        // Does nothing unless startLogging has opened a log file.
        if (Util.Log.logfile == null) return;
        try
        {
            // The stream is flushed and closed before reading or attaching, so every buffered line
            // is in the file.
            Util.Log.logStream.flush();
            Util.Log.logStream.close();

            // attachFile is false only for the temp file in internal cache, which startLogging
            // uses when the external file cannot be opened. That file is read into the mail body
            // and then deleted. The external file is attached instead and is not deleted here,
            // since the delayed chooser still refers to it through its content URI.
            if (!Util.Log.attachFile)
            {
                StringBuilder sb = new StringBuilder();
                BufferedReader bufReader = new BufferedReader(new FileReader(Util.Log.logfile));
                for (;;)
                {
                    String line = bufReader.readLine();
                    if (line == null)
                        break;
                    sb.append(line).append("\n");
                }
                bufReader.close();
                AndroidUtil.sendData(context, MppEmail, context.getPackageName(), sb.toString());
                Util.Log.logfile.delete();
            }
            else
            {
                AndroidUtil.sendData(context, MppEmail, context.getPackageName(), "See attachment",
                    Util.Log.logfile);
            }
        }
        catch (Exception e)
        {
            showErrorDialog(context, "Could not send logfile", e.toString());
        }
        finally
        {
            // Runs whether sending succeeded or not. Logging stops, so the Contact button goes
            // back to plain email until startLogging is called again.
            Util.Log.logStream = null;
            Util.Log.logfile = null;
            Util.Log.attachFile = false;
            Util.Log.debug = false;
        }
    }

    /**
     * If this textview has too much information to show, turn on the
     * 'selected' version of a textview, which keeps the displayed text but
     * makes the values scroll.
     */
    static public void setMarqueeScrolling(TextView view)
    {
        // The current colour is saved before selecting and set back afterwards, so a
        // selected-state colour from a colour list doesn't replace it. The marquee only runs while
        // the view is selected and single-line. A repeat limit of -1 makes it repeat forever.
        final int textcolor = view.getCurrentTextColor();
        view.setSelected(true);
        view.setSingleLine();
        view.setTextColor(textcolor);
        view.setMarqueeRepeatLimit(-1);
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setHorizontallyScrolling(true);
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, only by OK. If show throws, for
     * example when the context can no longer display windows, the error is logged and null is
     * returned, so callers must allow for null.
     */
    static public AlertDialog showErrorDialog(final Context context, String title, String message)
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title).setIcon(android.R.drawable.stat_notify_error).setMessage(message)
            .setCancelable(false).setPositiveButton(android.R.string.ok, null);
        try
        {
            return alertDialogBuilder.show();
        }
        catch (Exception e)
        {
            Util.Log.w(Util.getLogClass(context), "Could not show dialog", e);
            return null;
        }
    }

    static public void startMarketActivity(final Context context, String appId)
    {
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        // Opens the app's store page through the market: scheme. If no activity handles it, an
        // error dialog is shown instead of throwing.
        goToMarket.setData(Uri.parse("market://details?id=" + appId));
        try
        {
            context.startActivity(goToMarket);
        }
        catch (Exception e)
        {
            showErrorDialog(context, "Cannot open browser", e.toString());
        }
    }

    public static AlertDialog showHelpDialog(Activity activity, View helpView, int logCard)
    {
        // A null docsAlt makes the More button open the default help URL.
        return showHelpDialog(activity, helpView, logCard, null);
    }

    public static AlertDialog showHelpDialog(final Activity activity, View helpView, int logCard, String docsAlt)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String applicationTitle = getApplicationTitle(activity);
        // A logCard of 0, or an id not found in helpView, leaves the view without a long-press
        // hook. Otherwise, a long press on that view starts debug logging.
        View logCardView = logCard == 0 ? null : helpView.findViewById(logCard);
        if (logCardView != null)
        {
            logCardView.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    // Start debug logging
                    startLogging(activity);
                    return true;
                }
            });
        }
        return builder.setTitle(applicationTitle).setPositiveButton("Ok", null)
                // Show the docs for this topic on the web.
                .setNeutralButton("More", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startWebActivity(activity, docsAlt == null ? "http://help.example/" : docsAlt);
                    }
                }).setNegativeButton("Contact", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // While logging is active, Contact sends the log instead of opening a
                        // plain email, which ends the logging session through sendLog.
                        if (Util.Log.logfile == null)
                        {
                            startEmailMeActivity(activity, "Question about " + applicationTitle);
                        }
                        else
                        {
                            sendLog(activity);
                        }
                    }
                }).setView(helpView).show();
    }

    /**
     * Opens a chooser with a fixed greeting and the support recipients. A failure to start it is
     * shown as an error dialog.
     */
    static public void startEmailMeActivity(Context context, String subject)
    {
        final Intent itSend = new Intent(Intent.ACTION_SEND);
        itSend.setType("text/html");
        itSend.putExtra(Intent.EXTRA_EMAIL, MppEmail);
        itSend.putExtra(Intent.EXTRA_SUBJECT, subject);
        itSend.putExtra(Intent.EXTRA_TEXT, "Hi Alex: ");
        try
        {
            context.startActivity(Intent.createChooser(itSend, "Send Email"));
        }
        catch (Exception e)
        {
            showErrorDialog(context, "Cannot send email", e.toString());
        }
    }

    /** Send an explicit user intent to start logging, confirmed via toast */
    public static void startLogging(Context context)
    {
        try
        {
            // The first call opens a fresh log file. A call made while logging is already running
            // only turns on detailed debug output.
            if (Util.Log.logfile == null)
            {
                // Uses a fixed name in external cache, which sendLog can attach through the
                // FileProvider, so attachFile is true.
                Util.Log.logfile = new File(context.getExternalCacheDir(), "mpp_debug.log");
                try {
                    Util.Log.logStream = new PrintStream(new FileOutputStream(Util.Log.logfile));
                    Util.Log.attachFile = true;
                } catch (FileNotFoundException e)
                {
                    // If external write isn't enabled in app for manifest, use internal cache
                    Util.Log.logfile = File.createTempFile("mpp", ".log", context.getCacheDir());
                    Util.Log.attachFile = false;
                    Util.Log.logStream = new PrintStream(new FileOutputStream(Util.Log.logfile));
                }
                Toast.makeText(context, "Logging started, use Contact button when complete", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Util.Log.debug = true;
                Toast.makeText(context, "Detailed logging enabled, use Contact button when complete",
                    Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            // Any failure clears both flags and reports the error in a long toast. logfile may
            // still be set.
            Util.Log.debug = false;
            Util.Log.attachFile = false;
            Toast.makeText(context, "Could not start logging: " + e, Toast.LENGTH_LONG).show();
        }
    }

    static public void startWebActivity(final Context context, final String url)
    {
        final Intent goToWeb = new Intent(Intent.ACTION_VIEW);
        goToWeb.setData(Uri.parse(url));
        try
        {
            // Any failure to start, such as no handler for the URL, is shown as an error dialog
            // instead of propagating.
            context.startActivity(goToWeb);
        }
        catch (Exception e)
        {
            showErrorDialog(context, "Cannot open browser", e.toString());
        }
    }

    public static boolean isAppInstalled(Context applicationContext, String packageName)
    {
        PackageManager pm = applicationContext.getPackageManager();
        try
        {
            // Any Throwable, including NameNotFoundException for a missing package, counts as not
            // installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    public static boolean checkPermission(final Activity activity, final boolean ask, final int code, String ... permissions)
    {
        final List<String> neededList = new ArrayList<String>();
        for (String permission : permissions)
        {
            // Collects only the permissions that are not yet granted, so the request asks for just
            // those.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
            {
                neededList.add(permission);
            }
        }
        if (neededList.size() > 0 && ask)
        {
            // The toast is posted to the UI thread, so this method may be called off it. The grant
            // result arrives later in the activity's permission callback, tagged with code.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(activity, "Requesting " + neededList.toString(), Toast.LENGTH_SHORT).show();
                }
            });
            ActivityCompat.requestPermissions(activity, neededList.toArray(new String[0]), code);
        }
        // Reflects the state at call time only, so it is false even when a request was just made.
        // No permissions at all gives true.
        return neededList.size() == 0;
    }

    public static String to3339Time(long when)
    {
        Time rfc3339 = new Time();
        rfc3339.set(when);
        // Converts epoch milliseconds to an RFC 3339 timestamp in the Time object's default
        // timezone. false asks for a full date-time rather than a date only.
        return rfc3339.format3339(false);
    }

    /**
     * Starts a service, as a foreground service from Oreo on. From P on the
     * FOREGROUND_SERVICE permission is required; without it an error is logged
     * and the service is not started.
     *
     * @param context Needed to start a service and check for permissions
     * @param serviceIntent The intent passed to the service we are about to start
     */
    public static void startForegroundService(final Context context, Intent serviceIntent)
    {
        Log.d("AndroidUtil", "startForegroundService");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    && ContextCompat.checkSelfPermission(context, "android.permission.FOREGROUND_SERVICE")
                       != PackageManager.PERMISSION_GRANTED)
            {
                UserLog.writeError("Application requires ForegroundService Permission");
            }
            else
            {
                UserLog.writeDebug("startForegroundService " + serviceIntent);
                context.startForegroundService(serviceIntent);
            }
        }
        else
        {
            // Before Oreo, a plain startService is used, with no foreground requirement or
            // permission check.
            context.startService(serviceIntent);
        }
    }

    /**
     * Create a notification channel for the Notification Manager on Oreo or later.
     * The channelId can be used to turn on/off notifications in Settings.
     *  @param context Used to create a NotificationChannel
     * @param name Name of the channel as presented to user in Settings
     * @param description Description of the channel as presented to user in Settings
     * @param channelId Unique channel ID
     */
    public static void createNotificationChannel(Context context, String name, String description, String channelId)
    {
        // Does nothing before Oreo or with a null context, since notification channels only exist
        // from Oreo on.
        if (context != null &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
