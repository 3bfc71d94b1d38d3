/*
 * Robolectric tests drive DriveWatcherService through the intents it handles and check the
 * effects: broadcasts it sends, files and comments left on the Drive side, alarm and notification
 * state, and UserLog entries. Each test starts the service through the shared AppTest setup, then
 * sends it broadcasts or delivered intents and waits for background Drive work before asserting.
 * The static helpers here build AutomationManager state broadcasts, read the lamp's state out of a
 * status document and search the user log, and GoogleHomeTest reuses states and logged. Some tests
 * set the service's private or static fields by reflection to force cases that are hard to reach
 * by timing.
 */
package mpp.wemoOnDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.google.api.services.drive.model.Comment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.List;

import mpp.library.UserLog;

public class DriveWatcherServiceTest extends AppTest {
    /**
     * Two devices in the States format: the lamp starts on and the door off, so replacing the
     * quoted "on" with "off" turns only the lamp off.
     */
    static final String STATES = "[{\"UDN\":\"uuid:Lamp-1\",\"NAME\":\"Lamp\",\"STATE\":\"on\"},"
            + "{\"UDN\":\"uuid:Door-1\",\"NAME\":\"Door\",\"STATE\":\"off\"}]";

    /**
     * Wraps a JSON array of device states in a States broadcast, with the array in the STATES
     * extra and a version string.
     */
    static Intent states(String json) {
        return new Intent("mpp.android.WemoManager.States").putExtra("STATES", json).putExtra("version", "AM 1.0");
    }

    /**
     * Returns the lamp's STATE from a status document, or null when the lamp is not in it. Each
     * entry of the states array is itself a JSON string, so it is parsed a second time before its
     * UDN is compared.
     */
    static String lampState(String status) {
        for (JsonElement state : JsonParser.parseString(status).getAsJsonObject().getAsJsonArray("states")) {
            JsonObject device = JsonParser.parseString(state.getAsString()).getAsJsonObject();
            if ("uuid:Lamp-1".equals(device.get("UDN").getAsString())) return device.get("STATE").getAsString();
        }
        return null;
    }

    /**
     * True when any UserLog record's event text contains the given text; because it matches
     * substrings, a test can look for a device name and state without the rest of the line.
     */
    static boolean logged(String text) {
        for (UserLog.LogRecord record : UserLog.getLogRecords()) if (record.event.contains(text)) return true;
        return false;
    }

