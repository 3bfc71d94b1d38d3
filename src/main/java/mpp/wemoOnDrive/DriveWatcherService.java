/*
 * Runs a foreground Android service that connects broadcasts from a local automation manager to a
 * DriveWatcher and to an HTTP relay. State events, state snapshots, errors and log requests arrive
 * as intents in onStartCommand. They are checked for duplicates per UDN and folded into one static
 * Status, which is written through the watcher and can also be forwarded as events. Commands come
 * from Drive comments or COMMAND intents; handleCommand either acts on them here or rebroadcasts
 * them. A refresh cycle, guarded by refreshingStatus and re-entered by an hourly CHECK_STATUS
 * alarm, asks for fresh states. postHome then sends the status JSON to the relay, skipping
 * unchanged payloads unless a sync is pending.
 */
package mpp.wemoOnDrive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.google.api.services.drive.model.Comment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import mpp.library.AndroidUtil;
import mpp.library.EmailUncaughtException;
import mpp.library.UserLog;
import mpp.library.Util;

public class DriveWatcherService extends Service {
    /**
     * Registered by start for the listed actions; it sends each broadcast on to the service so it
     * is handled in onStartCommand.
     */
    public static class DriveWatcherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // setClass keeps the action and extras, so onStartCommand dispatches on the same
            // action string the broadcast carried.
            intent.setClass(context, DriveWatcherService.class);
            AndroidUtil.startForegroundService(context, intent);
        }
    }
    private final static String LogClass = Util.getLogClass(DriveWatcherService.class);
    /**
     * One Status shared by every instance and thread; handlers lock on it while folding events in,
     * and stop clears it.
     */
    private final static Status status = new Status();
    /**
     * Action names dispatched in onStartCommand. RESTART and COMMAND are not in the receiver's
     * filter list, so they arrive only through intents sent straight to the service.
     */
    public static String CHECK_COMMANDS = "mpp.wemoOnDrive.CheckCommands";
    public static String ApplicationName = "WemoOnDrive";
    public static String RESTART = "mpp.wemoOnDrive.Restart";
    public static String BACKUP_LOG = "mpp.wemoOnDrive.BackupLog";
    public static String CHECK_STATUS = "mpp.wemoOnDrive.CheckStatus";
    public static String LOG_EVENT = "mpp.wemoOnDrive.LogEvent";
    public static String COMMAND = "mpp.wemoOnDrive.Command";
    /**
     * Created lazily by getDriveWatcher and set back to null by stop, so the next getDriveWatcher
     * call after a stop builds a new watcher.
     */
    private static DriveWatcher driveWatcher = null;
    /**
     * Cached preference, re-read only when getDriveWatcher finds no watcher and creates one; event
     * handlers test this cache rather than the stored preference.
     */
    private static boolean isDriveLoggingEnabled = false;
    /**
     * Last event seen for each UDN, used by isDuplicateEvent; each event with a UDN replaces the
     * stored entry, duplicate or not.
     */
    private static HashMap<String, JsonObject> events = new HashMap<>();
    /**
     * True while a refresh request waits for its state reply; set by refresh and cleared by the
     * first reply, by the 10-second timeout, by start or by stop.
     */
    private static AtomicBoolean refreshingStatus = new AtomicBoolean(false);
    private static DriveWatcherService instance = null;
    private static DriveWatcherReceiver receiver = null;
    /**
     * Device JSON last broadcast by updateForeground, so an unchanged discovery payload is not
     * sent again.
     */
    private static String lastDiscovery = null;
    /**
     * Error text from the last failed post or missing license; getStatusMessage shows it as
     * standby until a successful post, stop, or a postHome call with the integration off clears
     * it.
     */
    private static String postHomeError = null;
    /**
     * Single thread, so start's alarm-and-refresh task and postHome's HTTP posts run one at a time
     * in the order they were submitted.
     */
    private ScheduledExecutorService commandExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Cached pool for Drive calls and discovery broadcasts that may block; its tasks have no
     * ordering between them.
     */
    private ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
    /**
     * Text and icon last shown in the notification; startForeground compares against them to skip
     * rebuilding, and a null text forces a rebuild.
     */
    private String currentForeground = null;
    private int currentIcon = 0;
    /**
     * Time of the last refresh request, compared in refresh against a 10000 ms timeout.
     */
    private long refreshStarted = 0;
    /**
     * False after start or a refresh timeout; the first updateStatus call afterwards sets it, logs
     * that the server responds, and updates the foreground state.
     */
    private boolean refreshReceived = false;
    /**
     * Snapshot of the error-logging preference taken in start; while true, routine event and
     * refresh logs are suppressed.
     */
    private boolean errorLoggingOnly = false;
    /**
     * Status JSON of the last successful post; postHome skips an identical payload unless a sync
     * is pending, and the POSTHOME command nulls it to force a post.
     */
    private String lastPost = null;
    /**
     * Set on the main thread and cleared on the command thread, hence volatile; it starts true, so
     * the first successful post carries the sync query.
     */
    private volatile boolean requestSync = true;

    /**
     * Each constant's name is used, exactly as written, as an intent extra key or JSON property
     * key, which is why the cases are mixed.
     */
    public enum VALUES {
        NAME,
        UDN,
        STATE,
        STATES,
        CHANGE,
        TIME,
        ERROR,
        VALUE,
        POWER,
        TRIGGER,
        MESSAGE,
        rules,
        description,
        states,
        version,
        time,
        events,
        command
    }

    /**
     * Records itself in the static instance so static helpers such as updateForeground can reach
     * the running service.
     */
    public DriveWatcherService() {
        super();
        UserLog.writeLog("Created " + this.getClass().getSimpleName());
        instance = this;
    }

    public static DriveWatcherService getInstance() {
        return instance;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Builds the watcher under the class lock from ApplicationName and the stored location name,
     * and re-reads the drive logging preference at that time. Firebase setup is tried only on this
     * creation path, and only when there is no token yet.
     */
    public static DriveWatcher getDriveWatcher(Context context) {
        if (driveWatcher == null) {
            synchronized(DriveWatcherService.class) {
                if (driveWatcher == null) {
                    driveWatcher = new DriveWatcher(context, ApplicationName, getLocationName(context));
                }
                isDriveLoggingEnabled = isDriveLoggingEnabled(context);
            }
            if (Firebase.getToken() == null) Firebase.setupFirebase(context);
        }
        return driveWatcher;
    }

    /**
     * Stores the map as JSON text and also pushes it into Status, so it takes effect without a
     * restart; apply writes asynchronously.
     */
    public static void setGoogleHomeMap(Context context, JsonObject map) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.googleHomeMap), map.toString());
        editor.apply();
        Status.setGoogleHomeMap(map);
    }

    /**
     * Returns an empty object when nothing is stored, so callers always get an object rather than
     * null.
     */
    public static JsonObject getGoogleHomeMap(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String payload = preferences.getString(context.getString(R.string.googleHomeMap), null);
        if (payload == null) return new JsonObject();
        return new JsonParser().parse(payload).getAsJsonObject();
    }

    /**
     * The location name names the watcher and the rules file and is part of the UDN, the discovery
     * entry and the post header; start does nothing while it is unset.
     */
    public static void setLocationName(Context context, String locationName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.locationName), locationName);
        editor.apply();
    }

    public static String getLocationName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(context.getString(R.string.locationName), null);
    }

    public static boolean isErrorLogging(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.errorLogging), false);
    }

    /**
     * Defaults to Monthly; getNextBackupTime compares the value against the enum names.
     */
    public static String getBackupPeriod(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(context.getString(R.string.loggingBackup), BackupPeriods.Monthly.toString());
    }

    public static void setLastBackup(Context context, long timestamp) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(context.getString(R.string.lastBackup), timestamp);
        editor.apply();
    }

    /**
     * When nothing is stored (0), the first call stamps the current time and saves it, so the next
     * backup is counted from first use, not from the epoch.
     */
    public static long getLastBackup(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long lastBackup = preferences.getLong(context.getString(R.string.lastBackup), 0);
        if (lastBackup == 0) {
            lastBackup = System.currentTimeMillis();
            setLastBackup(context, lastBackup);
        }
        return lastBackup;
    }

    public static boolean isDriveLoggingEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.driveLogging), false);
    }

    /**
     * The same request code, component and action every time, so this matches the PendingIntent
     * given to setRepeating and lets stop cancel that alarm.
     */
    private static PendingIntent getPeriodicWakeupIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, DriveWatcherService.class).setAction(CHECK_STATUS), 0);
    }

    /**
     * Cancels the hourly alarm, ends the Drive client with the given message and flag, drops the
     * watcher, and clears the refresh flag, status and post error. The receiver and executors stay
     * alive; RESTART calls this and then start.
     */
    public synchronized static void stop(Context context, String logMessage, boolean logicalDelete) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(getPeriodicWakeupIntent(context));
        if (driveWatcher != null) driveWatcher.terminateDriveClient(logMessage, logicalDelete);
        driveWatcher = null;
        refreshingStatus.set(false);
        status.clear();
        postHomeError = null;
        UserLog.writeLog("Stopped DriveWatcherService");
    }

    public static void storeRules(Context context, String rules) throws IOException {
        // An empty or missing file becomes an IOException, which the STORE_RULES command turns
        // into its failure result.
        if (rules == null || rules.length() == 0) throw new IOException("Fetch failed, file was empty");
        Intent intent = new Intent("mpp.android.WemoRules.StoreRules").putExtra(VALUES.rules.toString(), rules);
        context.sendBroadcast(intent);
    }

    private enum BackupPeriods {
        Daily,
        Weekly,
        Monthly
    }

    /**
     * Truncates the last backup time to midnight, then moves it forward by the period. For a last
     * backup on a Wednesday at 14:20, Daily gives Thursday 00:00 and Weekly gives the following
     * Monday 00:00. Monthly, and any value not matching Daily or Weekly, gives the 1st of the next
     * month at 00:00.
     */
    public static long getNextBackupTime(Context context) {
        String backupPeriod = getBackupPeriod(context);
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(getLastBackup(context));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (BackupPeriods.Daily.toString().equals(backupPeriod)) calendar.add(Calendar.DAY_OF_MONTH, 1);
        else if (BackupPeriods.Weekly.toString().equals(backupPeriod)) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }
        else {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * State picks the notification icon in startForeground and becomes the discovery "state";
     * message is the text shown.
     */
    static class StatusMessage {
        String message;
        String state;
    }

    /**
     * Tests the conditions in a fixed order and the first match wins, so a status error hides a
     * missing Firebase token, for example. It reports "on" only when the watcher is ready and
     * getLastStatusUpdate is nonzero; otherwise the result is off, error, standby or unknown.
     */
    private static StatusMessage getStatusMessage(Context context) {
        StatusMessage statusMessage = new StatusMessage();
        if (driveWatcher == null) {
            statusMessage.state = "off";
            statusMessage.message = "Not Running";
        }
        else if (DriveWatcher.getAccountName(context) == null) {
            statusMessage.state = "off";
            statusMessage.message = "not logged in";
        }
        else if (driveWatcher.getStatusError() != null) {
            statusMessage.message = driveWatcher.getStatusError();
            statusMessage.state = "error";
        }
        else if (!Firebase.hasToken()) {
            statusMessage.message = "no firebase";
            statusMessage.state = "error";
        }
        else if (driveWatcher.getLoggingError() != null) {
            statusMessage.message = driveWatcher.getLoggingError();
            statusMessage.state = "standby";
        }
        else if (getPostHomeError() != null) {
            statusMessage.message = getPostHomeError();
            statusMessage.state = "standby";
        }
        else if (!driveWatcher.isReady()) {
            statusMessage.message = "Not Ready";
            statusMessage.state = "standby";
        }
        else if (driveWatcher.getLastStatusUpdate() != 0) {
            statusMessage.message = "Running";
            statusMessage.state = "on";
        }
        else {
            statusMessage.message = "Starting...";
            statusMessage.state = "unknown";
        }
        return statusMessage;
    }

    /**
     * Compared with the "udn" extra of device Command intents, so only GetState requests for this
     * location get an answer; a null location gives a UDN ending in "null".
     */
    private static String getUdn(Context context) {
        return "LocalSensor_OnDrive_" + getLocationName(context);
    }

    /**
     * Describes this location as a single device carrying the account name plus the state and
     * message from statusMessage.
     */
    private static String getDiscovery(Context context, StatusMessage statusMessage) {
        JsonArray devices = new JsonArray();
        JsonObject device = new JsonObject();
        device.addProperty("udn", getUdn(context));
        device.addProperty("name", "Device " + getLocationName(context));
        device.addProperty("location", DriveWatcher.getAccountName(context));
        if (statusMessage.message != null) device.addProperty("message", statusMessage.message);
        if (statusMessage.state != null) device.addProperty("state", statusMessage.state);
        devices.add(device);
        return (devices.size() == 0) ? null : devices.toString();
    }

    private static void sendDiscoveryIntent(Context context, String deviceJson) {
        if (deviceJson != null) {
            Intent intent = new Intent("mpp.android.devices.Discovery");
            intent.putExtra("devices", deviceJson);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Acts only while an instance exists. The notification is shown while the active preference is
     * true (the default); otherwise it is removed and currentForeground is nulled so a later
     * activation rebuilds it. Discovery is rebroadcast only when the JSON differs from the last
     * one sent, for example when the state moves from standby to on.
     */
    public static void updateForeground(Context context) {
        if (instance != null) {
            StatusMessage statusMessage = getStatusMessage(context);
            if (instance.isActive()) instance.startForeground(statusMessage);
            else {
                instance.currentForeground = null;
                instance.stopForeground(true);
            }
            String devices = getDiscovery(context, statusMessage);
            if (lastDiscovery == null || !lastDiscovery.equals(devices)) {
                sendDiscoveryIntent(context, devices);
                lastDiscovery = devices;
            }
        }
    }

    /**
     * True once a status has been written since the last start or refresh timeout.
     */
    public boolean isRefreshReceived() {
        return refreshReceived;
    }

    /**
     * Reached through the BACKUP_LOG action; it may create the watcher if none exists.
     */
    private void requestArchive() {
        UserLog.writeLog("Log archive requested...");
        DriveWatcher driveWatcher = getDriveWatcher(this);
        if (driveWatcher != null) driveWatcher.archiveLog();
    }

    /**
     * Defaults to true, so the service runs in the foreground and sets the hourly alarm unless the
     * user turned it off.
     */
    private boolean isActive() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(getString(R.string.active), true);
    }

    /**
     * Defaults to true, so a device boot starts the service unless the user opted out.
     */
    private boolean isStartOnBoot() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(getString(R.string.startOnBoot), true);
    }

    /**
     * Loads the stored map into Status and installs the uncaught-exception handler before any
     * work. The widget shows "Starting" until startForeground replaces it.
     */
    @Override
    public void onCreate() {
        AndroidUtil.setDebugMode(this);
        Status.setGoogleHomeMap(getGoogleHomeMap(this));
        Thread.setDefaultUncaughtExceptionHandler(new EmailUncaughtException(this));
        AoDWidget.updateStatus(this, "Starting", R.mipmap.ondrive_warning);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Uses logicalDelete true here, where RESTART passes false. shutdown lets tasks already queued
     * on both executors finish.
     */
    @Override
    public void onDestroy() {
        stop(this, "DriveWatcherService destroy", true);
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        AoDWidget.updateStatus(this, "Stopped", R.mipmap.ondrive_error);
        commandExecutor.shutdown();
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Unlike updateForeground, this sends even when nothing changed and leaves lastDiscovery
     * alone; the work runs on the background pool.
     */
    private void sendDiscoveryIntent() {
        backgroundExecutor.submit(() -> sendDiscoveryIntent(DriveWatcherService.this, getDiscovery(DriveWatcherService.this, getStatusMessage(DriveWatcherService.this))));
    }

    /**
     * Dispatches on the action string and always ends by updating the foreground state and
     * returning START_STICKY. A system restart with a null intent skips dispatch, while a non-null
     * intent with no action calls start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = (intent == null) ? null : intent.getExtras();
        // Logs the action and any non-empty extras for each start command.
        Util.Log.i(LogClass, "onStartCommand " + intent + ((intent == null) ? "" : (" action=" + intent.getAction())) + ((bundle == null || bundle.isEmpty()) ? "" : (" " + bundle.toString())));
        if (intent != null) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // Started by boot, behavior based on user preference
                if (isStartOnBoot()) start("System Boot");
            } else if (CHECK_STATUS.equals(intent.getAction())) {
                // Reached hourly from the alarm. The refresh call also notices a refresh stalled
                // for over 10 s. With drive logging on, it restarts a watcher that is missing or
                // not ready, or else tells it to send events. A true "sync" extra makes the next
                // post carry the sync query.
                refresh();
                if (isDriveLoggingEnabled(this)) {
                    DriveWatcher driveWatcher = getDriveWatcher(this);
                    if (driveWatcher == null || !driveWatcher.isReady())
                        start("CheckStatus - not running");
                    else driveWatcher.sendEvents();
                }
                if (intent.getBooleanExtra("sync", false)) requestSync = true;
                GoogleHomeActivity.isLicenseVerified(this);
            } else if ("mpp.android.WemoManager.StateEvent".equals(intent.getAction())) {
                handleStateEvent(intent);
            } else if ("mpp.android.WemoManager.PostDataEvent".equals(intent.getAction())) {
                handlePostDataEvent(intent);
            } else if ("mpp.android.WemoManager.Notification".equals(intent.getAction())) {
                sendNotification(intent);
            } else if ("mpp.android.WemoManager.States".equals(intent.getAction())) {
                handleStatesEvent(intent);
            } else if ("mpp.android.WemoManager.ErrorEvent".equals(intent.getAction())) {
                handleErrorEvent(intent);
            } else if (CHECK_COMMANDS.equals(intent.getAction())) {
                checkCommands();
            } else if (LOG_EVENT.equals(intent.getAction())) {
                handleLogRequest(intent);
            } else if ("mpp.android.devices.Discover".equals(intent.getAction())) {
                sendDiscoveryIntent();
            } else if ("mpp.android.devices.Command".equals(intent.getAction())) {
                String command = intent.getStringExtra("command");
                String udn = intent.getStringExtra("udn");
                // Only GetState addressed to this location's UDN is answered; other commands and
                // UDNs are ignored.
                if ("GetState".equals(command) && getUdn(this).equals(udn)) sendDiscoveryIntent();
            } else if (RESTART.equals(intent.getAction())) {
                // Stops with logicalDelete false, forces the next post to sync, and starts again.
                stop(this, "restarting", false);
                requestSync = true;
                start("restart request");
            } else if (BACKUP_LOG.equals(intent.getAction())) {
                requestArchive();
            } else if (COMMAND.equals(intent.getAction())) {
                handleCommand(intent.getStringExtra(COMMAND));
            } else if (intent.getAction() == null) {
                start("Startup Command");
            } else if ("mpp.android.WemoRules.Rules".equals(intent.getAction())) {
                storeRules(intent.getStringExtra(VALUES.rules.toString()), intent.getStringExtra(VALUES.description.toString()));
            } else if ("mpp.android.WemoRules.Events".equals(intent.getAction())) {
                storeEvents(intent.getStringExtra(VALUES.events.toString()));
            } else UserLog.writeLog("Unknown event.  What is " + intent.getAction() + "???");
        }
        updateForeground(this);
        return START_STICKY;
    }

    /**
     * Builds the message from the optional name and UDN: name "Lamp", UDN "uuid:1" and error
     * "timeout" give "Lamp uuid:1 error: timeout". Errors tied to a UDN are only logged; only
     * errors without one are sent as events.
     */
    private void handleErrorEvent(Intent intent) {
        String message = intent.getStringExtra(VALUES.ERROR.toString());
        String name = intent.getStringExtra(VALUES.NAME.toString());
        String udn = intent.getStringExtra(VALUES.UDN.toString());
        if (message != null)
            message = ((name == null) ? "" : (name + " ")) + ((udn != null) ? (udn + " ") : "") + "error: " + message;
        if (!errorLoggingOnly) UserLog.writeLog("AutomationManager received " + message);
        if (udn == null) sendEvent(message);
    }

    /**
     * Logged even in error-only mode; only a non-null message is forwarded as an event.
     */
    private void handleLogRequest(Intent intent) {
        String message = intent.getStringExtra(VALUES.MESSAGE.toString());
        UserLog.writeLog("AutomationManager received " + message);
        if (message != null) sendEvent(message);
    }

    /**
     * Handles a full snapshot. Every event updates Status under the lock, but only non-duplicates
     * are logged and queued. A pending refresh is ended by this reply. The status is then written
     * and posted, and the queued events go out as one batch only when logging is on and the
     * watcher is ready; otherwise they are not sent.
     */
    private void handleStatesEvent(Intent intent) {
        if (!errorLoggingOnly) UserLog.writeLog(intent.getStringExtra(VALUES.version.toString()) + " status refresh received");
        JsonArray data = new JsonParser().parse(intent.getStringExtra(VALUES.STATES.toString())).getAsJsonArray();
        ArrayList<JsonObject> eventsToSend = new ArrayList<JsonObject>();
        // Locks the same object as handleStateEvent, so a snapshot and single events never
        // interleave while Status is updated.
        synchronized(status) {
            for (int i = 0; i < data.size(); i++) {
                JsonObject event = data.get(i).getAsJsonObject();
                String udn = Util.get(event, VALUES.UDN);
                if (!isDuplicateEvent(event)) {
                    if (!errorLoggingOnly) writeLog(event);
                    if (isDriveLoggingEnabled) eventsToSend.add(event);
                }
                status.updateStatus(udn, event);
            }
            // compareAndSet ensures that only one reply ends a given refresh and calls
            // status.update.
            if (refreshingStatus.compareAndSet(true, false)) status.update();
        }
        // Done outside the lock; postHome itself skips a post when the payload has not changed.
        updateStatus();
        postHome();

        DriveWatcher driveWatcher = getDriveWatcher(this);
        if (isDriveLoggingEnabled && eventsToSend.size() > 0 && driveWatcher != null && driveWatcher.isReady()) {
            driveWatcher.sendEvents(eventsToSend);
        }
    }

    /**
     * Passes the three string extras to the watcher unchanged, creating the watcher if needed.
     */
    private void handlePostDataEvent(Intent intent) {
        String fileId = intent.getStringExtra("FileId");
        String rangeName = intent.getStringExtra("Range");
        String values = intent.getStringExtra("Values");

        getDriveWatcher(this).postData(fileId, rangeName, values);
    }

    /**
     * Produces lines like "Lamp (uuid:1) on", with the value appended only when Util.get yields
     * one for VALUE.
     */
    private void writeLog(JsonObject event) {
        if (event != null) {
            String message = Util.get(event, VALUES.NAME) + " (" + Util.get(event, VALUES.UDN) + ") " + Util.get(event, VALUES.STATE);
            Float value = Util.get(event, VALUES.VALUE, null);
            if (value != null) message += " " + value;
            UserLog.writeLog(message);
        }
    }

    /**
     * Turns every extra into a string property, so numeric extras end up as strings. A new event
     * is logged, written to Status and posted only if Status.inGoogleHome accepts its UDN. It is
     * sent as an event when logging is on. A duplicate instead ends a pending refresh, which
     * counts as its reply.
     */
    private void handleStateEvent(Intent intent) {
        Bundle bundle = intent.getExtras();
        JsonObject event = new JsonObject();
        for (String key : bundle.keySet()) event.addProperty(key, bundle.get(key).toString());
        if (!isDuplicateEvent(event)) {
            String udn = Util.get(event, VALUES.UDN);
            if (!errorLoggingOnly) writeLog(event);
            synchronized(status) {
                status.updateStatus(udn, event);
                updateStatus();
                if (Status.inGoogleHome(udn)) postHome();
            }
            if (isDriveLoggingEnabled) sendEvent(event);
        }
        else if (refreshingStatus.compareAndSet(true, false)) {
            status.update();
            updateStatus();
        }
    }

    /**
     * Wraps all extras in one JSON object and hands it, prefixed with "notification", to every
     * client with the current time.
     */
    private void sendNotification(Intent intent) {
        Bundle bundle = intent.getExtras();
        JsonObject event = new JsonObject();
        for (String key : bundle.keySet()) event.addProperty(key, bundle.get(key).toString());
        getDriveWatcher(this).notifyClients("notification " + event.toString(), System.currentTimeMillis());
    }

    /**
     * Compares the event with the previous one for the same UDN, ignoring TIME and CHANGE, e.g.
     * {UDN:a, STATE:on, TIME:2} after {UDN:a, STATE:on, TIME:1} is a duplicate. Keys found only in
     * the previous event are not compared. When STATE is "error" in both, the loop returns
     * duplicate on reaching STATE, so keys after it are not compared. Events without a UDN are
     * never duplicates and are not stored.
     */
    private boolean isDuplicateEvent(JsonObject event) {
        String udn = Util.get(event, VALUES.UDN);
        if (udn == null) return false;
        JsonObject lastEvent = events.get(udn);
        // Stored before comparing, so the next event is compared with this one even when this one
        // is a duplicate.
        events.put(udn, event);
        if (lastEvent == null) return false;

        for (Map.Entry<String, JsonElement> element : event.entrySet()) {
            String key = element.getKey();
            if (!VALUES.TIME.toString().equals(key) && !VALUES.CHANGE.toString().equals(key)) {
                if (VALUES.STATE.toString().equals(key) && "error".equals(event.get(key).getAsString())) {
                    if ("error".equals(lastEvent.get(key).getAsString())) return true;
                }
                if (!event.get(key).equals(lastEvent.get(key))) return false;
            }
        }
        return true;
    }

    private String getLocationName() {
        return getLocationName(this);
    }

    /**
     * Saves only when the watcher is ready; otherwise the rules are not stored and only the
     * "received" line is logged. The save runs on the background pool, under the location name in
     * "wemo/rules", and failures are only logged.
     */
    private void storeRules(final String rules, final String description) {
        UserLog.writeLog("Rules received from AutomationManager, writing to Drive");
        final DriveWatcher driveWatcher = getDriveWatcher(this);
        if (driveWatcher.isReady()) {
            backgroundExecutor.submit(() -> {
                try {
                    getDriveWatcher(DriveWatcherService.this).saveFileToDrive(getLocationName(), rules, VALUES.rules.toString(), "wemo/rules", (description == null) ? "AutomationRules backup" : description);
                    UserLog.writeLog("Rules backed up to Drive as " + getLocationName() + " (" + description + ")");
                } catch (Exception e) {
                    UserLog.writeLog("storeRules", e);
                }
            });
        }
    }

    /**
     * The parameter hides the static events map; the string is stored in Status and the status
     * file is rewritten.
     */
    private void storeEvents(final String events) {
        if (!errorLoggingOnly) UserLog.writeLog("AutomationManager external events received, writing to Drive");
        status.setEvents(events);
        updateStatus();
    }

    /**
     * Both overloads lock the service instance, so single event sends never overlap.
     */
    private synchronized void sendEvent(JsonObject event) {
        getDriveWatcher(this).sendEvent(event);
    }

    private synchronized void sendEvent(String event) {
        getDriveWatcher(this).sendEvent(event);
    }

    /**
     * Writes the full status JSON with its last-update time. The first write after start or a
     * timeout also updates the foreground, which can move the state from "Starting..." to
     * "Running".
     */
    private void updateStatus() {
        DriveWatcher driveWatcher = getDriveWatcher(this);
        driveWatcher.writeStatus(status.toJsonString(false), status.getLastUpdate());

        if (!refreshReceived) {
            UserLog.writeLog("AutomationServer is available and responding.");
            refreshReceived = true;
            updateForeground(this);
        }
    }

    /**
     * Returns silently without a location name or account, and stops after logging if the Drive
     * client cannot log in. The receiver is registered once, because the static field keeps it
     * across restarts. When active, the command thread sets the hourly alarm (the matching
     * PendingIntent replaces any earlier one) and starts a refresh, while the notification is
     * shown on the calling thread.
     */
    private synchronized void start(String reason) {
        // The preference is read here, so a change takes effect at the next start.
        errorLoggingOnly = isErrorLogging(this);
        if (getLocationName(this) == null || DriveWatcher.getAccountName(this) == null) return;
        DriveWatcher driveWatcher = getDriveWatcher(this);

        if (!driveWatcher.isReady()) {
            try {
                driveWatcher.initializeDriveClient(this, null);
            } catch (DriveWatcher.NotLoggedIntoDriveException e) {
                UserLog.writeLog("Can't start service", e);
                return;
            }
        }

        if (receiver == null) {
            receiver = (DriveWatcherReceiver) AndroidUtil.registerBroadcastReceiver(this, new DriveWatcherReceiver(),
                    CHECK_STATUS, LOG_EVENT, CHECK_COMMANDS, BACKUP_LOG, "mpp.android.WemoRules.Rules",
                    "mpp.android.WemoRules.Events", "mpp.android.WemoManager.States", "mpp.android.devices.Command",
                    "mpp.android.WemoManager.ErrorEvent", "mpp.android.WemoManager.StateEvent", "mpp.android.WemoManager.PostDataEvent",
                    "mpp.android.WemoManager.Notification", "mpp.android.devices.Discover");
        }
        // Cleared so updateStatus announces availability again once the first reply after this
        // start arrives.
        refreshReceived = false;
        status.setVersion(AndroidUtil.getApplicationTitle(this));

        if (isActive()) {
            commandExecutor.submit(() -> {
                // Wake every hour to check the status
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, getPeriodicWakeupIntent(DriveWatcherService.this));

                if (isDriveLoggingEnabled(DriveWatcherService.this))
                    UserLog.writeLog("Logging enabled, next backup: " + SimpleDateFormat.getDateTimeInstance().format(getNextBackupTime(DriveWatcherService.this)));
                UserLog.writeLog("Started DriveWatcherService: " + reason);
                // Clearing the flag makes the following refresh always send a new request, even if
                // an earlier one never got a reply.
                refreshingStatus.set(false);
                // Start looking (or looking again) after creating
                refresh();
            });
            startForeground(getStatusMessage(this));
            if (Firebase.getToken() == null) Firebase.setupFirebase(this);
        }
    }

    /**
     * Error, or a null message or state, gives the error icon and the label "Error"; standby or
     * pending gives the warning icon and "Warning"; any other state uses the transparent icon with
     * the message as the label. It rebuilds only when the icon or text changed. The fixed id
     * replaces the same notification each time, and failures are logged, not thrown.
     */
    private void startForeground(StatusMessage message) {
        String messageText = (message == null) ? null : message.message;
        int icon;
        String warning;
        if (message == null || message.state == null || "error".equals(message.state)) {
            icon = R.mipmap.ondrive_error;
            warning = "Error";
        }
        else if ("standby".equals(message.state) || "pending".equals(message.state)) {
            icon = R.mipmap.ondrive_warning;
            warning = "Warning";
        }
        else {
            icon = R.mipmap.aod_transparent;
            warning = messageText;
        }

        if (currentIcon != icon || currentForeground == null || !currentForeground.equals(messageText)) {
            currentForeground = messageText;
            currentIcon = icon;
            AoDWidget.updateStatus(this, warning, icon);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AutomationOnDrive")
                    .setAutoCancel(false)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
                    .setSmallIcon(icon)
                    .setContentTitle("AutomationOnDrive")
                    .setContentInfo(getLocationName())
                    .setContentText(currentForeground)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            AndroidUtil.createNotificationChannel(this, "AutomationOnDrive", "Service", "AutomationOnDrive");
            try {
                startForeground(86, builder.build());
            } catch (Throwable e) {
                UserLog.writeException("Could not start AoD", e);
            }
        }
    }

    /**
     * Runs the comments in order, and a command equal to the one just run is skipped: REFRESH,
     * REFRESH, CHECK_COMMANDS, REFRESH runs REFRESH, CHECK_COMMANDS, REFRESH. Null content is
     * skipped without resetting the previous command. Non-null results are logged with the comment
     * id appended.
     */
    private void handleComments(List<Comment> comments) {
        String previousCommand = null;
        for (Comment comment : comments) {

            String command = comment.getContent();
            Util.Log.v(LogClass, "Handling: " + command);
            // Skip a command identical to the one just handled
            if (command != null && !command.equals(previousCommand)) {
                previousCommand = command;
                String status = handleCommand(command);
                if (status != null) {
                    String messageId = comment.getId();
                    UserLog.writeLog(status + ((messageId == null) ? "" : ("/" + messageId)));
                }
            }
        }
    }

    /**
     * Sends {command, message_id, result} to the single client; it reads the static field
     * directly, so it does nothing rather than create a watcher.
     */
    public void sendResponse(String clientId, String command, String messageId, String response) {
        if (driveWatcher != null) {
            JsonObject status = new JsonObject();
            status.addProperty("command", command);
            status.addProperty("message_id", messageId);
            status.addProperty("result", response);
            driveWatcher.notifyClients(new String[] { clientId }, status.toString(), System.currentTimeMillis());
        }
    }

    /**
     * Matches by prefix, so "REFRESHNOW" counts as REFRESH, and any unmatched command is
     * rebroadcast as DoCommand. Results: "Handled: ..." on success, "No command" for blank,
     * exception text when STORE_RULES fails, null when a refresh is already running, postHome's
     * message for POSTHOME, and "Unknown command" for FETCH_RULES or STORE_RULES without an
     * argument.
     */
    public String handleCommand(String command) {
        // Built from the untrimmed command, before the blank check and trim below.
        String status = "Handled: " + command;
        if (command == null || command.trim().length() == 0) return "No command";
        command = command.trim();

        if (!isErrorLogging(this)) UserLog.writeLog("Handling command " + command);
        else UserLog.writeDebug("Handling command " + command);
        String unknown = "Unknown command: " + command;
        if (command.startsWith("FETCH_RULES")) {
            // The limit of 2 keeps spaces in the argument: "FETCH_RULES nightly backup" gives the
            // description "nightly backup".
            String[] args = command.split(" ", 2);
            if (args.length == 2) {
                sendBroadcast(new Intent("mpp.android.WemoRules.SendRules").putExtra("description", args[1]));
                UserLog.writeLog("Rules requested from AutomationManager");
                return status;
            }
        } else if (command.startsWith("STORE_RULES")) {
            String[] args = command.split(" ", 2);
            if (args.length == 2) {
                try {
                    UserLog.writeLog("Storing rules to AutomationManager");
                    // The argument is given to getFileContents, and storeRules(Context, String)
                    // rejects empty contents before broadcasting them.
                    storeRules(DriveWatcherService.this, getDriveWatcher(this).getFileContents(args[1]));
                    UserLog.writeLog("Rules sent to AutomationManager");
                    return status;
                } catch (DriveWatcher.NotLoggedIntoDriveException e) {
                    UserLog.writeLog(command + " failed", e);
                    return e.toString();
                } catch (IOException e) {
                    UserLog.writeException(command + " failed", e);
                    return e.toString();
                }
            }
        } else if (command.startsWith("CHECK_COMMANDS")) {
            checkCommands();
            return status;
        } else if (command.startsWith("REFRESH")) {
            if (refresh()) return status;
            return null;
        } else if (command.startsWith("POSTHOME")) {
            // Clearing lastPost stops postHome from skipping the post as unchanged.
            lastPost = null;
            status = postHome(command);
            UserLog.writeDebug(status);
            return status;
        } else {
            Intent intent = new Intent("mpp.android.WemoManager.DoCommand");
            intent.putExtra(VALUES.command.toString(), command);
            sendBroadcast(intent);
            UserLog.writeLog("Sent '" + command + "' to the AM Server");
            return status;
        }
        return unknown;
    }

    /**
     * Returns true only when it starts a new refresh, which broadcasts requests for events and
     * states. While one is pending, calls within 10000 ms are ignored. After that the refresh is
     * reported as not responding, both flags are cleared and a new request goes out, but false is
     * still returned. Example: a refresh at t=0 with no reply, then a call at t=12 s, logs the
     * error and re-requests.
     */
    private boolean refresh() {
        if (refreshingStatus.compareAndSet(false, true)) {
            refreshStarted = System.currentTimeMillis();
            sendBroadcast(new Intent("mpp.android.WemoRules.SendEvents"));
            sendBroadcast(new Intent("mpp.android.WemoManager.QueryStates"));
            Util.Log.v(LogClass, "Requesting status refresh");
            return true;
        }
        else if (refreshStarted + 10000L < System.currentTimeMillis()) {
            UserLog.writeError("No status was received. Is the AutomationServer running?");
            refreshingStatus.set(false);
            sendEvent("AutomationServer not responding");
            refreshReceived = false;
            refresh();
        }
        else {
            Util.Log.v(LogClass, "Refresh request ignored, already in progress");
        }
        return false;
    }

    /**
     * Fetching and handling run on the background pool, so handleCommand is called off the main
     * thread; login and I/O failures are only logged.
     */
    private void checkCommands() {
        UserLog.writeLog("Checking for new commands...");
        backgroundExecutor.submit(() -> {
            try {
                List<Comment> comments = getDriveWatcher(DriveWatcherService.this).checkForCommands();
                handleComments(comments);
                UserLog.writeLog("Command check complete, handled " + comments.size() + " commands");
            } catch (DriveWatcher.NotLoggedIntoDriveException e) {
                UserLog.writeLog("checkCommands error ", e);
            } catch (IOException e) {
                UserLog.writeException("checkCommands error ", e);
            }
        });
    }

    /**
     * Logs the text after the keyword ("POSTHOME kitchen" logs "kitchen"); the argument has no
     * other effect.
     */
    private String postHome(String command) {
        UserLog.writeLog("POSTHOME requested to " + command.replace("POSTHOME", "").trim());
        return postHome();
    }

    static String getPostHomeError() {
        return postHomeError;
    }

    /**
     * Applies only when Status says the integration is in use; it needs a verified license and a
     * Firebase token. It returns at once, and the outcome is known later through lastPost and
     * postHomeError. When the integration is off, it clears the error and returns null.
     */
    protected String postHome() {
        if (Status.isUsingGoogleHome()) {
            if (!GoogleHomeActivity.isLicenseVerified(this)) {
                postHomeError = "Google Home integration license not found";
                return "Google Home integration not purchased, request ignored.";
            }
            if (Firebase.getToken() == null) {
                UserLog.writeWarning("Firebase token not available, request could not be completed.  Use menu to restart.");
                return "Firebase token not available.";
            }
            final String postedJson = status.toJsonString(true);
            // Captured now, so the URL query and the later clearing of requestSync refer to the
            // same request.
            final boolean sync = requestSync;
            // The relay address can be overridden by a system property; a pending sync adds the
            // query.
            final String firebaseUrl = System.getProperty("wemoOnDrive.relayUrl", "https://home-relay.example/status") + (sync ? "?sync=true" : "");
            if (lastPost != null && !sync && lastPost.equals(postedJson)) return "Post not needed.";
            commandExecutor.submit(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(firebaseUrl).openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    // The Authorization header is the Base64 (no line wrap) of a JSON object
                    // holding the token, location and last-update time.
                    JsonObject jsonToken = new JsonObject();
                    jsonToken.addProperty("firebase", Firebase.getToken());
                    jsonToken.addProperty("location", getLocationName());
                    jsonToken.addProperty("updated", status.getLastUpdate());
                    connection.setRequestProperty("Authorization", Base64.encodeToString(jsonToken.toString().getBytes(), Base64.NO_WRAP).trim());
                    connection.setRequestProperty("User-Agent", "AutomationOnDrive/1.0");
                    connection.setDoOutput(true);
                    // Serialised again at send time, so the body can be newer than postedJson,
                    // while lastPost records the earlier snapshot.
                    String statusJson = status.toJsonString(true);
                    Util.writeStream(connection.getOutputStream(), statusJson.getBytes());
                    // Any response code other than 200 counts as a failure and sets postHomeError.
                    int responseCode = connection.getResponseCode();
                    connection.disconnect();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        UserLog.writeError("POSTHOME to " + firebaseUrl + " failed: " + responseCode);
                        postHomeError = "Post to Google Home failed: " + responseCode;
                    }
                    else {
                        // Only a post that carried the sync request clears it; a newer one waits.
                        if (sync) requestSync = false;
                        lastPost = postedJson;
                        UserLog.writeDebug("POSTHOME to " + firebaseUrl + " succeeded.");
                        postHomeError = null;
                    }
                } catch(Throwable e) {
                    UserLog.writeException("POSTHOME to " + firebaseUrl + "failed", e);
                    postHomeError = "Post to Google Home failed: " + e.getMessage();
                }
            });
            return "Posting status to " + firebaseUrl + "...";
        }
        postHomeError = null;
        return null;
    }
}
