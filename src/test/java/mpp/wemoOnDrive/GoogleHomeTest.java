/*
 * Robolectric tests cover posting device status to a relay and the screen that picks which bridged
 * devices are shared there. The POSTHOME command posts the status with the stored device map and
 * the Firebase token, and is refused without a paid license or a token; the tests read back what
 * the relay received. Other tests send remote commands from Firebase clients, edit the device map
 * in GoogleHomeActivity and check what is saved when the screen pauses, and walk the license
 * dialogs and subscription menu.
 */
package mpp.wemoOnDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import mpp.library.Util;

public class GoogleHomeTest extends AppTest {
    /**
     * The lamp carries a BRIDGE type and the door none; the device list shows only the lamp, and
     * with only the lamp mapped a post holds one state entry.
     */
    static final String BRIDGED = "[{\"UDN\":\"uuid:Lamp-1\",\"NAME\":\"Lamp\",\"STATE\":\"on\",\"BRIDGE\":\"Switch\"},"
            + "{\"UDN\":\"uuid:Door-1\",\"NAME\":\"Door\",\"STATE\":\"off\"}]";

    /** Paid, as only a test may make it: the billing stand-in itself always answers unpaid. */
    static void subscriptionPaid() throws Exception {
        setStatic(GoogleHomeActivity.class, "licenseFound", System.currentTimeMillis());
    }

    /**
     * Hands a token to the messaging service as a new registration would; Firebase.getToken then
     * returns it.
     */
    void newFirebaseToken(String token) {
        Robolectric.buildService(Firebase.RemoteFirebaseMessagingService.class).create().get().onNewToken(token);
    }

    /**
     * Reads what the relay holds for a location: the body on a 200 answer, otherwise null, so a
     * test can wait for a non-null result.
     */
    String relayPost(String location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(relayStub.getUrl() + "?location=" + location).openConnection();
        return connection.getResponseCode() == 200 ? Util.readStream(connection.getInputStream()) : null;
    }

    /**
     * Starts the service, maps the lamp to Switch and sends the bridged states, so the status has
     * one mapped device.
     */
    DriveWatcherService runningServiceWithMappedLamp() throws Exception {
        DriveWatcherService service = launchRunningService();
        JsonObject map = new JsonObject();
        map.addProperty("uuid:Lamp-1", "Switch");
        DriveWatcherService.setGoogleHomeMap(app, map);
        broadcastToService(DriveWatcherServiceTest.states(BRIDGED));
        return service;
    }

    @Test
    public void postHomeSendsTheMappedStatusWithTheFirebaseToken() throws Exception {
        DriveWatcherService service = runningServiceWithMappedLamp();
        newFirebaseToken("fcm-token-1");
        subscriptionPaid();
        // With a token and a paid license, POSTHOME answers at once with the relay URL and the
        // post itself arrives later.
        assertTrue(service.handleCommand("POSTHOME").startsWith("Posting status to " + relayStub.getUrl()));
        waitFor("the relay post", () -> relayPost("home") != null);
        JsonObject post = JsonParser.parseString(relayPost("home")).getAsJsonObject();
        assertEquals("fcm-token-1", post.getAsJsonObject("token").get("firebase").getAsString());
        // Only the mapped lamp is in the posted states; each entry is an embedded JSON string,
        // which is why the HOME field is matched with escaped quotes.
        assertEquals(1, post.getAsJsonObject("status").getAsJsonArray("states").size());
        assertTrue(post.get("status").toString().contains("\\\"HOME\\\":\\\"Switch\\\""));
        assertNull(DriveWatcherService.getPostHomeError());
    }

    @Test
    public void postHomeIsRefusedUnpaidOrWithoutTokenAndReportsFailures() throws Exception {
        DriveWatcherService service = runningServiceWithMappedLamp();
        // Refusal and failure cases in order: unpaid sets a license error, paid without a token
        // answers that none is available, and with a token the relay URL is pointed at a path
        // giving 404 and then at port 1 on the local host, where the connection is refused.
        assertEquals("Google Home integration not purchased, request ignored.", service.handleCommand("POSTHOME"));
        assertEquals("Google Home integration license not found", DriveWatcherService.getPostHomeError());

        subscriptionPaid();
        assertEquals("Firebase token not available.", service.handleCommand("POSTHOME"));

        newFirebaseToken("fcm-token-1");
        System.setProperty("wemoOnDrive.relayUrl", relayStub.getUrl().replace("/status", "/missing"));
        service.handleCommand("POSTHOME");
        waitFor("the failed post", () -> "Post to Google Home failed: 404".equals(DriveWatcherService.getPostHomeError()));

        System.setProperty("wemoOnDrive.relayUrl", "http://127.0.0.1:1/status");
        service.handleCommand("POSTHOME");
        waitFor("no connection", () -> String.valueOf(DriveWatcherService.getPostHomeError()).contains("refused"));
    }

    @Test
    public void firebaseTokenShowsInTheStatus() throws Exception {
        launchRunningService();
        newFirebaseToken("fcm-token-2");
        assertEquals("fcm-token-2", Firebase.getToken());
        // The info menu opens a dialog whose message reports remote access once a token exists.
        shadowOf(mainController.get()).clickMenuItem(R.id.info);
        String message = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Firebase remote access available"));
    }

