/*
 * Holds the app's cloud messaging token and the set of remote clients that have sent commands, and
 * receives incoming messages. setupFirebase initializes messaging and requests the token
 * asynchronously, and onNewToken replaces the token later. Each incoming message carrying a
 * command goes to DriveWatcherService, which is started first if it has no instance. For most
 * clients the command result is sent back, and the client is recorded with the time of its last
 * command.
 */
package mpp.wemoOnDrive;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;

import mpp.library.UserLog;
import mpp.library.Util;

public class Firebase {
    /**
     * Null until a token arrives from the getToken success listener or from onNewToken. While it
     * is null, setupFirebase repeats initialization on every call.
     */
    private static String firebaseToken;
    /**
     * Maps a client id to the time in milliseconds of its latest command. getActiveClients exposes
     * only the keys, and the map is emptied only by clearClients.
     */
    private static final HashMap<String, Long> activeClients = new HashMap<>();

    static void setupFirebase(Context context) {
        // Skipped once a token is known, so initialization runs again only while no token has
        // arrived.
        if (firebaseToken == null) {
            FirebaseApp.initializeApp(context);

            try {
                // The listener fires later. Its parameter shadows the static field, so the
                // assignment names the class explicitly.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(firebaseToken -> {
                    Firebase.firebaseToken = firebaseToken;
                    UserLog.writeLog("Firebase token " + Firebase.firebaseToken);
                });
            } catch (Throwable e) {
                UserLog.writeLog("Firebase getToken", e);
            }

            if (firebaseToken == null)
                UserLog.writeWarning("Firebase messaging - no token");
        }
    }

    static String getToken() {
        return firebaseToken;
    }

    static boolean hasToken() {
        return firebaseToken != null;
    }

    /**
     * Returns a fresh array of client ids. It is empty when no recorded client has sent a command
     * since the last clearClients.
     */
    static String[] getActiveClients() {
        return activeClients.keySet().toArray(new String[] {});
    }

    static void clearClients() {
        activeClients.clear();
    }

    public static class RemoteFirebaseMessagingService extends FirebaseMessagingService {
        @Override
        public void onMessageReceived(RemoteMessage message) {
            try {
                String client = message.getData().get("client");
                String command = message.getData().get("command");

                // A message without a command field is ignored apart from the base-class call at
                // the end.
                if (command != null) {
                    if (DriveWatcherService.getInstance() == null)
                        startService(new Intent(this, DriveWatcherService.class));

                    // For the GoogleHomeOnDrive client the subscription check runs after the
                    // service start and may itself start a purchase re-query. The thrown exception
                    // lands in the catch below, so the command is dropped and only logged.
                    if ("GoogleHomeOnDrive".equals(client) && !GoogleHomeActivity.isLicenseVerified(this))
                        throw new IOException("GoogleHome command ignored - no subscription found");

                    // A service started above is created later, so the command goes to it with a start of its own.
                    if (DriveWatcherService.getInstance() == null)
                        startService(new Intent(this, DriveWatcherService.class).setAction(DriveWatcherService.COMMAND).putExtra(DriveWatcherService.COMMAND, command));
                    else {
                        // The command runs on the existing instance. Its result is sent back only
                        // to clients whose id contains neither OnDrive nor Voice/IFTTT, and only
                        // those are recorded as active. For example, client "tablet-1" is stored
                        // with the current time and answered with the message id, while
                        // "Voice/IFTTT" gets no reply.
                        String result = DriveWatcherService.getInstance().handleCommand(command);

                        if (client != null && !client.contains("OnDrive") && !client.contains("Voice/IFTTT")) {
                            Firebase.activeClients.put(client, System.currentTimeMillis());
                            DriveWatcherService.getInstance().sendResponse(client, command, message.getMessageId(), result);
                        }
                    }
                }
            } catch (Exception e) {
                UserLog.writeException("Firebase ClientMessage " + message.getData(), e);
            }

            super.onMessageReceived(message);
        }

        @Override
        public void onMessageSent(String messageId) {
            Util.Log.d(Util.getLogClass(this), "onMessageSent " + messageId);
            super.onMessageSent(messageId);
        }

        @Override
        public void onNewToken(String token) {
            // A null token keeps the previous value rather than clearing it.
            if (token != null) {
                firebaseToken = token;
                UserLog.writeLog("Firebase token " + firebaseToken);
            } else
                UserLog.writeWarning("Firebase messaging - no token");
            super.onNewToken(token);
        }

        @Override
        public void onSendError(String messageId, Exception exception) {
            UserLog.writeWarning("Firebase onSendError " + messageId, exception);
            super.onSendError(messageId, exception);
        }
    }

}
