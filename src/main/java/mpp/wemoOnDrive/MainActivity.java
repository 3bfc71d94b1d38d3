/*
 * Runs setup and monitoring for a background service that watches Google Drive. On resume it shows
 * a status dialog if a ready watcher already exists; otherwise startEnvironment checks Play
 * Services, permissions, the companion package, the saved account and the location name before
 * calling startup. startup does the network and credential work on a worker thread, guarded by the
 * starting flag, and then launches DriveWatcherService as a foreground service. Results from the
 * account chooser (1000), auth recovery (1001) and Play Services resolution (1002) come back
 * through onActivityResult by request code and lead back into startup or chooseAccount. While
 * resumed, a log watcher redraws the list of user log records unless the paused flag is set.
 */
package mpp.wemoOnDrive;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import mpp.library.AndroidUtil;
import mpp.library.LogListAdapter;
import mpp.library.UserLog;
import mpp.library.Util;

public class MainActivity extends AppCompatActivity {
    /**
     * When true, showEntries skips redrawing, so the list stays frozen while log records keep
     * arriving. It is toggled from the menu and reset to false on resume and when the log is
     * cleared.
     */
    private boolean paused = false;
    /**
     * Only the first user-resolvable Play Services failure shows the resolution dialog; later
     * failures get a plain error dialog instead.
     */
    private boolean showPlayServicesDialog = true;
    /**
     * Set by compareAndSet in startup so that only one worker thread at a time initialises the
     * Drive client; cleared in that worker's finally block.
     */
    private AtomicBoolean starting = new AtomicBoolean(false);
    /**
     * Permissions prompt the user only on the first startEnvironment call of this activity
     * instance; later calls only check them.
     */
    private boolean alreadyRequestedPermissions = false;
    /**
     * Holds the status dialog currently on screen so a new one replaces it rather than stacking on
     * top of it.
     */
    private AlertDialog statusDialog = null;

    private BroadcastReceiver receiver;

    /**
     * Nothing is cached here; each call asks DriveWatcherService, and onResume treats a null
     * result as having no watcher.
     */
    private DriveWatcher getDriveWatcher() {
        return DriveWatcherService.getDriveWatcher(this);
    }

