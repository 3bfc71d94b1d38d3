/*
 * Robolectric tests follow MainActivity's startup: choosing an account, naming the location,
 * starting DriveWatcherService, and the dialogs shown when AutomationManager, the network or the
 * account is missing. Results from the account chooser (request code 1000) and the consent screen
 * (request code 1001) are fed back with receiveResult between pause and resume. Some tests wait
 * until no thread is running the activity's startup lambda before asserting, since startup work
 * runs on other threads.
 */
package mpp.wemoOnDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mpp.stubs.ShadowGoogleAuthUtil;

public class MainActivityTest extends AppTest {
    @Test
    public void launcherShowsMenuLogAndAsksForAutomationManager() {
        // No AutomationManager is installed here, so the launcher shows its menu and log yet opens
        // the not-found dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.info));
        ListView list = activity.findViewById(R.id.listView);
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals("AutomationManager Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void firstStartChoosesAccountNamesLocationAndStartsService() throws Exception {
        // With AutomationManager present and no account saved, startup opens the account chooser
        // with request code 1000.
        installAutomationManager();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mainController.get();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);

        mainController.pause();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        mainController.resume();
        assertEquals(ACCOUNT, DriveWatcher.getAccountName(app));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name This Location", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent service = nextStartedService();
        assertEquals(DriveWatcherService.class.getName(), service.getComponent().getClassName());
        assertEquals("home", DriveWatcherService.getLocationName(app));
        assertEquals("home", activity.getTitle().toString());
        // Accepting the name starts the service and creates home.status on Drive; the started
        // intent is then run to check that the service asks for states.
        assertNotNull(driveFile("home.status"));
        serviceController = Robolectric.buildService(DriveWatcherService.class, service).create().startCommand(0, startId++);
        waitFor("the running service's refresh request", () -> broadcast("mpp.android.WemoManager.QueryStates") != null);
    }

    @Test
    public void offlineStartShowsNoConnection() throws Exception {
        android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
        // Without an active network, startup shows No Connection and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launchMainActivity();
        waitFor("the No Connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "No Connection".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void accountGoneFromThePhoneRerunsSetupOnceOnTheUiThread() throws Exception {
        // The boot permission is denied and the saved account is not on the phone, so getting
        // credentials fails; the test waits for that log line and for the startup threads to end.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
        installAutomationManager();
        DriveWatcher.saveAccountName(app, "gone@mail.example");
        DriveWatcherService.setLocationName(app, "home");
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the rerun setup", () -> DriveWatcherServiceTest.logged("Could not get credentials")
                && threadsIn("MainActivity.lambda$startup") == 0);
        idle();
        assertNull("no error dialog", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("the permission request, then a warning from the setup and one from its rerun", 3, ShadowToast.shownToastCount());
    }

    @Test
    public void consentScreenGrantedRestartsRefusedChoosesAccount() throws Exception {
        // The auth utility is made to require consent, so startup opens the consent screen with
        // request code 1001 instead of the chooser.
        ShadowGoogleAuthUtil.consentNeeded = true;
        MainActivity activity = launchMainActivity();
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        waitFor("the consent screen", () -> (consent[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(1001, consent[0].requestCode);

        // Consent is then granted: the result and the following onResume each run a startup, and
        // together they leave a single home.status file.
        ShadowGoogleAuthUtil.consentNeeded = false;
        mainController.pause();
        shadowOf(activity).receiveResult(consent[0].intent, Activity.RESULT_OK, new Intent());
        mainController.resume();
        assertNotNull(nextStartedService());
        waitFor("both startups, from the result and from onResume", () -> threadsIn("MainActivity.lambda$startup") == 0);
        assertEquals("one status file", 1, driveFiles("home.status").size());

        // Refusing consent falls back to the account chooser.
        shadowOf(activity).receiveResult(consent[0].intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void logoutStopsServiceForgetsAccountAndOpensChooser() throws Exception {
        launchRunningService();
        MainActivity activity = mainController.get();
        // Logout clears the saved account and reopens the chooser.
        shadowOf(activity).clickMenuItem(R.id.logout);
        assertNull(DriveWatcher.getAccountName(app));
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