    @Test
    public void remoteCommandsAreHandledAndAnsweredToTheirClient() throws Exception {
        // The command is sent before the service runs and must be handled once the service is
        // started.
        remoteCommand("Phone1", "Fan off");
        launchRunningService();
        deliverToService(nextStartedService());
        assertEquals("a command sent before the service ran", "Fan off", broadcast("mpp.android.WemoManager.DoCommand").getStringExtra("command"));

        remoteCommand("Phone1", "Lights on");
        assertEquals("Lights on", broadcast("mpp.android.WemoManager.DoCommand").getStringExtra("command"));
        // The answer to a handled command goes back to the sending client, Phone1, as Handled plus
        // the command.
        waitFor("the answer", () -> runScript("getMessages", "Phone1").toString().contains("Handled: Lights on"));

        // A command from the GoogleHomeOnDrive client without a subscription is dropped: the last
        // DoCommand stays Lights on and the log says why.
        remoteCommand("GoogleHomeOnDrive", "Lights off");
        assertEquals("Lights on", broadcast("mpp.android.WemoManager.DoCommand").getStringExtra("command"));
        assertTrue(DriveWatcherServiceTest.logged("GoogleHome command ignored - no subscription found"));

        // A Voice/IFTTT command is handled without a paid license, and after these commands one
        // active client remains.
        remoteCommand("Voice/IFTTT", "Fan on");
        assertEquals("Fan on", broadcast("mpp.android.WemoManager.DoCommand").getStringExtra("command"));
        assertEquals(1, Firebase.getActiveClients().length);
    }

    /** Leaving the screen restarts the service, which asks AutomationManager for the states again. */
    void automationManagerAnswersTheRefresh() throws Exception {
        deliverToService(nextStartedService());
        broadcastToService(DriveWatcherServiceTest.states(BRIDGED));
    }

    @Test
    public void deviceListMapsBridgedDevicesAndSavesOnLeaving() throws Exception {
        runningServiceWithMappedLamp();
        // The map is emptied after the states arrive, so the screen opens with nothing mapped;
        // only the bridged lamp is listed, its bridge type shown in brackets.
        DriveWatcherService.setGoogleHomeMap(app, new JsonObject());
        ActivityController<GoogleHomeActivity> controller = Robolectric.buildActivity(GoogleHomeActivity.class).setup();
        GoogleHomeActivity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("[Switch]", ((TextView) row.findViewById(R.id.deviceType)).getText().toString());
        ((CheckBox) row.findViewById(R.id.mappedButton)).setChecked(true);

        // Tapping the type opens a chooser whose item 1 is the outlet type; picking it and
        // accepting sets the lamp's type.
        row.findViewById(R.id.deviceType).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Outlet - wall or power cord", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        shadowOf(app).clearBroadcastIntents();
        // Pausing saves the map with the lamp as Outlet, sends CHECK_STATUS with sync set and
        // leaves the Drive client ready.
        controller.pause();
        assertEquals("Outlet", DriveWatcherService.getGoogleHomeMap(app).get("uuid:Lamp-1").getAsString());
        assertTrue(broadcast(DriveWatcherService.CHECK_STATUS).getBooleanExtra("sync", false));
        assertTrue(DriveWatcherService.getDriveWatcher(app).isReady());

        // The states are resent before each resume; selecting none empties the saved map, and
        // selecting all maps the lamp back to its bridge type Switch rather than the Outlet chosen
        // earlier.
        automationManagerAnswersTheRefresh();
        controller.resume();
        shadowOf(activity).clickMenuItem(R.id.selectNone);
        controller.pause();
        assertEquals(0, DriveWatcherService.getGoogleHomeMap(app).size());
        automationManagerAnswersTheRefresh();
        controller.resume();
        shadowOf(activity).clickMenuItem(R.id.selectAll);
        controller.pause();
        assertEquals("Switch", DriveWatcherService.getGoogleHomeMap(app).get("uuid:Lamp-1").getAsString());
    }

    @Test
    public void emptyStatusSaysNoDevices() throws Exception {
        // The same toast appears before the service runs and again with a running, paid service
        // that has received no states.
        Robolectric.buildActivity(GoogleHomeActivity.class).setup();
        assertEquals("before the service runs", "No devices available.  Confirm AM is running and reporting.", ShadowToast.getTextOfLatestToast());
        launchRunningService();
        subscriptionPaid();
        Robolectric.buildActivity(GoogleHomeActivity.class).setup();
        assertEquals("No devices available.  Confirm AM is running and reporting.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlicensedShowsNotLicensedAndTheSubscriptionMenu() throws Exception {
        launchRunningService();
        // Without a license a dialog shows on opening, and accepting it does not verify a license.
        GoogleHomeActivity activity = Robolectric.buildActivity(GoogleHomeActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(GoogleHomeActivity.isLicenseVerified(app));

        // The unsubscribe menu explains how to cancel, help opens a dialog, and subscribing still
        // leaves the license unverified.
        shadowOf(activity).clickMenuItem(R.id.unsubscribe);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains("Tap Cancel subscription."));
        shadowOf(activity).clickMenuItem(R.id.help);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(activity).clickMenuItem(R.id.subscribe);
        idle();
        assertFalse(GoogleHomeActivity.isLicenseVerified(app));
    }
}
