/*
 * Screen that lets the user choose which reported devices the GoogleHome integration exposes and
 * under which device type, and that gates the integration on a subscription. The choices live in
 * mapping, a JSON object from device UDN to type name. It is loaded from DriveWatcherService on
 * resume and saved back on pause, after which the Drive watcher is restarted. The device list
 * comes from the service's current sorted status. Static members hold the time a purchased
 * subscription was last seen and a shared billing client, which isLicenseVerified uses to re-query
 * when that time is nearly a day old.
 */
package mpp.wemoOnDrive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mpp.library.AndroidUtil;
import mpp.library.BridgeType;
import mpp.library.UserLog;

public class GoogleHomeActivity extends AppCompatActivity {

    /**
     * Maps UDN to bridge type name for each selected device; a device counts as selected exactly
     * when its UDN is a key. It is null until onResume loads it.
     */
    private JsonObject mapping;
    /**
     * Time in milliseconds when a purchased subscription was last seen or a temporary grant was
     * made. 0 means never, so both checks below treat it as long expired.
     */
    private static long licenseFound;
    /**
     * Shared across calls and activities. It is set to null wherever a fresh client should be
     * built on the next getBillingClient call.
     */
    private static BillingClient billingClient;

    /**
     * True once more than 23 hours have passed since licenseFound, so a re-query starts an hour
     * before the 24-hour validity ends. Example: found at hour 0, the check is due after hour 23,
     * and the license holds until hour 24.
     */
    private static boolean isLicenseDue(Context context) {
        return (licenseFound + TimeUnit.DAYS.toMillis(1) - TimeUnit.HOURS.toMillis(1)) < System.currentTimeMillis();
    }

    /**
     * Licensed while licenseFound is under 24 hours old. The nested test also returns true for one
     * fixed account name, whatever licenseFound holds.
     */
    private static boolean isLicenseFound(Context context) {
        boolean licensed = licenseFound + TimeUnit.DAYS.toMillis(1) > System.currentTimeMillis();
        return licensed || !"owner@mail.example".equals(DriveWatcher.getAccountName(context)) ? licensed : true;
    }

    /**
     * Returns the cached client when it is ready. Otherwise it builds and stores a new one and
     * starts connecting, so the returned client may not be ready yet; the purchase query runs only
     * after setup reports OK.
     */
    public static BillingClient getBillingClient(Context context) {
        if (billingClient == null || !billingClient.isReady()) {
            // Purchase updates from a billing flow go to processPurchases with the static client
            // as it stands when the update arrives, which may be null and is then only logged.
            BillingClient aBillingClient = BillingClient.newBuilder(context).setListener((billingResult, purchases) -> {
                    UserLog.writeDebug(String.valueOf(billingResult) + " for " + String.valueOf(purchases));
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        processPurchases(purchases, billingClient);
                    else
                        UserLog.writeError("Billing: onPurchasesUpdated: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                }).enablePendingPurchases().build();
            billingClient = aBillingClient;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    UserLog.writeDebug("Billing setup finished.");
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryPurchases();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    UserLog.writeDebug("Billing service disconnected.");
                    // Clears the field only if it still points to this client, so a newer client
                    // built in the meantime is kept.
                    if (billingClient == aBillingClient)
                        billingClient = null;
                }
                public void queryPurchases() {
                    // Queries subscriptions synchronously on the connected client;
                    // processPurchases logs a null list and changes nothing.
                    Purchase.PurchasesResult purchasesResult = aBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (purchasesResult.getPurchasesList() == null)
                        processPurchases(null, aBillingClient);
                    else
                        processPurchases(purchasesResult.getPurchasesList(), aBillingClient);
                }
            });
        }

        return billingClient;
    }

    /**
     * Each PURCHASED entry sets licenseFound to now and asks the service to post its state;
     * pending or other states are ignored. An unacknowledged purchase is acknowledged
     * asynchronously, and the shared client is dropped so the next due check builds a new one.
     */
    private static void processPurchases(List<Purchase> purchasesList, BillingClient billingClient) {
        if (billingClient == null || purchasesList == null)
            UserLog.writeDebug("processPurchases: purchase list was null");
        else if (purchasesList.size() == 0)
            UserLog.writeDebug("processPurchases: with no purchases");
        else {
            UserLog.writeDebug("processPurchases: " + purchasesList.size() + " purchase(s)");
            for (Purchase p : purchasesList) {
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    licenseFound = System.currentTimeMillis();
                    UserLog.writeLog("Google Home integration subscription licensed and available");

                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(p.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            UserLog.writeDebug("Billing onAcknowledgePurchaseResponse: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                        });
                        if (GoogleHomeActivity.billingClient == billingClient)
                            GoogleHomeActivity.billingClient = null;
                    }
                    DriveWatcherService.getInstance().postHome();
                }
            }
        }
    }

