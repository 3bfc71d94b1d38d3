/*
 * Keeps one location's state on Google Drive and runs Apps Script functions, with all network work
 * done on a single-thread scheduled executor that initializeDriveClient creates and
 * terminateDriveClient shuts down. Status JSON passed to writeStatus is held and written to the
 * location's .status file at most once per 30 seconds unless forced, and comments on that file are
 * read and deleted as commands by checkForCommands. Events are queued in memory and appended to
 * the .log file at most every ten minutes unless forced, and the log is copied to an archive
 * folder and emptied once the backup time is due. Status writes and script runs are skipped while
 * no live executor exists, and direct Drive calls then throw NotLoggedIntoDriveException. Failures
 * are kept as error text, and auth errors the user can resolve go to a static listener.
 */
package mpp.wemoOnDrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.Comment;
import com.google.api.services.drive.model.File;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mpp.library.UserLog;
import mpp.library.Util;

/**
 * The app's Google Drive and Apps Script side: the location's status file and its command
 * comments, the event log, rules backups, and the script runs that post data and notify clients.
 * The system properties wemoOnDrive.driveUrl and wemoOnDrive.scriptUrl point the clients at
 * another server; by default they use Google's addresses.
 */
public class DriveWatcher {
    /**
     * Thrown when no account has been chosen or when the Drive client has not been built or has
     * been ended.
     */
    public static class NotLoggedIntoDriveException extends Exception {
        NotLoggedIntoDriveException(String message) {
            super(message);
        }
    }

    /**
     * Receives the auth errors that need the user to act; it is static, so one listener serves
     * errors from every instance's onError.
     */
    public interface RecoverableAuthListener {
        void onRecoverableAuthError(UserRecoverableAuthIOException e);
    }

    /**
     * Passed as the devMode flag of every ExecutionRequest built in runScript.
     */
    public static boolean DevMode = false;
    private static final String LogClass = Util.getLogClass(DriveWatcher.class);
    private static final String ACCOUNT_NAME = "accountName";
    /**
     * Sent as the script ID in every scripts().run call made by runScript.
     */
    private static final String SCRIPT_ID = "SCRIPT_DEPLOYMENT_ID";
    private static final String FOLDER = "wemo";
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    /**
     * Minimum gap between two status file writes; EVENT_INTERVAL below is the minimum gap between
     * two event flushes.
     */
    private static final long STATUS_INTERVAL = TimeUnit.SECONDS.toMillis(30);
    private static final long EVENT_INTERVAL = TimeUnit.MINUTES.toMillis(10);
    private static final List<String> SCOPES = Collections.singletonList(DriveScopes.DRIVE);
    // Static: a restarted service can leave two instances finding or creating the same files.
    private static final Object findOrCreateLock = new Object();
    /**
     * One-shot flags: forceStatus() and forceEvents() set them, and the next writeStatus or
     * sendEvents on any instance consumes them by resetting them to false.
     */
    private static volatile boolean forceStatus = false;
    private static volatile boolean forceEvents = false;
    private static volatile RecoverableAuthListener recoverableAuthListener = null;

    private final Context context;
    private final String applicationName;
    private final String locationName;
    /**
     * Null while the client is not initialised; volatile because executor threads read them
     * without the instance lock.
     */
    private volatile Drive drive = null;
    private volatile Script script = null;
    /**
     * A single thread runs every status write, flush, archive and script run one at a time in
     * submission order, which sendEvents relies on to archive before flushing.
     */
    private ScheduledExecutorService executor = null;
    /**
     * Cached by getStatusFile, so saveStatus and checkForCommands skip the Drive lookup once it is
     * set.
     */
    private String statusFileId = null;
    /**
     * The newest status not yet written; each writeStatus replaces it, so only the latest JSON
     * reaches Drive. It and the next two fields are guarded by this instance's lock.
     */
    private String pendingStatus = null;
    private long pendingUpdate = 0;
    private boolean statusWriteScheduled = false;
    /**
     * Time the last write was started, the base of the 30-second throttle.
     */
    private long lastStatusWrite = 0;
    /**
     * Stays 0 until a status write succeeds, which isOperating uses as its sign of a working
     * connection.
     */
    private volatile long lastStatusUpdate = 0;
    private volatile long lastEventUpdate = 0;
    private volatile int lastEventCount = 0;
    /**
     * Guarded by its own monitor rather than this instance, so events can be queued while a
     * synchronized method holds the instance lock.
     */
    private final List<JsonObject> events = new ArrayList<>();
    private volatile String statusError = null;
    private volatile String loggingError = null;

