/*
 * Base class for the app's Robolectric tests. Before each test it starts local Drive and relay
 * stub servers, points the app at them through the system properties the clients read, adds the
 * Google account and grants the permissions the app needs. After each test it stops the service
 * and resets, partly by reflection, the static state the app keeps between tests. Helpers start
 * the activity and service as the platform would, poll for work done on background threads, and
 * read back Drive files and script results through separate clients.
 */
package mpp.wemoOnDrive;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mpp.library.UserLog;
import mpp.stubs.DriveStub;
import mpp.stubs.HomeRelayStub;
import mpp.stubs.ShadowGoogleApiAvailability;
import mpp.stubs.ShadowGoogleAuthUtil;

/**
 * Runs the app under Robolectric against the Drive, Apps Script and relay stand-ins, and plays
 * the other side (the phone, AutomationManager, the web app) through the same calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public abstract class AppTest {
    static final String ACCOUNT = "user@mail.example";
    Application app;
    DriveStub driveStub;
    HomeRelayStub relayStub;
    Drive otherSide;
    ActivityController<MainActivity> mainController;
    ServiceController<DriveWatcherService> serviceController;
    int startId = 1;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        driveStub = DriveStub.start(0);
        relayStub = HomeRelayStub.start(0);
        // The Drive stub answers both Drive and script requests, so both URLs point at it;
        // initializeDriveClient reads them when it builds its clients.
        System.setProperty("wemoOnDrive.driveUrl", driveStub.getUrl());
        System.setProperty("wemoOnDrive.scriptUrl", driveStub.getUrl());
        System.setProperty("wemoOnDrive.relayUrl", relayStub.getUrl());
        // A second Drive client with its own fixed bearer token, used to read what the app wrote
        // as another party would.
        otherSide = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer web-app")).setRootUrl(driveStub.getUrl()).build();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void stopStandIns() throws Exception {
        // The service is stopped before any static state is cleared, and the stub servers are
        // stopped last.
        DriveWatcherService.stop(app, "test end", true);
        UserLog.clear();
        UserLog.setDebug(false);
        DriveWatcher.DevMode = false;
        ShadowGoogleAuthUtil.consentNeeded = false;
        Firebase.clearClients();
        setStatic(Firebase.class, "firebaseToken", null);
        setStatic(GoogleHomeActivity.class, "licenseFound", 0L);
        ((Map<?, ?>) getStatic(DriveWatcherService.class, "events")).clear();
        DriveWatcher.setRecoverableAuthListener(null);
        setStatic(DriveWatcherService.class, "instance", null);
        setStatic(DriveWatcherService.class, "receiver", null);
        setStatic(DriveWatcherService.class, "lastDiscovery", null);
        Status.setGoogleHomeMap(new com.google.gson.JsonObject());
        // FileProvider keeps the first test's cache folder; each test has a folder of its own.
        ((Map<?, ?>) getStatic(androidx.core.content.FileProvider.class, "sCache")).clear();
        driveStub.stop();
        relayStub.stop();
    }

    // Both helpers reach a private static field by name; a renamed field throws
    // NoSuchFieldException and fails the test.
    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    void installAutomationManager() {
        PackageInfo info = new PackageInfo();
        info.packageName = "mpp.android.wemo";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // The key is a string resource ID; Boolean and Long values get their own setters and anything
    // else is cast to String, so an Integer would throw ClassCastException. commit writes at once,
    // so the app reads the new value straight away.
    void setPreference(int key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) editor.putBoolean(app.getString(key), (Boolean) value);
        else if (value instanceof Long) editor.putLong(app.getString(key), (Long) value);
        else editor.putString(app.getString(key), (String) value);
        editor.commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ten seconds for a condition that the app's background threads bring about. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and runs the main looper each time, so posted work and broadcasts are
        // delivered between checks; a condition that turns true after 120 ms is seen on about the
        // third poll.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) return;
        }
        fail("Timed out waiting for " + what);
    }

    /** How many threads are running through the named method or lambda now. */
    static long threadsIn(String frame) {
        // A thread counts when the printed text of its stack contains the given frame name
        // anywhere.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> Arrays.toString(thread.getStackTrace()).contains(frame)).count();
    }

    Intent nextStartedService() throws Exception {
        Intent[] started = new Intent[1];
        // Polled because the start request can come from a background thread.
        waitFor("a started service", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        return started[0];
    }

    /** The account and location are set up and MainActivity is launched, as after a first setup. */
    MainActivity launchMainActivity() throws Exception {
        installAutomationManager();
        DriveWatcher.saveAccountName(app, ACCOUNT);
        DriveWatcherService.setLocationName(app, "home");
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        return mainController.get();
    }

    /** MainActivity starts DriveWatcherService, which the host then creates and starts. */
    DriveWatcherService launchRunningService() throws Exception {
        launchMainActivity();
        // The intent MainActivity started is handed to the service, which is created and started
        // with the next startId; the QueryStates broadcast shows the service is running.
        serviceController = Robolectric.buildService(DriveWatcherService.class, nextStartedService()).create().startCommand(0, startId++);
        waitFor("the status refresh request", () -> broadcast("mpp.android.WemoManager.QueryStates") != null);
        return serviceController.get();
    }

    /** Hands an intent that the app started for DriveWatcherService to the running service. */
    void deliverToService(Intent intent) {
        serviceController.withIntent(intent).startCommand(0, startId++);
    }

    /** AutomationManager's broadcast reaches the service's receiver, which starts the service with it. */
    void broadcastToService(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        idle();
        deliverToService(nextStartedService());
    }

    Intent broadcast(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast, so the latest one with that action is returned, or
        // null when there is none.
        for (int i = intents.size() - 1; i >= 0; i--)
            if (action.equals(intents.get(i).getAction())) return intents.get(i);
        return null;
    }

    /** FCM, the host, hands the app's messaging service a remote command. */
    void remoteCommand(String client, String command) {
        android.os.Bundle data = new android.os.Bundle();
        data.putString("client", client);
        data.putString("command", command);
        Robolectric.buildService(Firebase.RemoteFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
    }

    /** The files of that name that meet the further conditions given, oldest first. */
    List<File> driveFiles(String name, String... conditions) throws Exception {
        // Extra conditions are joined with and; for example "home.log" with "trashed = false"
        // gives name = 'home.log' and trashed = false.
        String q = "name = '" + name + "'" + (conditions.length == 0 ? "" : " and " + String.join(" and ", conditions));
        return otherSide.files().list().setQ(q).execute().getFiles();
    }

    /** The newest file of that name, among those that meet the further conditions given. */
    File driveFile(String name, String... conditions) throws Exception {
        List<File> files = driveFiles(name, conditions);
        // The last file in the listing is taken as the newest.
        return files.isEmpty() ? null : files.get(files.size() - 1);
    }

    String driveContents(String name, String... conditions) throws Exception {
        File file = driveFile(name, conditions);
        if (file == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        otherSide.files().get(file.getId()).executeMediaAndDownloadTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs one of the script functions that read back what the app's script runs did. */
    Object runScript(String function, Object... parameters) throws Exception {
        // Uses the same script ID as the app and returns the result field of the response; the
        // assertion fails when the response field is absent.
        Script script = new Script.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer web-app")).setRootUrl(driveStub.getUrl()).build();
        ExecutionRequest request = new ExecutionRequest().setFunction(function).setParameters(Arrays.asList(parameters));
        Map<?, ?> response = (Map<?, ?>) script.scripts().run("SCRIPT_DEPLOYMENT_ID", request).execute().get("response");
        assertNotNull(response);
        return response.get("result");
    }
}