    private ListView getListView() {
        return findViewById(R.id.listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recoverable auth failures reported by the watcher launch their consent intent with
        // request code 1001, so the outcome arrives in the 1001 case of onActivityResult.
        DriveWatcher.setRecoverableAuthListener(e ->
                startActivityForResult(e.getIntent(), 1001));
        paused = false;
        
        final ListView listView = getListView();
        // Both callbacks rebuild the whole list from UserLog's records rather than applying the
        // single change.
        UserLog.setLogWatcher(new UserLog.LogWatcher() {
            @Override
            public void logRecordAdded(UserLog.LogRecord logRecord) {
                showEntries(listView);
            }

            @Override
            public void recordsRemoved(int start, int count) {
                showEntries(listView);
            }
        });
        // Clears the guard on each resume, so startup can launch a worker even if an earlier one
        // has not yet reached its finally block.
        starting.set(false);
        UserLog.writeLog("AutomationOnDrive MainActivity starting...");
        
        // if all is in operation then we don't need to reauth
        DriveWatcher watcher = getDriveWatcher();
        // The setup chain is skipped only when a watcher exists, reports ready and the app is
        // active; in that case the current status is shown instead.
        if ((watcher == null) || !watcher.isReady() || !isActive())
            startEnvironment("Resumed");
        else
            showStatusDialog(watcher);
    }

    /**
     * Does nothing beyond a log line when the watcher is already operating, and does nothing when
     * another startup holds the guard or no account name is saved. The worker thread checks
     * connectivity, initialises credentials, fetches the status file and then starts the service.
     */
    private void startup() {
        setTitle(getLocationName());
        // The title is set before this check, so it is updated even when startup stops here.
        if (!isActive() || getLocationName() == null){
            UserLog.writeLog("AutomationOnDrive is not enabled/active");
            return;
        }
        if (!getDriveWatcher().isOperating()) {
            if (starting.compareAndSet(false, true)) {
                if (DriveWatcher.getAccountName(this) != null) {
                    new Thread(() -> {
                        try {
                            if (!isDeviceOnline()) {
                                showErrorDialog("No Connection", "No network connection available.");
                                return;
                            }
                            try {
                                GoogleAccountCredential credential = getDriveWatcher().initializeDriveClient(this, "activityStart");
                                // Without a credential or a selected account, control goes back
                                // through startEnvironment, which may open the account chooser.
                                if ((credential == null) || (credential.getSelectedAccountName() == null)) {
                                    // It runs on the UI thread, and this thread waits for it
                                    // so that its startup() finds the guard still set.
                                    FutureTask<Void> rerun = new FutureTask<>(() -> startEnvironment("Could not get credentials"), null);
                                    runOnUiThread(rerun);
                                    rerun.get();
                                    return;
                                }
                                // The status file is fetched before the service starts; if this
                                // throws, the catch below runs and the service is not started.
                                getDriveWatcher().getStatusFile();
                                UserLog.writeLog("Starting AutomationOnDrive service...");
                                AndroidUtil.startForegroundService(this, new Intent(this, DriveWatcherService.class));
                                // The activity closes itself only when its launch intent carries a
                                // restart extra equal to "AoD".
                                if ((getIntent() != null) && (getIntent().hasExtra("restart")) && ("AoD".equals(getIntent().getStringExtra("restart")))) {
                                    runOnUiThread(MainActivity.this::finish);
                                }
                            } catch (Exception e) {
                                // Play Services errors open the resolution dialog, recoverable
                                // auth errors launch the consent intent with 1001, and any other
                                // exception is logged and shown in a dialog titled with the
                                // location name.
                                if (e instanceof GooglePlayServicesAvailabilityIOException)
                                    showGooglePlayServicesAvailabilityErrorDialog(
                                            ((GooglePlayServicesAvailabilityIOException) e)
                                                    .getConnectionStatusCode());
                                else if (e instanceof UserRecoverableAuthIOException) {
                                    startActivityForResult(
                                            ((UserRecoverableAuthIOException) e).getIntent(),
                                            1001);
                                } else {
                                    Util.Log.wtf("DriveWatcher", "Error ", e);
                                    showErrorDialog(getLocationName(), "Google Drive error:\n" + e.getMessage());
                                }
                            }
                        } finally {
                            // This runs on every exit path, including the early returns for no
                            // network and missing credentials, so the worker always releases the
                            // guard.
                            starting.set(false);
                        }
                    }).start();
                }
            }
        }
        else
            UserLog.writeLog("Connected to active service");
    }

    /**
     * A missing preference counts as active, so a fresh install with no saved settings takes the
     * active path.
     */
    private boolean isActive() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(getString(R.string.active), true);
    }

    /**
     * May be called from any thread; the adapter swap is posted to the UI thread, and each call
     * rebuilds the adapter from every record.
     */
    protected void showEntries(final ListView listView) {
        if (isPaused())
            return;
        if (listView != null) {
            runOnUiThread(() -> {
                listView.setAdapter(new LogListAdapter(this, android.R.layout.simple_list_item_1, UserLog.getLogRecords()));
            });
        }
    }