    public DriveWatcher(Context context, String applicationName, String locationName) {
        // The application context is kept rather than the caller's, so an Activity passed in is
        // not held.
        this.context = context.getApplicationContext();
        this.applicationName = applicationName;
        this.locationName = locationName;
    }

    /**
     * Null means no account was chosen, which initializeDriveClient treats as not logged in.
     */
    public static String getAccountName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ACCOUNT_NAME, null);
    }

    public static void saveAccountName(Context context, String accountName) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A null name removes the key, so getAccountName returns null again.
        if (accountName == null) editor.remove(ACCOUNT_NAME);
        else editor.putString(ACCOUNT_NAME, accountName);
        editor.apply();
    }

    public static void setRecoverableAuthListener(RecoverableAuthListener listener) {
        recoverableAuthListener = listener;
    }

    public static void forceStatus() {
        forceStatus = true;
        UserLog.writeLog("The next status update is written to Drive at once");
    }

    public static void forceEvents() {
        forceEvents = true;
        UserLog.writeLog("The next event flush is written to Drive at once");
    }

    public GoogleAccountCredential chooseAccount(Activity activity) {
        return GoogleAccountCredential.usingOAuth2(activity, SCOPES);
    }

    /**
     * Each call builds new Drive and Script clients over one shared transport and credential,
     * replacing any earlier ones. The root URLs come from the system properties when they are set.
     */
    public synchronized GoogleAccountCredential initializeDriveClient(Context context, String reason) throws NotLoggedIntoDriveException {
        String accountName = getAccountName(context);
        if (accountName == null) throw new NotLoggedIntoDriveException("No Google account selected");
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, SCOPES).setSelectedAccountName(accountName);
        HttpTransport transport = new NetHttpTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        Drive.Builder driveBuilder = new Drive.Builder(transport, jsonFactory, credential).setApplicationName(applicationName);
        Script.Builder scriptBuilder = new Script.Builder(transport, jsonFactory, credential).setApplicationName(applicationName);
        String driveUrl = System.getProperty("wemoOnDrive.driveUrl");
        String scriptUrl = System.getProperty("wemoOnDrive.scriptUrl");
        if (driveUrl != null) driveBuilder.setRootUrl(driveUrl);
        if (scriptUrl != null) scriptBuilder.setRootUrl(scriptUrl);
        drive = driveBuilder.build();
        script = scriptBuilder.build();
        // Only a missing or shut-down executor is replaced, so a second initialisation keeps tasks
        // already queued on the current one.
        if (executor == null || executor.isShutdown()) executor = Executors.newSingleThreadScheduledExecutor();
        UserLog.writeLog("Drive client initialised for " + accountName + ((reason == null) ? "" : (" (" + reason + ")")));
        return credential;
    }

    public synchronized void terminateDriveClient(String logMessage, boolean logicalDelete) {
        // Unsent events wait for the client to be initialised again, unless it is ended for good.
        if (logicalDelete) synchronized (events) { events.clear(); }
        // shutdownNow cancels a scheduled status write and interrupts running tasks;
        // statusWriteScheduled is reset so a later writeStatus can schedule again.
        if (executor != null) executor.shutdownNow();
        statusWriteScheduled = false;
        drive = null;
        script = null;
        UserLog.writeLog("Drive client ended: " + logMessage);
    }

    public boolean isReady() {
        return drive != null;
    }

    /**
     * True only after at least one status write has succeeded since this instance was built.
     */
    public boolean isOperating() {
        return isReady() && lastStatusUpdate != 0;
    }

    public String getStatusError() {
        return statusError;
    }

    public String getLoggingError() {
        return loggingError;
    }

    public long getLastStatusUpdate() {
        return lastStatusUpdate;
    }

    public long getLastEventUpdate() {
        return lastEventUpdate;
    }

    public int getLastEventCount() {
        return lastEventCount;
    }

    public int getCurrentEventCount() {
        synchronized (events) {
            return events.size();
        }
    }

    private Drive getDrive() throws NotLoggedIntoDriveException {
        // The volatile field is read once, so a concurrent terminate cannot null it between the
        // check and the return.
        Drive drive = this.drive;
        if (drive == null) throw new NotLoggedIntoDriveException("Drive client not initialised");
        return drive;
    }

    private void onError(Exception e) {
        if (e instanceof UserRecoverableAuthIOException && recoverableAuthListener != null)
            recoverableAuthListener.onRecoverableAuthError((UserRecoverableAuthIOException) e);
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled;
     * for example a'b becomes 'a\'b'.
     */
    private static String quote(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private List<File> listFiles(String name, String parentId, boolean folder) throws IOException, NotLoggedIntoDriveException {
        // Matches the exact name inside one parent and leaves out trashed files; folder=true also
        // restricts the match to the folder MIME type.
        String q = "name = " + quote(name) + " and " + quote(parentId) + " in parents and trashed = false"
                + (folder ? " and mimeType = " + quote(FOLDER_TYPE) : "");
        List<File> files = getDrive().files().list().setQ(q).setSpaces("drive")
                .setFields("files(id,name,description,createdTime)").execute().getFiles();
        // A response with no files list gives an empty list, so callers never get null.
        return (files == null) ? new ArrayList<>() : files;
    }

    private File findFile(String name, String parentId, boolean folder) throws IOException, NotLoggedIntoDriveException {
        List<File> files = listFiles(name, parentId, folder);
        // With duplicates, the first file in the listing is returned.
        return files.isEmpty() ? null : files.get(0);
    }

    /**
     * Walks the slash-separated path from the root, creating each missing folder; for example
     * "wemo/archive" finds or creates wemo under root, then archive inside it, and returns the
     * archive folder's ID. The lock keeps two callers from both creating the same folder.
     */
    private String getFolderId(String path) throws IOException, NotLoggedIntoDriveException {
        synchronized (findOrCreateLock) {
            String parentId = "root";
            for (String name : path.split("/")) {
                File folder = findFile(name, parentId, true);
                if (folder == null) {
                    File metadata = new File().setName(name).setMimeType(FOLDER_TYPE)
                            .setParents(Collections.singletonList(parentId));
                    folder = getDrive().files().create(metadata).setFields("id").execute();
                }
                parentId = folder.getId();
            }
            return parentId;
        }
    }

    /**
     * Finds or creates the folder path, then uploads the plain-text contents in one direct request
     * rather than a resumable session.
     */
    private File createFile(String name, String folder, String description, String contents) throws IOException, NotLoggedIntoDriveException {
        File metadata = new File().setName(name).setDescription(description).setMimeType("text/plain")
                .setParents(Collections.singletonList(getFolderId(folder)));
        Drive.Files.Create create = getDrive().files().create(metadata, ByteArrayContent.fromString("text/plain", contents))
                .setFields("id,name,description,createdTime");
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        return create.execute();
    }

    private void updateFile(String fileId, String contents) throws IOException, NotLoggedIntoDriveException {
        // Null metadata replaces only the contents, leaving the name and description as they were.
        Drive.Files.Update update = getDrive().files().update(fileId, null, ByteArrayContent.fromString("text/plain", contents));
        update.getMediaHttpUploader().setDirectUploadEnabled(true);
        update.execute();
    }

    /**
     * Under the lock, finding and creating "<location>.status" is one step, so it is created at
     * most once; a new file starts as "{}".
     */
    public File getStatusFile() throws IOException, NotLoggedIntoDriveException {
        synchronized (findOrCreateLock) {
            String name = locationName + ".status";
            File file = findFile(name, getFolderId(FOLDER), false);
            if (file == null) file = createFile(name, FOLDER, "AutomationOnDrive status of " + locationName, "{}");
            statusFileId = file.getId();
            return file;
        }
    }

    public String getFileContents(File file) throws IOException, NotLoggedIntoDriveException {
        return getFileContents(file.getId());
    }

    public String getFileContents(String fileId) throws IOException, NotLoggedIntoDriveException {
        // The stream is closed even when reading fails.
        try (InputStream in = getDrive().files().get(fileId).executeMediaAsInputStream()) {
            return Util.readStream(in);
        }
    }

    public void saveFileToDrive(String location, String contents, String name, String folder, String description) throws IOException, NotLoggedIntoDriveException {
        // The file is named location.name, for example "home.rules" for location "home" and name
        // "rules"; each call adds a new file, and getFileList returns every file of that name.
        createFile(location + "." + name, folder, description, contents);
    }

    public File[] getFileList(String location, String name, String folder) throws IOException, NotLoggedIntoDriveException {
        return listFiles(location + "." + name, getFolderId(folder), false).toArray(new File[0]);
    }

    /**
     * Returns the comments on the status file, oldest first, and removes them from Drive so that
     * no command is handled twice.
     */
    public List<Comment> checkForCommands() throws IOException, NotLoggedIntoDriveException {
        // The first call finds or creates the status file; later calls use the cached ID. A
        // failing delete throws its IOException to the caller.
        String fileId = (statusFileId == null) ? getStatusFile().getId() : statusFileId;
        List<Comment> comments = getDrive().comments().list(fileId).setFields("comments(id,content,createdTime)").execute().getComments();
        if (comments == null) return new ArrayList<>();
        for (Comment comment : comments) getDrive().comments().delete(fileId, comment.getId()).execute();
        return comments;
    }

    /**
     * Example: last write at 0 s and a call at 10 s gives wait 20000 ms, so saveStatus is
     * scheduled for 30 s, and further calls before then only replace pendingStatus. A call at 35 s
     * gives a negative wait and submits at once, as does a forced call.
     */
    public synchronized void writeStatus(String json, long lastUpdate) {
        if (executor == null || executor.isShutdown()) return;
        pendingStatus = json;
        pendingUpdate = lastUpdate;
        long wait = lastStatusWrite + STATUS_INTERVAL - System.currentTimeMillis();
        if (forceStatus || wait <= 0) {
            forceStatus = false;
            // An immediate submit leaves an already scheduled task in place; that task later finds
            // pendingStatus null and returns.
            executor.submit(this::saveStatus);
        } else if (!statusWriteScheduled) {
            statusWriteScheduled = true;
            executor.schedule(this::saveStatus, wait, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The pending status is taken and cleared under the lock, and the network I/O runs outside it,
     * so writeStatus is not blocked by a slow upload.
     */
    private void saveStatus() {
        String json;
        long update;
        synchronized (this) {
            statusWriteScheduled = false;
            json = pendingStatus;
            update = pendingUpdate;
            // Null when an earlier run already wrote the latest status.
            if (json == null) return;
            pendingStatus = null;
            // Stamped before the upload, so the throttle counts from the attempt even when it
            // fails.
            lastStatusWrite = System.currentTimeMillis();
        }
        try {
            if (statusFileId == null) getStatusFile();
            updateFile(statusFileId, json);
            // An update time of 0 means the caller gave none, and the current time is recorded
            // instead.
            lastStatusUpdate = (update == 0) ? System.currentTimeMillis() : update;
            statusError = null;
        } catch (Exception e) {
            statusError = errorText(e);
            UserLog.writeLog("Could not write status to Drive", e);
            onError(e);
        }
    }

    private static String errorText(Exception e) {
        return (e.getMessage() == null) ? e.toString() : e.getMessage();
    }

    public void sendEvent(String message) {
        JsonObject event = new JsonObject();
        // The text goes under the service's MESSAGE key; the TIME key is added in
        // sendEvents(List).
        event.addProperty(DriveWatcherService.VALUES.MESSAGE.toString(), message);
        sendEvent(event);
    }

    public void sendEvent(JsonObject event) {
        sendEvents(Collections.singletonList(event));
    }

    public void sendEvents(List<JsonObject> newEvents) {
        // With Drive logging disabled, events are dropped, not queued.
        if (!DriveWatcherService.isDriveLoggingEnabled(context)) return;
        synchronized (events) {
            for (JsonObject event : newEvents) {
                // The copy keeps the caller's object unchanged by the added TIME and by any later
                // edits.
                event = event.deepCopy();
                if (!event.has(DriveWatcherService.VALUES.TIME.toString()))
                    event.addProperty(DriveWatcherService.VALUES.TIME.toString(), System.currentTimeMillis());
                events.add(event);
            }
        }
        sendEvents();
    }

    /**
     * Appends the queued events to the Drive event log when forced or when the last flush is older
     * than the event interval; the log is archived first once the backup period is due.
     */
    public synchronized void sendEvents() {
        // Since lastEventUpdate starts at 0, the first call flushes at once. Example: after a
        // flush at minute 0, events sent at minute 5 stay queued, and the first call at minute 10
        // or later submits a flush.
        if (executor == null || executor.isShutdown() || getCurrentEventCount() == 0) return;
        if (forceEvents || lastEventUpdate + EVENT_INTERVAL <= System.currentTimeMillis()) {
            forceEvents = false;
            // Submitted before the flush, so on the single thread the archive holds the log as it
            // was and the new batch starts the emptied log.
            if (System.currentTimeMillis() >= DriveWatcherService.getNextBackupTime(context)) executor.submit(this::saveArchive);
            executor.submit(this::flushEvents);
        }
    }

    /**
     * The whole queue is taken at once; on failure the batch goes back to the front, ahead of
     * events queued in the meantime, keeping their order.
     */
    private void flushEvents() {
        List<JsonObject> batch;
        synchronized (events) {
            batch = new ArrayList<>(events);
            events.clear();
        }
        if (batch.isEmpty()) return;
        try {
            StringBuilder log = new StringBuilder();
            // The whole log is downloaded, one JSON line per event is appended, and the whole text
            // is uploaded again, or a new log is created with just the batch.
            File file = findFile(locationName + ".log", getFolderId(FOLDER), false);
            if (file != null) log.append(getFileContents(file));
            for (JsonObject event : batch) log.append(event.toString()).append('\n');
            if (file == null) createFile(locationName + ".log", FOLDER, "AutomationOnDrive event log of " + locationName, log.toString());
            else updateFile(file.getId(), log.toString());
            lastEventCount = batch.size();
            lastEventUpdate = System.currentTimeMillis();
            loggingError = null;
        } catch (Exception e) {
            synchronized (events) { events.addAll(0, batch); }
            loggingError = errorText(e);
            UserLog.writeLog("Could not write events to Drive", e);
            onError(e);
        }
    }

    public synchronized void archiveLog() {
        if (executor != null && !executor.isShutdown()) executor.submit(this::saveArchive);
    }

    /**
     * Copies the live log into wemo/archive under the same name, with a description holding the
     * archive time, then empties the live log. The backup time is recorded even when no log
     * exists, but not when a step fails.
     */
    private void saveArchive() {
        try {
            File file = findFile(locationName + ".log", getFolderId(FOLDER), false);
            if (file != null) {
                String description = "Events to " + SimpleDateFormat.getDateTimeInstance().format(System.currentTimeMillis());
                createFile(locationName + ".log", FOLDER + "/archive", description, getFileContents(file));
                updateFile(file.getId(), "");
                UserLog.writeLog("Event log archived: " + description);
            }
            DriveWatcherService.setLastBackup(context, System.currentTimeMillis());
        } catch (Exception e) {
            loggingError = errorText(e);
            UserLog.writeLog("Could not archive the event log", e);
            onError(e);
        }
    }

    public void notifyClients(String message, long time) {
        notifyClients(Firebase.getActiveClients(), message, time);
    }

    public void notifyClients(String[] clients, String message, long time) {
        // No clients means no script run.
        if (clients == null || clients.length == 0) return;
        runScript("notifyClients", Arrays.asList(clients), message, time);
    }

    public void postData(String fileId, String range, String values) {
        runScript("postData", fileId, range, values);
    }

    /**
     * The script client is read once, and the run happens on the executor so the caller does not
     * wait for the network. Varargs become the parameter list, so for notifyClients the client
     * array arrives as a nested list.
     */
    private void runScript(String function, Object... parameters) {
        final Script script = this.script;
        if (script == null || executor == null || executor.isShutdown()) {
            UserLog.writeError("Script " + function + " not run, Drive client not ready");
            return;
        }
        executor.submit(() -> {
            try {
                ExecutionRequest request = new ExecutionRequest().setFunction(function)
                        .setParameters(Arrays.asList(parameters)).setDevMode(DevMode);
                Operation operation = script.scripts().run(SCRIPT_ID, request).execute();
                // An Operation carrying an error is turned into an IOException with the error's
                // message, so it is logged and passed to onError like a transport failure.
                if (operation.get("error") != null) {
                    Object details = ((Map<?, ?>) operation.get("error")).get("message");
                    throw new IOException("Script " + function + " failed: " + details);
                }
                Util.Log.v(LogClass, "Script " + function + " run");
            } catch (Exception e) {
                UserLog.writeLog("Script " + function, e);
                onError(e);
            }
        });
    }
}