    /**
     * Starts a background re-query when one is due, but answers from the current licenseFound. A
     * first call after a purchase can therefore return false until the query completes.
     */
    public static boolean isLicenseVerified(Context context) {
        if (isLicenseDue(context))
            getBillingClient(context);

        return isLicenseFound(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_home);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.google_home_menu, menu);
        return true;
    }

    protected AdapterView<ListAdapter> getListView() {
        return findViewById(android.R.id.list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.help:
                AndroidUtil.showHelpDialog(this, getLayoutInflater().inflate(R.layout.google_home_help, getListView(), false), 0);
                break;
            case R.id.subscribe:
                showSubscriptionDialog();
                break;
            case R.id.unsubscribe:
                new AlertDialog.Builder(this).setTitle("Cancel Subscription")
                        .setMessage(
                                "On your Android phone or tablet, open the Google Play Store.\n" +
                                        "Check if you're signed in to the correct Google Account.\n" +
                                        "Tap Menu. Subscriptions.\n" +
                                        "Select the subscription you want to cancel.\n" +
                                        "Tap Cancel subscription.\n" +
                                        "Follow the instructions")
                        .setPositiveButton("Ok", null)
                        .show();
                break;
            case R.id.selectAll:
                // Select all adds every device with a BRIDGE field under its reported bridge type,
                // keeping any type already chosen for a device that is mapped.
                JsonArray statii = getStatii();
                if (statii != null)
                    for (int i = 0; i < statii.size(); i++) {
                        String statusJson = statii.get(i).getAsString();
                        JsonObject status = new JsonParser().parse(statusJson).getAsJsonObject();

                        if (status.has("BRIDGE")) {
                            DeviceInfo deviceInfo = new DeviceInfo(status.get("UDN").getAsString(),
                                    status.get("NAME").getAsString(),
                                    status.get("BRIDGE").getAsString());
                            if (!mapping.has(deviceInfo.udn))
                                mapping.addProperty(deviceInfo.udn, deviceInfo.bridge);
                        }
                    }

                refreshDeviceView();
                break;
            case R.id.selectNone:
                // Select none replaces the whole map; like every edit here, it is persisted only
                // in onPause.
                mapping = new JsonObject();
                refreshDeviceView();
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reloads the map from the service on each resume, before the list is drawn from it.
        mapping = DriveWatcherService.getGoogleHomeMap(this);

        refreshDeviceView();

        // The dialog only informs; device selection stays editable without a license.
        if (!isLicenseVerified(this)) {
            AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Not Licensed")
                    .setMessage("Google Home integration requires a subscription (to defray the cost of running the integration server).  See menu or touch 'View' for purchase.  If you've just subscribed it make take a few minutes to process.")
                    .setNeutralButton("Ok", null)
                    .setPositiveButton("View", (dialog, which) -> showSubscriptionDialog());
            b.show();
        }
    }

    /**
     * Asks asynchronously for the details of one subscription product. For each product returned,
     * a purchase flow is launched from this activity.
     */
    private void showSubscriptionDialog() {
        try {
            List<SkuDetails> skuDetailsList = new ArrayList<>();
            List<String> skuList = new ArrayList<>();
            skuList.add("googlehome_support_01");
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.SUBS)
                    .setSkusList(skuList).build();
            getBillingClient(this).querySkuDetailsAsync(params, (billingResult, skuList1) -> {
                UserLog.writeDebug("Billing onSkuDetailsResponse: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An OK reply with no products grants a temporary license: licenseFound set to
                    // now keeps checks passing for 24 hours.
                    if (skuList1 == null || skuList1.size() == 0) {
                        UserLog.writeWarning("No SKU found, temporary licence granted");
                        licenseFound = System.currentTimeMillis();
                    } else
                        for (SkuDetails skuDetailsObj : skuList1) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsObj)
                                    .build();
                            UserLog.writeDebug("Subscription response: " + getBillingClient(this).launchBillingFlow(this, flowParams).getResponseCode());
                        }
                }

                // Dropping the shared client after every reply, whatever its code, makes the next
                // getBillingClient build and connect a fresh one, which queries purchases again on
                // setup.
                billingClient = null;
            });
        } catch (Throwable e) {
            UserLog.writeException("Could not subscribe to Google Home Integration", e);
        }
    }

    @Override
    protected void onPause() {
        // Saves the selection first. Then it restarts the Drive watcher with a newly initialized
        // client and broadcasts CHECK_STATUS with sync set.
        DriveWatcherService.setGoogleHomeMap(this, mapping);
        Toast.makeText(this, "Use the Google Home app to add a device and link " +
                "the AutomationManager service, or drag down to refresh the devices", Toast.LENGTH_LONG).show();
        try {
            DriveWatcherService.stop(this,"GoogleHome mapping change", false);
            DriveWatcherService.getDriveWatcher(this).initializeDriveClient(this,"GoogleHome mapping change");
            sendBroadcast(new Intent(DriveWatcherService.CHECK_STATUS).putExtra("sync", true));
        } catch (DriveWatcher.NotLoggedIntoDriveException e) {
            UserLog.writeException("Could not start Drive", e);
        }
        super.onPause();
    }

    /**
     * The cast holds because refreshDeviceView is the only place that sets this list's adapter;
     * the result is null before the first successful refresh.
     */
    ArrayAdapter<DeviceInfo> getListAdapter() {
        return ((ArrayAdapter<DeviceInfo>) getListView().getAdapter());
    }

    /**
     * Returns null after a toast when the service has no instance, has no status, or reports no
     * devices. Each element is a JSON string describing one device.
     */
    private JsonArray getStatii() {
        Status status = DriveWatcherService.getInstance() == null ? null : DriveWatcherService.getInstance().getStatus();
        JsonArray statii = status == null ? null : status.getSorted();
        if (statii == null || statii.size() == 0) {
            Toast.makeText(this, "No devices available.  Confirm AM is running and reporting.", Toast.LENGTH_LONG).show();
            return null;
        }
        return statii;
    }

    protected final void refreshDeviceView() {
        ArrayAdapter<DeviceInfo> adapter;

        JsonArray statii = getStatii();
        if (statii == null || statii.size() == 0)
            return;

        // Creates the adapter once per list view; the second check inside the lock keeps two
        // callers from both installing one.
        if ((adapter = getListAdapter()) == null) {
            synchronized (this) {
                if ((adapter = getListAdapter()) == null)
                    getListView().setAdapter(adapter = new ArrayAdapter<DeviceInfo>(this, android.R.layout.simple_list_item_1) {
                        @Override
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            DeviceInfo item = getItem(position);
                            return getDeviceView(item, convertView, parent);
                        }
                    });
            }
        }

        // The list is rebuilt from scratch on each refresh. Only entries with a BRIDGE field are
        // listed, the same filter that select-all uses.
        adapter.clear();

        for (int i = 0; i < statii.size(); i++) {
            String statusJson = statii.get(i).getAsString();
            JsonObject status = new JsonParser().parse(statusJson).getAsJsonObject();

            if (status.has("BRIDGE"))
                adapter.add(new DeviceInfo(status.get("UDN").getAsString(),
                        status.get("NAME").getAsString(),
                        status.get("BRIDGE").getAsString()));
        }
        adapter.notifyDataSetChanged();
    }

    protected View getDeviceViewLayout(ViewGroup parent) {
        return getLayoutInflater().inflate(R.layout.select_device_layout, parent, false);
    }

    /**
     * Reuses a recycled row when given one, so every field and listener below is reset for the
     * current device.
     */
    protected View getDeviceView(final DeviceInfo deviceInfo, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = getDeviceViewLayout(parent);

        final CheckBox box = convertView.findViewById(R.id.mappedButton);
        // The old listener is detached before the state is set. Otherwise a recycled row would
        // fire the previous device's listener and add or remove the wrong UDN.
        box.setOnCheckedChangeListener(null);
        box.setChecked(mapping.has(deviceInfo.udn));
        box.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Checking adds the device under its reported bridge type unless it is already
                // mapped, so a type chosen earlier survives.
                if (!mapping.has(deviceInfo.udn))
                    mapping.addProperty(deviceInfo.udn, deviceInfo.bridge);
            } else
                mapping.remove(deviceInfo.udn);

            getListAdapter().notifyDataSetChanged();
        });

        TextView udn = convertView.findViewById(R.id.deviceUdn);
        AndroidUtil.setMarqueeScrolling(udn);
        udn.setText("(" + deviceInfo.udn + ")");
        // Tapping the UDN or the name toggles the box, which runs the listener above and updates
        // the map.
        udn.setOnClickListener(v -> {
            box.setChecked(!box.isChecked());
            getListAdapter().notifyDataSetChanged();
        });

        TextView type = convertView.findViewById(R.id.deviceType);
        JsonElement mapEntry = mapping.get(deviceInfo.udn);
        // Shows the mapped type when the device is selected, or else the reported bridge type. For
        // example, a Switch mapped as Bulb reads [Bulb].
        type.setText("[" + (mapEntry == null ? deviceInfo.bridge : mapEntry.getAsString()) + "]");
        type.setTextColor(Color.RED);
        // Tapping the type selects the device first, so the dialog edits an existing map entry.
        type.setOnClickListener(v -> {
            box.setChecked(true);
            showSelectTypeDialog(deviceInfo);
        });

        TextView name = convertView.findViewById(R.id.deviceName);
        AndroidUtil.setMarqueeScrolling(name);
        name.setText(deviceInfo.name);
        name.setOnClickListener(v -> {
            box.setChecked(!box.isChecked());
            getListAdapter().notifyDataSetChanged();
        });
        return convertView;
    }

    /**
     * Offers types compatible with the reported bridge type. Example: a Switch whose UDN starts
     * with EventDevice_ gets Event, Switch, Outlet, Bulb, Lock and Door in that order. A type with
     * no case below and without that prefix offers only itself, so no dialog appears.
     */
    private void showSelectTypeDialog(DeviceInfo deviceInfo) {
        if (deviceInfo.bridge == null)
            return;

        // valueOf throws when the bridge string is not a BridgeType constant name.
        BridgeType bridgeType = BridgeType.valueOf(deviceInfo.bridge);
        final List<BridgeType> bridgeTypes = new ArrayList<>();
        if (deviceInfo.udn.startsWith("EventDevice_"))
            bridgeTypes.add(BridgeType.Event);
        bridgeTypes.add(bridgeType);
        switch (bridgeType) {
            case Switch:
                bridgeTypes.add(BridgeType.Outlet);
                bridgeTypes.add(BridgeType.Bulb);
                bridgeTypes.add(BridgeType.Lock);
                bridgeTypes.add(BridgeType.Door);
                break;
            case Outlet:
                bridgeTypes.add(BridgeType.Switch);
                bridgeTypes.add(BridgeType.Bulb);
                break;
            case Bulb:
                bridgeTypes.add(BridgeType.Switch);
                bridgeTypes.add(BridgeType.DimmingBulb);
                break;
            case Dimmer:
                bridgeTypes.add(BridgeType.DimmingBulb);
                break;
            case Analog:
                bridgeTypes.add(BridgeType.Fahrenheit);
                bridgeTypes.add(BridgeType.Celsius);
                bridgeTypes.add(BridgeType.Humidity);
                break;
            case Control:
                bridgeTypes.add(BridgeType.Dimmer);
                bridgeTypes.add(BridgeType.Fahrenheit);
                bridgeTypes.add(BridgeType.Celsius);
                bridgeTypes.add(BridgeType.Humidity);
                break;
        }

        if (bridgeTypes.size() > 1) {
            // Null when the device is unmapped; indexOf then returns -1, so no choice is
            // preselected.
            final BridgeType currentBridgeType = mapping.has(deviceInfo.udn) ? BridgeType.valueOf(mapping.get(deviceInfo.udn).getAsString()) : null;

            String[] deviceTypes = new String[bridgeTypes.size()];
            for (int i = 0; i < bridgeTypes.size(); i++)
                deviceTypes[i] = bridgeTypes.get(i).toChoice();

            // The one-element array lets the click lambda record the choice. Pressing Ok without
            // picking anything leaves the map unchanged.
            final String[] selectedType = { null };
            new AlertDialog.Builder(this).setTitle("Select Type")
                    .setSingleChoiceItems(deviceTypes, bridgeTypes.indexOf(currentBridgeType), (dialog, which) -> {
                        selectedType[0] = bridgeTypes.get(which).toString();
                    })
                    .setPositiveButton("Ok", (dialog, which) -> {
                        if (selectedType[0] != null) {
                            // Stores the enum name rather than the toChoice display text, so
                            // valueOf can read it back later.
                            mapping.addProperty(deviceInfo.udn, selectedType[0]);
                            getListAdapter().notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * One listed device, holding its UDN, display name and reported bridge type name, all taken
     * from one status entry.
     */
    private static class DeviceInfo {
        String udn;
        String name;
        String bridge;

        DeviceInfo(String udn, String name, String bridge) {
            this.udn = udn;
            this.name = name;
            this.bridge = bridge;
        }
    }
}