    // get account name and location name, then start
    private void startEnvironment(String reason) {
        // When inactive, any existing drive client is terminated and the status dialog is shown
        // with a null watcher; getStatusMessage checks isActive first, so this still yields the
        // inactive message.
        if (!isActive()) {
            if (getDriveWatcher() != null)
                getDriveWatcher().terminateDriveClient("Disabled", true);
            showStatusDialog(null);
        }
        else {
            // The service is stopped and Firebase clients are cleared before anything is
            // re-checked, so each pass through here starts from a stopped service.
            DriveWatcherService.stop(this, "StartEnvironment: " + reason, false);
            Firebase.clearClients();

            if (isGooglePlayServicesAvailable()) {
                // prompt is read before the flag is set, so it is true only on the first call.
                final boolean prompt = !alreadyRequestedPermissions;
                alreadyRequestedPermissions = true;
                // A failed check only shows a toast and logs an error; setup continues below
                // regardless.
                if (!AndroidUtil.checkPermission(this, prompt,
                        1001,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.GET_ACCOUNTS))
                {
                    Toast.makeText(this, "AutomationOnDrive needs permissions to run", Toast.LENGTH_LONG).show();
                    UserLog.writeError("AutomationOnDrive needs permissions to run");
                }

                // The order matters: with no account the chooser opens and its result returns as
                // 1000; with no location name the naming dialog opens; only when both exist does
                // startup run directly.
                if (AndroidUtil.isAppInstalled(this, "mpp.android.wemo")) {
                    if (DriveWatcher.getAccountName(this) == null) {
                        chooseAccount();
                    } else if (getLocationName() == null) {
                        // The dialog cannot be cancelled, so the user must press Go or Cancel.
                        // Blank input falls back to "home", and the name is stored trimmed, so "
                        // garage " is saved as "garage". Cancel finishes the activity.
                        final EditText editText = new EditText(this);
                        editText.setText("home");
                        new AlertDialog.Builder(this)
                                .setTitle("Name This Location")
                                .setCancelable(false)
                                .setView(editText)
                                .setPositiveButton("Go", (dialog, which) -> {
                                    String loc = editText.getText().toString();
                                    if (loc.trim().length() == 0) loc = "home";
                                    DriveWatcherService.setLocationName(getApplicationContext(), loc.trim());
                                    startup();
                                })
                                .setNegativeButton("Cancel", (dialog, which) -> finish())
                                .show();
                    } else
                        startup();
                } else {
                    // Without the companion package, setup stops here. The dialog offers an
                    // install link, help or a web page instead.
                    new AlertDialog.Builder(this)
                            .setTitle("AutomationManager Not Found")
                            .setMessage("This application is an extension of AutomationManager which is required for it to operate.")
                            .setPositiveButton("AutomationManager", (dialog, which) ->
                                    AndroidUtil.startMarketActivity(this, "mpp.android.wemo"))
                            .setNeutralButton("Help", (dialog, which) -> showHelp())
                            .setNegativeButton("More", (dialog, which) ->
                                    AndroidUtil.startWebActivity(this, "http://help.example/automationondrive"))
                            .show();
                }
            }
        }
    }

    /**
     * The chooser's result comes back to onActivityResult with request code 1000.
     */
    private void chooseAccount() {
        Intent intent = getDriveWatcher().chooseAccount(this).newChooseAccountIntent();
        startActivityForResult(intent, 1000);
    }