    /**
     * One start must leave five effects in place: a ready Drive client, a scheduled alarm, a
     * foreground notification, a SendEvents request to the rules side and a registered States
     * receiver.
     */
    @Test
    public void startRegistersReceiverAlarmAndForegroundAndAsksForRefresh() throws Exception {
        DriveWatcherService service = launchRunningService();
        assertTrue(DriveWatcherService.getDriveWatcher(app).isReady());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(broadcast("mpp.android.WemoRules.SendEvents"));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("mpp.android.WemoManager.States")));
    }

    @Test
    public void bootStartsOnlyWithStartOnBoot() throws Exception {
        // Account and location are saved first so that only the startOnBoot preference decides
        // whether the boot intent starts the client.
        DriveWatcher.saveAccountName(app, ACCOUNT);
        DriveWatcherService.setLocationName(app, "home");
        setPreference(R.string.startOnBoot, false);
        new DriveWatcherService.DriveWatcherReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver's start request is run by building the service from the intent it started;
        // with the preference off, that start must leave the Drive client not ready.
        serviceController = org.robolectric.Robolectric.buildService(DriveWatcherService.class, nextStartedService()).create().startCommand(0, 1);
        assertFalse(DriveWatcherService.getDriveWatcher(app).isReady());

        setPreference(R.string.startOnBoot, true);
        // With the preference on, the same boot action delivered to the service readies the
        // client.
        deliverToService(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(DriveWatcherService.getDriveWatcher(app).isReady());
    }

    @Test
    public void statesAndStateEventsUpdateTheDriveStatusFile() throws Exception {
        DriveWatcherService service = launchRunningService();
        broadcastToService(states(STATES));
        // The door's UDN in home.status shows the first States broadcast reached Drive.
        waitFor("the status on Drive", () -> String.valueOf(driveContents("home.status")).contains("uuid:Door-1"));
        assertTrue(logged("Lamp (uuid:Lamp-1) on"));

        // Turning the lamp off changes one device, and that change is logged.
        broadcastToService(states(STATES.replace("\"on\"", "\"off\"")));
        assertTrue("a changed state is logged", logged("Lamp (uuid:Lamp-1) off"));
        // After the log is cleared, the same states sent again must add no line, so an unchanged
        // state is logged only once.
        UserLog.clear();
        broadcastToService(states(STATES.replace("\"on\"", "\"off\"")));
        assertFalse("an identical state is logged once", logged("Lamp (uuid:Lamp-1) off"));

        DriveWatcher.forceStatus();
        // The lamp was last off, so an on state in home.status and in the service's own status can
        // only come from this StateEvent.
        broadcastToService(new Intent("mpp.android.WemoManager.StateEvent").putExtra("UDN", "uuid:Lamp-1")
                .putExtra("NAME", "Lamp").putExtra("STATE", "on"));
        waitFor("the event on Drive", () -> "on".equals(lampState(driveContents("home.status"))));
        assertEquals("on", lampState(service.getStatus().toJsonString(false)));
    }

    @Test
    public void driveLoggingQueuesEventsAndForceEventsFlushesAtOnce() throws Exception {
        // With driveLogging on, each device of the first States broadcast becomes one event, so
        // the two devices give a last event count of 2.
        setPreference(R.string.driveLogging, true);
        launchRunningService();
        broadcastToService(states(STATES));
        DriveWatcher watcher = DriveWatcherService.getDriveWatcher(app);
        waitFor("the event log", () -> watcher.getLastEventCount() == 2);
        assertTrue(driveContents("home.log").contains("uuid:Door-1"));

        // The error event is queued rather than written: it stays as the one current event.
        broadcastToService(new Intent("mpp.android.WemoManager.ErrorEvent").putExtra("ERROR", "Lost power"));
        assertEquals("held until the event interval passes", 1, watcher.getCurrentEventCount());
        // The fan goes on and then off before the flush; the log line checked below must still
        // carry on, so a queued event keeps the state it had when queued.
        for (String state : new String[] {"on", "off"})
            broadcastToService(new Intent("mpp.android.WemoManager.StateEvent").putExtra("UDN", "uuid:Fan-1")
                    .putExtra("NAME", "Fan").putExtra("STATE", state));
        // After forceEvents, the LOG_EVENT message flushes the queue: the rule message and the
        // held error both reach home.log and the current count drops to 0.
        DriveWatcher.forceEvents();
        deliverToService(new Intent(DriveWatcherService.LOG_EVENT).putExtra("MESSAGE", "Rule ran"));
        waitFor("the forced events", () -> driveContents("home.log").contains("Rule ran") && driveContents("home.log").contains("error: Lost power"));
        assertEquals(0, watcher.getCurrentEventCount());
        assertTrue("a queued event keeps its state", driveContents("home.log").lines()
                .anyMatch(line -> line.contains("uuid:Fan-1") && line.contains("\"STATE\":\"on\"")));
    }

    @Test
    public void notificationsAndPostDataGoThroughAppsScript() throws Exception {
        launchRunningService();
        // Phone1 sends a command first; the notification is then looked for among Phone1's
        // messages read through the Apps Script side.
        remoteCommand("Phone1", "REFRESH");
        broadcastToService(new Intent("mpp.android.WemoManager.Notification").putExtra("TEXT", "Door open"));
        // The post names a sheet, a range and values; reading that range back with getData must
        // return the same values.
        broadcastToService(new Intent("mpp.android.WemoManager.PostDataEvent").putExtra("FileId", "sheet1")
                .putExtra("Range", "A1:B1").putExtra("Values", "[[1,2]]"));
        waitFor("the posted data", () -> "[[1,2]]".equals(runScript("getData", "sheet1", "A1:B1")));
        waitFor("the notification", () -> runScript("getMessages", "Phone1").toString().contains("notification {\"TEXT\":\"Door open\"}"));
    }

    @Test
    public void commandCommentsAreHandledOnceEach() throws Exception {
        DriveWatcherService service = launchRunningService();
        String statusId = driveFile("home.status").getId();
        // Three comments on home.status: Lights on twice and a FETCH_RULES whose argument is a
        // description.
        for (String command : new String[] {"Lights on", "Lights on", "FETCH_RULES Nightly"})
            otherSide.comments().create(statusId, new Comment().setContent(command)).setFields("id").execute();
        // One CHECK_COMMANDS handles all three: FETCH_RULES becomes a SendRules request with
        // Nightly as description, the two identical Lights on comments give exactly one DoCommand,
        // and every comment is removed from the file.
        broadcastToService(new Intent(DriveWatcherService.CHECK_COMMANDS));
        waitFor("the rules request", () -> broadcast("mpp.android.WemoRules.SendRules") != null);
        assertEquals("Nightly", broadcast("mpp.android.WemoRules.SendRules").getStringExtra("description"));
        long doCommands = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "mpp.android.WemoManager.DoCommand".equals(i.getAction())).count();
        assertEquals(1, doCommands);
        assertEquals("Lights on", broadcast("mpp.android.WemoManager.DoCommand").getStringExtra("command"));
        List<Comment> left = otherSide.comments().list(statusId).setFields("comments(id)").execute().getComments();
        assertTrue(left.isEmpty());

        // Edge cases of handleCommand: a blank command gives No command, and FETCH_RULES or
        // STORE_RULES without an argument are unknown commands.
        assertEquals("No command", service.handleCommand(" "));
        assertEquals("Unknown command: FETCH_RULES", service.handleCommand("FETCH_RULES"));
        assertEquals("Unknown command: STORE_RULES", service.handleCommand("STORE_RULES"));
        // A COMMAND intent carries its text in an extra named by the same constant, and the text
        // is passed on as a DoCommand.
        deliverToService(new Intent(DriveWatcherService.COMMAND).putExtra(DriveWatcherService.COMMAND, "Fan off"));
        assertEquals("Fan off", broadcast("mpp.android.WemoManager.DoCommand").getStringExtra("command"));
    }

    @Test
    public void storeRulesCommandSendsTheDriveFileToAutomationManager() throws Exception {
        DriveWatcherService service = launchRunningService();
        // Saves a rules file under wemo/rules with description Nightly; its Drive id is the
        // argument of STORE_RULES below.
        DriveWatcherService.getDriveWatcher(app).saveFileToDrive("home", "{\"rules\":[1]}", "rules", "wemo/rules", "Nightly");
        String id = driveFile("home.rules").getId();
        // The command answers Handled with its own text and broadcasts the file's contents as the
        // rules extra; an id with no file gives an answer containing 404.
        assertEquals("Handled: STORE_RULES " + id, service.handleCommand("STORE_RULES " + id));
        assertEquals("{\"rules\":[1]}", broadcast("mpp.android.WemoRules.StoreRules").getStringExtra("rules"));
        assertTrue(service.handleCommand("STORE_RULES missing").contains("404"));
    }

    @Test
    public void discoveryAnswersDiscoverAndGetStateForItsOwnUdn() throws Exception {
        launchRunningService();
        // Broadcasts are cleared so the Discovery found is the answer to this Discover.
        shadowOf(app).clearBroadcastIntents();
        broadcastToService(new Intent("mpp.android.devices.Discover"));
        waitFor("the discovery", () -> broadcast("mpp.android.devices.Discovery") != null);
        String devices = broadcast("mpp.android.devices.Discovery").getStringExtra("devices");
        // The device list names this service's own UDN, built from the location home, together
        // with the account.
        assertTrue(devices.contains("\"udn\":\"LocalSensor_OnDrive_home\"") && devices.contains(ACCOUNT));

        shadowOf(app).clearBroadcastIntents();
        // GetState is sent for a foreign UDN and then for LocalSensor_OnDrive_home; a Discovery
        // broadcast must follow.
        broadcastToService(new Intent("mpp.android.devices.Command").putExtra("command", "GetState").putExtra("udn", "other"));
        broadcastToService(new Intent("mpp.android.devices.Command").putExtra("command", "GetState").putExtra("udn", "LocalSensor_OnDrive_home"));
        waitFor("the discovery", () -> broadcast("mpp.android.devices.Discovery") != null);
    }

    @Test
    public void checkStatusRefreshesAndReportsAnUnansweredRefresh() throws Exception {
        launchRunningService();
        shadowOf(app).clearBroadcastIntents();
        // Right after start the service's own refresh is still in progress, so CHECK_STATUS sends
        // no QueryStates.
        broadcastToService(new Intent(DriveWatcherService.CHECK_STATUS));
        assertNull("a refresh is already in progress", broadcast("mpp.android.WemoManager.QueryStates"));

        // Marks a refresh as running and sets its start, in the running instance's private
        // refreshStarted field, to 11000 ms before now; the next CHECK_STATUS then logs that no
        // status came and queries the states again.
        setStatic(DriveWatcherService.class, "refreshingStatus", new java.util.concurrent.atomic.AtomicBoolean(true));
        java.lang.reflect.Field started = DriveWatcherService.class.getDeclaredField("refreshStarted");
        started.setAccessible(true);
        started.set(serviceController.get(), System.currentTimeMillis() - 11000);
        broadcastToService(new Intent(DriveWatcherService.CHECK_STATUS));
        assertTrue(logged("No status was received. Is the AutomationServer running?"));
        assertNotNull(broadcast("mpp.android.WemoManager.QueryStates"));
    }

    @Test
    public void checkStatusWithDriveLoggingRestartsAStoppedClient() throws Exception {
        setPreference(R.string.driveLogging, true);
        launchRunningService();
        // Stops the Drive client; with driveLogging on, CHECK_STATUS must bring it back to ready.
        DriveWatcherService.getDriveWatcher(app).terminateDriveClient("test", false);
        broadcastToService(new Intent(DriveWatcherService.CHECK_STATUS));
        assertTrue(DriveWatcherService.getDriveWatcher(app).isReady());
    }

    @Test
    public void automationManagerEventsGoIntoTheStatusAndRulesToDrive() throws Exception {
        launchRunningService();
        // Events from the rules side are written into home.status.
        broadcastToService(new Intent("mpp.android.WemoRules.Events").putExtra("events", "[{\"name\":\"Sunset\"}]"));
        waitFor("the events in the status", () -> String.valueOf(driveContents("home.status")).contains("Sunset"));

        // While the test holds driveStub's monitor, two Rules broadcasts start backups and the
        // test waits until two threads are inside DriveWatcher.getFolderId, so both look up the
        // rules folder at the same time.
        synchronized (driveStub) {
            for (int i = 0; i < 2; i++)
                broadcastToService(new Intent("mpp.android.WemoRules.Rules").putExtra("rules", "{\"r\":1}").putExtra("description", "Before trip"));
            waitFor("both backups finding their folder", () -> threadsIn("DriveWatcher.getFolderId") >= 2);
        }
        // Both backups are stored as home.rules files with their description and contents, yet
        // only one rules folder exists, so the two concurrent lookups did not create it twice.
        waitFor("both rules backups", () -> driveFiles("home.rules").size() == 2);
        assertEquals("Before trip", driveFile("home.rules").getDescription());
        assertEquals("{\"r\":1}", driveContents("home.rules"));
        assertEquals("one rules folder", 1, driveFiles("rules").size());
    }

    @Test
    public void eventLogIsArchivedWhenTheBackupPeriodIsDue() throws Exception {
        // Daily backups with the last one three days back, 3 * 24 * 3600000 = 259200000 ms, so an
        // archive is due.
        setPreference(R.string.driveLogging, true);
        setPreference(R.string.loggingBackup, "Daily");
        setPreference(R.string.lastBackup, System.currentTimeMillis() - 3 * 24 * 3600000L);
        launchRunningService();
        DriveWatcherService.getDriveWatcher(app).sendEvent("first");
        waitFor("the event log", () -> driveContents("home.log") != null);
        // The last backup time is set back again before the second event so the archive is due
        // when that event is written.
        setPreference(R.string.lastBackup, System.currentTimeMillis() - 3 * 24 * 3600000L);
        DriveWatcher.forceEvents();
        DriveWatcherService.getDriveWatcher(app).sendEvent("second");
        // Archiving must leave two home.log files, one still containing first, and the home.log
        // found by driveFile sits in the archive folder.
        waitFor("the archive", () -> driveFiles("home.log").size() == 2
                && driveContents("home.log").contains("first"));
        String archiveFolder = driveFile("archive").getId();
        assertEquals(archiveFolder, driveFile("home.log").getParents().get(0));
        // The log in the wemo folder is a fresh one: it holds the second event and not the first.
        waitFor("the new log", () -> {
            String log = driveContents("home.log", "'" + driveFile("wemo").getId() + "' in parents");
            return log.contains("second") && !log.contains("first");
        });
        // After archiving, the next backup time lies in the future.
        assertTrue(DriveWatcherService.getNextBackupTime(app) > System.currentTimeMillis());
    }

    @Test
    public void restartStartsAgainWithAnEmptyStatus() throws Exception {
        DriveWatcherService service = launchRunningService();
        broadcastToService(states(STATES));
        assertEquals(2, service.getStatus().getSorted().size());
        // RESTART empties the status, from two devices to none, and leaves the Drive client ready.
        deliverToService(new Intent(DriveWatcherService.RESTART));
        assertEquals(0, service.getStatus().getSorted().size());
        assertTrue(DriveWatcherService.getDriveWatcher(app).isReady());
    }

    @Test
    public void destroyCancelsAlarmEndsClientAndShowsStopped() throws Exception {
        launchRunningService();
        // Destroying the service cancels its alarm, clears the static driveWatcher and logs the
        // stop.
        serviceController.destroy();
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertNull(getStatic(DriveWatcherService.class, "driveWatcher"));
        assertTrue(logged("Stopped DriveWatcherService"));
    }
}
