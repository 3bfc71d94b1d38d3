/*
 * Tests the main screen's toolbar menu, its dialogs and what each choice leads to, using
 * Robolectric. Each test launches the activity, and often the running service, through AppTest
 * helpers. It then clicks a menu item or dialog button and checks the result on screen, in
 * broadcasts, in started services or activities, or in the files the Drive stub keeps. menuItem
 * and latestDialog are shared by the tests. Both read state left by an earlier launch, so they
 * only work after the activity exists.
 */
package mpp.wemoOnDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import mpp.library.UserLog;
import mpp.library.Util;

public class MainMenuTest extends AppTest {
    /**
     * Reads the menu from the toolbar of the activity that mainController holds, so the activity
     * must already be launched; findItem gives null for an id that is not in that menu.
     */
    MenuItem menuItem(int id) {
        return ((Toolbar) mainController.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    AlertDialog latestDialog(String title) throws Exception {
        // Checks both that a dialog exists and that its title matches, so an older dialog with
        // another title still on record cannot end the wait early.
        waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void logListShowsNewestFirstInTypeColoursPausesAndClears() throws Exception {
        MainActivity activity = launchMainActivity();
        ListView list = activity.findViewById(R.id.listView);
        // The list shows the newest record first, so the error written last is at position 0, and
        // an error record is drawn in red.
        UserLog.writeError("Broken");
        idle();
        assertTrue(((UserLog.LogRecord) list.getAdapter().getItem(0)).event.contains("Broken"));
        assertEquals(Color.RED, ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());

        // The first click pauses the log and swaps the icon to play. A record written while paused
        // stays out of the list. The second click resumes, restores the pause icon and brings the
        // held record to the top.
        activity.onOptionsItemSelected(menuItem(R.id.pauseLog));
        assertEquals(R.drawable.ic_mpp_play, shadowOf(menuItem(R.id.pauseLog).getIcon()).getCreatedFromResId());
        UserLog.writeLog("While paused");
        idle();
        assertFalse(((UserLog.LogRecord) list.getAdapter().getItem(0)).event.contains("While paused"));
        activity.onOptionsItemSelected(menuItem(R.id.pauseLog));
        idle();
        assertEquals(R.drawable.ic_mpp_pause, shadowOf(menuItem(R.id.pauseLog).getIcon()).getCreatedFromResId());
        assertTrue(((UserLog.LogRecord) list.getAdapter().getItem(0)).event.contains("While paused"));

        shadowOf(activity).clickMenuItem(R.id.clearLog);
        idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void statusDialogOnResumeAndInfoAndLongPressTurnsDebugOn() throws Exception {
        launchRunningService();
        // Pausing and resuming runs onResume, which shows the "home Status" dialog this test
        // reads.
        mainController.pause().resume();
        AlertDialog dialog = latestDialog("home Status");
        String message = shadowOf(dialog).getMessage().toString();
        // The whole message is passed as the assertion text, so a failure shows what the dialog
        // said.
        assertTrue(message, message.startsWith(ACCOUNT) && message.contains("AutomationOnDrive is running")
                && message.contains("Firebase remote access not active"));
        // A long press on the positive button, not a plain click, is what turns debug logging on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performLongClick();
        assertTrue(UserLog.isDebug());

        // Once the active preference is false, the info item shows only the inactive text instead
        // of the full status.
        setPreference(R.string.active, false);
        shadowOf(mainController.get()).clickMenuItem(R.id.info);
        assertEquals("AutomationOnDrive set to inactive in settings", shadowOf(latestDialog("home Status")).getMessage().toString());
    }

    @Test
    public void refreshReportsAMissingServiceAndRestartStartsItAgain() throws Exception {
        MainActivity activity = launchMainActivity();
        // Takes the service start left by the launch, so the check after restart can only pass on
        // a new start.
        nextStartedService();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertNotNull(broadcast(DriveWatcherService.CHECK_STATUS));
        // Moves the main looper on five seconds with no status reply, which is what leads to the
        // "not running" log entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(DriveWatcherServiceTest.logged("DriveWatcher service is not running."));

        shadowOf(activity).clickMenuItem(R.id.action_restart);
        assertNotNull(nextStartedService());
    }

    @Test
    public void forceStatusAndForceEventsWriteAtOnce() throws Exception {
        // Drive logging must be on before the service starts, or no home.log is written to compare
        // against.
        setPreference(R.string.driveLogging, true);
        launchRunningService();
        broadcastToService(DriveWatcherServiceTest.states(DriveWatcherServiceTest.STATES));
        // Waits for the first status so the forced writes below are checked against a file that
        // already exists.
        waitFor("the first status", () -> String.valueOf(driveContents("home.log")).contains("uuid:Lamp-1"));

        shadowOf(mainController.get()).clickMenuItem(R.id.action_forceStatus);
        shadowOf(mainController.get()).clickMenuItem(R.id.action_forceEvents);
        // After both force items are clicked, one lamp state event must reach the status file and
        // the event log at once, without waiting for a normal write cycle.
        broadcastToService(new Intent("mpp.android.WemoManager.StateEvent").putExtra("UDN", "uuid:Lamp-1")
                .putExtra("NAME", "Lamp").putExtra("STATE", "off"));
        waitFor("the forced status", () -> "off".equals(DriveWatcherServiceTest.lampState(driveContents("home.status"))));
        waitFor("the forced events", () -> driveContents("home.log").contains("\"STATE\":\"off\""));
    }

    @Test
    public void backupRulesAsksAutomationManagerAndSavesItsRulesToDrive() throws Exception {
        launchRunningService();
        shadowOf(mainController.get()).clickMenuItem(R.id.backup_rules);
        // The dialog's view is the EditText. Its text becomes the description in the SendRules
        // broadcast, and from there the description of the Drive file.
        AlertDialog dialog = latestDialog("Enter Backup Description");
        ((EditText) shadowOf(dialog).getView()).setText("Before trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent sendRules = broadcast("mpp.android.WemoRules.SendRules");
        assertEquals("Before trip", sendRules.getStringExtra("description"));

        // Acts as the automation manager answering with its rules and echoing the description it
        // was sent.
        broadcastToService(new Intent("mpp.android.WemoRules.Rules").putExtra("rules", "{\"r\":1}")
                .putExtra("description", sendRules.getStringExtra("description")));
        waitFor("the rules backup", () -> driveFile("home.rules") != null);
        // The backup must sit in the folder named rules, which is checked through the id of its
        // first parent.
        assertEquals(driveFile("rules").getId(), driveFile("home.rules").getParents().get(0));
        assertEquals("Before trip", driveFile("home.rules").getDescription());
        assertEquals("{\"r\":1}", driveContents("home.rules"));
    }

    @Test
    public void restoreRulesListsBackupsAndSendsThePickedOne() throws Exception {
        launchRunningService();
        shadowOf(mainController.get()).clickMenuItem(R.id.restore_rules);
        // With no backups on Drive, the restore item shows a message instead of a list.
        assertEquals("No backup files found", shadowOf(latestDialog("Rules Restore")).getMessage().toString());

        // Saves one backup straight through the DriveWatcher; its list entry starts with the
        // description and then "(".
        DriveWatcherService.getDriveWatcher(app).saveFileToDrive("home", "{\"r\":2}", "rules", "wemo/rules", "Nightly");
        shadowOf(mainController.get()).clickMenuItem(R.id.restore_rules);
        AlertDialog dialog = latestDialog("Select file to recover");
        assertTrue(shadowOf(dialog).getItems()[0].toString().startsWith("Nightly ("));
        // Picking entry 0 sends the saved contents back in a StoreRules broadcast.
        shadowOf(dialog).clickOnItem(0);
        waitFor("the restored rules", () -> broadcast("mpp.android.WemoRules.StoreRules") != null);
        assertEquals("{\"r\":2}", broadcast("mpp.android.WemoRules.StoreRules").getStringExtra("rules"));
    }

    @Test
    public void backupLogArchivesTheDriveEventLog() throws Exception {
        setPreference(R.string.driveLogging, true);
        launchRunningService();
        DriveWatcherService.getDriveWatcher(app).sendEvent("before backup");
        waitFor("the event log", () -> driveContents("home.log") != null);
        shadowOf(mainController.get()).clickMenuItem(R.id.backupLog);
        // The backup item starts the service with the BACKUP_LOG action rather than doing the work
        // itself, so the intent has to be handed to the service.
        Intent backup = nextStartedService();
        assertEquals(DriveWatcherService.BACKUP_LOG, backup.getAction());
        deliverToService(backup);
        waitFor("the archive", () -> driveFile("archive") != null
                && driveFile("home.log").getParents().get(0).equals(driveFile("archive").getId()));
        assertTrue(driveContents("home.log").contains("before backup"));
    }

    @Test
    public void emailLogOffersTheLogFileOrOpensHelp() throws Exception {
        MainActivity activity = launchMainActivity();
        shadowOf(activity).clickMenuItem(R.id.emailLog);
        // The log is first copied to mpp_user.log in the external cache.
        assertTrue(new File(app.getExternalCacheDir(), "mpp_user.log").exists());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The chooser is reached through the PendingIntent of the next scheduled alarm, not as a
        // started activity, and it must share the log by a content URI.
        Intent chooser = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Once the mpp.android.wemo package is gone, the same item opens the help page instead.
        shadowOf(app.getPackageManager()).removePackage("mpp.android.wemo");
        shadowOf(activity).clickMenuItem(R.id.emailLog);
        assertEquals("http://help.example/automationondrive", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpLinksLoggingSwitchContactAndMore() throws Exception {
        MainActivity activity = launchMainActivity();
        // Discards the activity started at launch, so each later getNextStartedActivity sees only
        // what a click started.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.help);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.googleDrive).performClick();
        assertEquals("https://drive.google.com", shadowOf(activity).getNextStartedActivity().getDataString());
        // A long press on the logging switch opens a log file. The negative button closes it again
        // (logfile back to null) and leaves an alarm scheduled.
        dialog.findViewById(R.id.loggingSwitch).performLongClick();
        assertNotNull(Util.Log.logfile);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(null, Util.Log.logfile);
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        shadowOf(activity).clickMenuItem(R.id.help);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("http://help.example/automationondrive", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void devModeToggleShowsWithDebugAndSetsScriptDevMode() throws Exception {
        DriveWatcherService service = launchRunningService();
        // The dev item stays hidden until debug is on. invalidateOptionsMenu rebuilds the menu so
        // the new visibility shows.
        assertFalse(menuItem(R.id.toggleDev).isVisible());
        UserLog.setDebug(true);
        mainController.get().invalidateOptionsMenu();
        idle();
        assertTrue(menuItem(R.id.toggleDev).isVisible());
        shadowOf(mainController.get()).clickMenuItem(R.id.toggleDev);
        // With DevMode set, the next notify run goes out in dev mode, and the Drive stub records
        // that flag on each message it keeps for Phone1.
        assertTrue(DriveWatcher.DevMode);
        service.sendResponse("Phone1", "REFRESH", "m1", "ok");
        waitFor("the dev mode run", () -> runScript("getMessages", "Phone1").toString().contains("devMode=true"));
    }

    @Test
    public void settingsScreenWritesThePreferencesTheServiceReads() throws Exception {
        MainActivity activity = launchMainActivity();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Clicking settings only records the start of SettingsActivity, so a separate instance is
        // built to change its preferences.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference(app.getString(R.string.driveLogging))).setChecked(true);
        ((CheckBoxPreference) settings.findPreference(app.getString(R.string.errorLogging))).setChecked(true);
        ((ListPreference) settings.findPreference(app.getString(R.string.loggingBackup))).setValue("Weekly");
        // The service's static readers must see the values the settings screen just wrote.
        assertTrue(DriveWatcherService.isDriveLoggingEnabled(app));
        assertTrue(DriveWatcherService.isErrorLogging(app));
        assertEquals("Weekly", DriveWatcherService.getBackupPeriod(app));
    }
}