    /**
     * Counts as online only when there is an active network and it reports that it is connected.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns false for user-resolvable errors after showing a dialog, and also for any other code
     * that is not SUCCESS, in which case no message is shown.
     */
    private boolean isGooglePlayServicesAvailable() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            if (showPlayServicesDialog)
                showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            else
                showErrorDialog("No Play Services", "Play Services is required to run this app");
            showPlayServicesDialog = false;
            return false;
        }
        else
            return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * The dialog is built on the UI thread. Dismissing it, however the user leaves it, reruns
     * startEnvironment, which checks Play Services again; the resolution result returns as 1002.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        runOnUiThread(() -> {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    MainActivity.this,
                    connectionStatusCode, 1002);
            dialog.setOnDismissListener(dismissed -> startEnvironment("Added Play Services"));
            dialog.show();
        });
    }

    @Override
    protected void onPause() {
        // Undoes what onResume installed, the auth listener and the log watcher, so log updates
        // stop reaching this activity's list while it is not in the foreground.
        DriveWatcher.setRecoverableAuthListener(null);
        if (this.receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        receiver = null;
        UserLog.setLogWatcher(null);
        super.onPause();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        AndroidUtil.setDebugMode(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The visibility is fixed from UserLog's debug flag at the moment the menu is inflated.
        menu.findItem(R.id.toggleDev).setVisible(UserLog.isDebug());
        return true;
    }

    /**
     * Runs on a worker thread: reads the chosen Drive file and hands its contents to
     * DriveWatcherService.storeRules. An IllegalArgumentException is reported with a hint to log
     * in again.
     */
    private void fetchRulesFile(final File file, final String filename) {
        new Thread(() -> {
            try {
                UserLog.writeLog("RulesRestore: Fetching rules backup " + filename);
                // get file contents
                String contents = getDriveWatcher().getFileContents(file);
                DriveWatcherService.storeRules(this, contents);
                UserLog.writeLog("RulesRestore sent " + filename + " to server");
            } catch (IOException | DriveWatcher.NotLoggedIntoDriveException e) {
                showErrorDialog("RulesRestore", "Fetch failed", e);
            } catch (IllegalArgumentException e) {
                showErrorDialog("RulesRestore", "Fetch failed, you may need to log in again.", e);
            }
        }).start();
    }

    /**
     * The file list is fetched off the UI thread and the chooser is built on it. Labels and files
     * are filled in the same order, so index which selects the matching file. Each label is the
     * file's description followed by its creation time in the default locale format, for example
     * "Rules Backup (date time)".
     */
    private void pickRulesFile() {
        new Thread(() -> {
            try {
                final File[] fileList = getDriveWatcher().getFileList(getLocationName(), DriveWatcherService.VALUES.rules.toString(), "wemo/rules");
                runOnUiThread(() -> {
                    final List<String> names = new ArrayList<>();
                    for (File file : fileList) {
                        long ts = file.getCreatedTime().getValue();
                        String dt = SimpleDateFormat.getDateTimeInstance().format(new java.util.Date(ts));
                        names.add(file.getDescription() + " (" + dt + ")");
                    }
                    // An empty result produces an error dialog rather than an empty chooser.
                    if (names.size() > 0) {
                        new AlertDialog.Builder(this)
                                .setTitle("Select file to recover")
                                .setItems(names.toArray(new String[]{}), (dialog, which) ->
                                        fetchRulesFile(fileList[which], names.get(which)))
                                .setNegativeButton("Cancel", null)
                                .show();
                    } else
                        showErrorDialog("Rules Restore", "No backup files found");
                });
            } catch (IOException | DriveWatcher.NotLoggedIntoDriveException e) {
                showErrorDialog("Rules Restore", "Could not load files", e);
            }
        }).start();
    }

    /**
     * The rules are not read here. The backup is only requested, by broadcasting an intent that
     * carries the entered description. The default text is preselected, so typing replaces it.
     */
    @SuppressLint("SetTextI18n")
    private void fetchRules() {
        final EditText editText = new EditText(this);
        editText.setText("Rules Backup");
        editText.selectAll();
        new AlertDialog.Builder(this)
                .setTitle("Enter Backup Description")
                .setView(editText)
                .setPositiveButton("Backup", (dialog, which) -> {
            Intent intent = new Intent("mpp.android.WemoRules.SendRules");
            intent.putExtra("description", editText.getText().toString());
            sendBroadcast(intent);
            UserLog.writeLog("Rules requested from AutomationManager");
        })
        .setNegativeButton("Cancel", null)
        .show();
    }


    protected boolean isPaused() {
        return paused;
    }

    protected void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Only the settings and Google Home items return true directly; every other branch falls
     * through to the result of the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        else if (id == R.id.google_home) {
            startActivity(new Intent(this, GoogleHomeActivity.class));
            return true;
        }
        else if (id == R.id.action_refresh) {
            // After the broadcast, a check on this thread's looper runs 5000 ms later. It logs an
            // error if the service instance is gone or if no refresh reply has been received by
            // then.
            sendBroadcast(new Intent(DriveWatcherService.CHECK_STATUS));
            UserLog.writeLog("CheckStatus sent to AutomationServer");
            new Handler().postDelayed(() -> {
                DriveWatcherService driveWatcherService = DriveWatcherService.getInstance();
                if (driveWatcherService == null)
                    UserLog.writeError("DriveWatcher service is not running.");
                else if (!driveWatcherService.isRefreshReceived())
                    UserLog.writeError("No response from the AutomationServer.  Is the server running?");
            }, 5000);
        }
        else if (id == R.id.action_restart) {
            // Setup is rerun first, and then the status check is broadcast.
            startEnvironment("menu>Restart");
            // let AutomationServer know it should refresh
            sendBroadcast(new Intent(DriveWatcherService.CHECK_STATUS));
            UserLog.writeLog("CheckStatus sent to AutomationServer");
        }
        else if (id == R.id.action_forceStatus) {
            DriveWatcher.forceStatus();
        }
        else if (id == R.id.action_forceEvents) {
            DriveWatcher.forceEvents();
        }
        else if (id == R.id.backup_rules) {
            fetchRules();
        }
        else if (id == R.id.restore_rules) {
            pickRulesFile();
        }
        else if (id == R.id.clearLog) {
            // Clearing also unpauses the list so that the now-empty log is shown.
            UserLog.clear();
            setPaused(false);
            showEntries(getListView());
        }
        else if (id == R.id.emailLog) {
            // The email body collects the account name, location, status text and Firebase token.
            // When the companion package is missing, a web page opens instead.
            if (AndroidUtil.isAppInstalled(this, "mpp.android.wemo"))
                AndroidUtil.emailUserLog(this,
                        AndroidUtil.getApplicationTitle(this),
                        "AccountName=" + DriveWatcher.getAccountName(this) + "\n" +
                        "Location=" + DriveWatcherService.getLocationName(this) + "\n" +
                        getStatusMessage(getDriveWatcher()) +
                        "\nFirebase=" + Firebase.getToken());
            else
                AndroidUtil.startWebActivity(this, "http://help.example/automationondrive");
        }
        else if (id == R.id.logout) {
            // The service is stopped and the saved account is cleared, so the following
            // startEnvironment finds no account and opens the chooser, provided its earlier checks
            // pass.
            DriveWatcherService.stop(this, "menu>Logout", true);
            DriveWatcher.saveAccountName(this, null);
            startEnvironment("Logout");
        }
        else if (id == R.id.pauseLog) {
            setPaused(!isPaused());
            // While paused, the icon shows play, which is the action that resumes the list.
            item.setIcon(isPaused() ? R.drawable.ic_mpp_play : R.drawable.ic_mpp_pause);
            if (!paused)
                showEntries(getListView());
        }
        else if (id == R.id.help)
            showHelp();
        else if (id == R.id.info) {
            showStatusDialog(getDriveWatcher());
        }
        else if (id == R.id.backupLog) {
            Intent intent = new Intent(this, DriveWatcherService.class);
            intent.setAction(DriveWatcherService.BACKUP_LOG);
            AndroidUtil.startForegroundService(this, intent);
        }
        else if (id == R.id.toggleDev) {
            // Flips a static flag on DriveWatcher, so the change applies beyond this activity
            // instance.
            DriveWatcher.DevMode = !DriveWatcher.DevMode;
            Toast.makeText(this, "DevMode is now " + DriveWatcher.DevMode, Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The help view, with its links and the long-press logging switch, is attached only when the
     * companion package is installed; otherwise the dialog shows just the title and the Ok and
     * More buttons.
     */
    private void showHelp() {
        final LayoutInflater inflater = getLayoutInflater();
        // The parent is passed only to supply layout parameters; attachToRoot is false because the
        // dialog hosts the view.
        final View helpView = inflater.inflate(R.layout.help, getParentView(),false);
        helpView.findViewById(R.id.wemoOnDriveWeb).setOnClickListener(
                v -> AndroidUtil.startWebActivity(this, "https://script.google.com/macros/s/SCRIPT_DEPLOYMENT_ID/exec"));

        helpView.findViewById(R.id.googleDrive).setOnClickListener(
                v -> AndroidUtil.startWebActivity(this, "https://drive.google.com"));

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final String title = AndroidUtil.getApplicationTitle(this);

        View loggingSwitch = helpView.findViewById(R.id.loggingSwitch);
        if (loggingSwitch != null) {
            loggingSwitch.setOnLongClickListener((v) -> {
                AndroidUtil.startLogging(this);
                return true;
            });
        }

        builder.setTitle(title)
                .setPositiveButton("Ok", null)
                .setNeutralButton("More", (dialog, which) ->
                        AndroidUtil.startWebActivity(this, "http://help.example/automationondrive"));

        if (AndroidUtil.isAppInstalled(this, "mpp.android.wemo"))
            builder.setNegativeButton("Contact", (dialog, which) -> {
                // The log is sent when a log file exists; otherwise a plain email is started.
                if (Util.Log.logfile == null)
                    AndroidUtil.startEmailMeActivity(this, "Question about " + title);
                else
                    AndroidUtil.sendLog(this);
            }).setView(helpView);
        builder.show();
    }

    private ViewGroup getParentView() {
        return findViewById(android.R.id.content);
    }

    /**
     * This variant logs the exception and adds its toString to the message; the two-argument
     * variant below does not log, and it discards any failure while building or showing the
     * dialog.
     */
    private void showErrorDialog(String title, String message, Exception e) {
        UserLog.writeLog(title + " " + message, e);
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message + "\n" + e.toString())
                .setPositiveButton("Ok", null)
                .show());
    }

    private void showErrorDialog(String title, String message) {
        runOnUiThread(() -> {
            try {
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Ok", null)
                        .show();
            }
            catch (Throwable ignored) {}
        });
    }

    private String getLocationName() {
        return DriveWatcherService.getLocationName(this);
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            final Intent data) {
        // Declining Play Services (1002) shows a dialog that finishes the activity. An account
        // pick (1000) saves the name, stops the service and restarts setup, and a cancel only
        // warns; other result codes are ignored. An auth result (1001) restarts setup on success
        // and reopens the chooser otherwise.
        switch (requestCode) {
            case 1002:
                if (resultCode != RESULT_OK) {
                    new AlertDialog.Builder(this)
                            .setTitle("No Play Services")
                            .setMessage("Install/update Play services and try again")
                            .setPositiveButton("Ok", (dialog, which) -> finish())
                            .show();
                }
                break;

            case 1000:
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // The service is stopped so that it restarts under the newly chosen account.
                    if (accountName != null) {
                        DriveWatcher.saveAccountName(this, accountName);
                        DriveWatcherService.stop(this, "AccountSelected", true);
                        startup();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "No account selected, AutomationOnDrive " +
                            "needs an account to run", Toast.LENGTH_LONG).show();
                    UserLog.writeError("No account selected, AutomationOnDrive " +
                            "needs an account to run");
                }
                break;
            case 1001:
                if (resultCode == RESULT_OK) {
                    DriveWatcherService.stop(this, "AccountAuthorized", true);
                    startup();
                } else {
                    chooseAccount();
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each denied permission gets its own toast naming it; setup is not retried from here.
        for (int i = 0; i < grantResults.length; ++i)
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "Permission " + permissions[i] +
                        " was not granted", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns null only when the app is active and there is no watcher, and showStatusDialog then
     * shows nothing. When inactive, a single line is returned whatever the watcher. A timestamp of
     * 0 means none was recorded, so its line is omitted.
     */
    private String getStatusMessage(DriveWatcher driveWatcher) {
        String msg = "";
        if (isActive()) {
            if (driveWatcher == null)
                return null;
            else {
                String account = DriveWatcher.getAccountName(this);
                msg += (account != null) ? account : "Not logged in";
                if (driveWatcher.getLastStatusUpdate() != 0)
                    msg += "\nLast status update at " + SimpleDateFormat.getDateTimeInstance().format(driveWatcher.getLastStatusUpdate());
                // Event lines appear only when drive logging is enabled; the pending line appears
                // only for a positive count.
                if (DriveWatcherService.isDriveLoggingEnabled(this)) {
                    if (driveWatcher.getLastEventUpdate() != 0)
                        msg += "\nLast event update at " +
                                driveWatcher.getLastEventCount() +
                                " events at " +
                                SimpleDateFormat.getDateTimeInstance().format(driveWatcher.getLastEventUpdate());
                    if (driveWatcher.getCurrentEventCount() > 0)
                        msg += "\nPending: " + driveWatcher.getCurrentEventCount() + " events";
                }
                if (driveWatcher.isReady()) {
                    msg += "\nAutomationOnDrive is running";
                    if (driveWatcher.getStatusError() != null)
                        msg += "\nSaving status: " + driveWatcher.getStatusError();
                    if (driveWatcher.getLoggingError() != null)
                        msg += "\nSaving events: " + driveWatcher.getLoggingError();
                }
                else
                    msg += "\nAutomationOnDrive is not running";
                if (Firebase.hasToken())
                    msg += "\nFirebase remote access available";
                else
                    msg += "\nFirebase remote access not active";

                // The Google Home line appears only with a verified license, reporting either the
                // bridge as enabled or the last post error.
                if (GoogleHomeActivity.isLicenseVerified(this)) {
                    if (DriveWatcherService.getPostHomeError() == null)
                        msg += "\nGoogle Home bridge enabled";
                    else
                        msg += "\nGoogle Home bridge error: " + DriveWatcherService.getPostHomeError();
                }
            }
        } else
            msg += "AutomationOnDrive set to inactive in settings";
        return msg;
    }

    /**
     * Any open status dialog is dismissed before the new one is shown.
     */
    private void showStatusDialog(DriveWatcher driveWatcher) {
        String msg = getStatusMessage(driveWatcher);
        if (msg != null) {
            if ((statusDialog != null) && statusDialog.isShowing())
                statusDialog.dismiss();
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getLocationName() + " Status");
            builder.setMessage(msg);
            builder.setPositiveButton("Ok", null);
            statusDialog = builder.show();
            // A long press on Ok enables UserLog debug mode; returning false leaves the long press
            // unconsumed.
            statusDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnLongClickListener((v) -> {
                UserLog.setDebug(true);
                return false;
            });
            // Drops the reference once this dialog closes, unless a newer one has taken its
            // place, so the check above only sees a dialog that is still open.
            statusDialog.setOnDismissListener(dialog -> {
                if (statusDialog == dialog) statusDialog = null;
            });
        }
    }
}
