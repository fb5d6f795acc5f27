/*
 * Runs the main game-list screen, with a fixed order of steps at startup. onCreate loads the
 * native library, opens the shared database, checks the signing certificate, wires the coins view
 * and the scan service client, then runs the expiry check, default preferences and Google Games
 * setup, and ends with eulaCheck. From there one chain of callbacks moves the user on: showEULA to
 * promptHelp, then the scan dialog or displayGames, then the version-upgrade dialogs,
 * upgradeCheck, checkUninstallLite and finally checkGoogleGamesSignIn. Scans go through
 * scanForGames, which may first ask for storage permission and keeps its flags in scanGamesFlags
 * until onRequestPermissionsResult. Static fields such as database, serviceClient, Purchased and
 * coverArtROM are shared across instances and outlive any one activity.
 */
package com.garrirex.retro8;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.arch.a.a.c;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.google.common.collect.ImmutableMap;
import com.google.android.gms.analytics.HitBuilders;
import com.garrirex.common.TaskService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SuperGNES extends BaseActivity {

    /**
     * Holds the ROM that a picked image should become the cover of; setCover reads it and sets it
     * back to null after every result it handles, so one pick affects at most one ROM.
     */
    static RomInfo coverArtROM;

    static boolean mResolvingConnectionFailure = false;

    LinearLayout coinsContainer;
    TextView coinsView;

    static final int MARKET_GOOGLE = 0;
    static final int MARKET_DEV = 1;

    /**
     * Keys are Signature.hashCode values of signing certificates, and values are the MARKET_ ids.
     * getSignature returns the mapped id, and loadDatabase stops early when any signature's hash
     * is a key, so matching uses only the hash and not the certificate bytes.
     */
    static final Map<Integer, Integer> marketSignatures = ImmutableMap.of(967122220, MARKET_GOOGLE, -332597555, MARKET_DEV);

    static final boolean PaidApp = true;
    static final boolean DEBUG_MODE = false;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     * RESULT_PLAY_GAME is used as the request code for PlayGame launches despite its name.
     */
    public static final int RESULT_PLAY_GAME = 10;
    static final int ACTIVITY_RESULT_IN_APP_PURCAHSE = 11;
    static final int ACTIVITY_RESULT_SETTINGS = 12;
    static final int ACTIVITY_RESULT_REFRESH = 14;

    /**
     * Item ids count up from Menu.FIRST; onCreateOptionsMenu adds only the first three of them.
     */
    static final int MENU_ITEM_SCAN_FOR_GAMES = Menu.FIRST;
    static final int MENU_ITEM_SETTINGS = Menu.FIRST+1;
    static final int MENU_ITEM_ABOUT = Menu.FIRST+2;
    static final int MENU_ITEM_CHROMECAST = Menu.FIRST+3;
    static final int MENU_ITEM_SEARCH = Menu.FIRST+4;

    /**
     * Compared with the response code, not the request code, of a PlayGame result in
     * onActivityResult.
     */
    static final int ACTIVITY_REFRESH = 13;

    static final String LOG_TAG = "RETRO8";

    public static SuperGDatabase database;

    /**
     * Each array goes through c.a in loadDatabase, and the returned strings are used as method and
     * field names for reflective calls.
     */
    private static final byte[] enc_getPackageManager = {-104, -102, -117, -81, -98, -100, -108, -98, -104, -102, -78, -98, -111, -98, -104, -102, -115};
    private static final byte[] enc_getPackageInfo = {-104, -102, -117, -81, -98, -100, -108, -98, -104, -102, -74, -111, -103, -112};
    private static final byte[] enc_getPackageName = {-104, -102, -117, -81, -98, -100, -108, -98, -104, -102, -79, -98, -110, -102};
    private static final byte[] enc_signatures = {-116, -106, -104, -111, -98, -117, -118, -115, -102, -116};

    /**
     * Set to true by eulaCheck when no EULA agreement is stored. While it is true, displayGames
     * skips the What's New dialog and upgradeCheck skips onUpgrade.
     */
    boolean FirstTime = false;
    /**
     * Set by displayGames when the stored version code is lower than getCodeVersion, and consumed
     * and cleared by upgradeCheck.
     */
    UpgradeEvent pendingUpgrade = null;
    /**
     * Makes the uninstall prompt in checkUninstallLite appear at most once per activity instance.
     */
    boolean liteUninstallCheck = false;
    /**
     * Keeps the scan flags while the storage permission request is pending, so the scan can be
     * retried with the same options once permission is granted.
     */
    int scanGamesFlags = 0;

    /**
     * Pairs the stored and current version codes so upgradeCheck can pass them on to onUpgrade
     * later.
     */
    class UpgradeEvent {
        int oldVersion, newVersion;
        UpgradeEvent(int oldVersion, int newVersion) {
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
        }
    }

    static IabHelper googleBilling;
    static boolean mSignInClicked;
    static Inventory purchaseInventory;

    /**
     * Bit flags combined with OR in doAlertForScan and tested with AND in scanForGames; for
     * example, both box-art boxes ticked gives 1 | 4 = 5.
     */
    static final int FLAG_SCAN_LOAD_BOXART = 1;
    static final int FLAG_SCAN_GOOGLE_DRIVE = 2;
    static final int FLAG_SCAN_GEN_BOXART = 4;

    /**
     * Starts from PaidApp, which is true, so updateCoins shows nothing and getMarketLink adds no
     * referrer until checkForPurchases stores another value.
     */
    static boolean Purchased = PaidApp;

    static ServiceClient serviceClient;

    Settings settings;

    /**
     * Called after the signature check and before the coins views are looked up. Whatever runs
     * here must set a layout that contains R.id.coinsContainer, because onCreate calls
     * setOnClickListener on that lookup right afterwards.
     */
    void onCreateViewSetup(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the first-run flag with the saved state before the superclass saves its own.
        savedInstanceState.putBoolean("FirstTime", FirstTime);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen window flag; on Jelly Bean and later, the decor view is also asked to hide
        // the status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        settings = Settings.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // The native library must load before anything else. On failure, the dialog's OK button
        // finishes the activity, and the return stops the rest of setup from running.
        try
        {
            NativeInterface.loadNativeInterface();
        }
        catch (Exception e)
        {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.link_error)).setMessage(getString(R.string.could_not_load_shared_library) + ". " + e.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    finish();
                                }
                            }).show();
            return;
        }

        // A database that fails to open ends the whole process once the user presses OK, not just
        // this activity.
        try
        {
            loadDatabase(this);
        }
        catch (Exception e)
        {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.error))
                    .setMessage(e.getLocalizedMessage())
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            })
                    .show();
            return;
        }

        // An unknown signature only queues an exit dialog; onCreate carries on, and the dialog's
        // button does the finishing.
        signatureCheck();

        onCreateViewSetup(savedInstanceState);

        coinsView = (TextView)findViewById(R.id.coins);
        coinsContainer = (LinearLayout)findViewById(R.id.coinsContainer);
        // Tapping the coins area opens the purchase dialog, and the coin count is refreshed when
        // it completes.
        coinsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPurchaseDialog(SuperGNES.this, null, null, new InAppPurchaser.CompleteCallback() {
                    @Override
                    public void onComplete(boolean purchased) {
                        updateCoins();
                    }
                });
            }
        });

        // serviceClient is static and replaced on every onCreate. The list refreshes only when the
        // RESULT_CHANGED bit is set in the result.
        serviceClient = new ServiceClient(this, new ServiceClient.ServiceCallback() {
            public void onResult(int result, Bundle resultData) {
                if ((result & ScanHandler.RESULT_CHANGED) != 0)
                    RefreshGamesList();
            }
        });

        // These checks run after the service client exists and before preferences get their
        // defaults.
        debugCheck();

        newReleaseCheck();

        settings.setupDefaultPreferences();

        // Google Games setup is started with the stored connect choice, which defaults to false.
        setupGoogleGames(settings.getBoolean("ggs_connect", false));

        // Runs last because it starts the dialog chain that leads to displayGames.
        eulaCheck();
    }

    /**
     * Hides the coins area whenever it exists; it is null until onCreate has looked it up.
     */
    public void updatePaidVisuals() {
        if (coinsContainer == null)
            return;

        coinsContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the count from the native side only when the app is not marked as purchased.
     */
    void updateCoins() {
        if (!Purchased)
            updateCoins(NativeInterface.getCount());
    }
    void updateCoins(int coins) {
        if (!Purchased) {
            // Counts above 5 are shown as 0: 7 shows "x 0" and 3 shows "x 3".
            if (coins > 5)
                coins = 0;

            if (coinsView != null)
                coinsView.setText("x " + coins);
        }
    }

    @Override
    public void onPause() {
        // Pairs with onResume, so the service client's UI is hidden while the activity is paused
        // and shown again on return.
        super.onPause();

        if (serviceClient != null)
            serviceClient.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (serviceClient != null)
            serviceClient.show();

        updatePaidVisuals();
        updateCoins();
    }

    /**
     * The EULA dialog cannot be cancelled. Agree writes "eula" with commit, which is synchronous,
     * before promptHelp runs, so a crash after agreeing does not ask again; Cancel finishes the
     * activity.
     */
    private void showEULA() {
        new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_info_details)
                .setTitle(getString(R.string.eula_title))
                .setView(((LayoutInflater) getBaseContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.eula, null)).setCancelable(false)
                .setPositiveButton(getString(R.string.agree),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                {
                                    final SharedPreferences.Editor editor = settings.getPreference()
                                            .edit();
                                    editor.putBoolean("eula", true);
                                    editor.commit();
                                }
                                promptHelp();

                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                finish();
                            }
                        }).show();
    }

    /**
     * Both OK and cancelling the dialog go on to upgradeCheck, so the startup chain goes on either
     * way.
     */
    private void showWhatsNew() {
        new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_info_details)
                .setTitle(getString(R.string.whats_new))
                .setView(((LayoutInflater) getBaseContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.whats_new, null)).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                upgradeCheck();
            }
        }).setPositiveButton(getString(R.string.ok),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        upgradeCheck();
                    }
                }).show();
    }

    /**
     * On a first run the pending upgrade is neither applied nor cleared. checkUninstallLite always
     * runs next to carry on the chain.
     */
    protected void upgradeCheck() {
        if (pendingUpgrade != null && !FirstTime) {
            onUpgrade(pendingUpgrade.oldVersion, pendingUpgrade.newVersion);
            pendingUpgrade = null;
        }

        checkUninstallLite();
    }

    /**
     * The scan dialog appears until a scan is confirmed, because only its OK button stores
     * "prompt". Cancelling it goes straight to checkUninstallLite and skips displayGames.
     */
    void promptHelp()
    {
        if (!settings.getBoolean("prompt", false))
        {
            doAlertForScan(true);
        }
        else
            displayGames();
    }

    /**
     * The throw inside the try means a new SuperGDatabase is opened only when database is null; an
     * existing one is reused. A signature check follows, using reflection.
     */
    static void loadDatabase(Context context) {
        try {
            if (database == null) //force exception to open
                throw new Exception(new String());
        }
        catch (Exception e) {
            database = new SuperGDatabase(context).open();
        }

        // Neutralize attack vectors by having an invalid database if it wasn't signed by market

        try {
            String getPackageManager = c.a(enc_getPackageManager);
            String getPackageInfo = c.a(enc_getPackageInfo);
            String getPackageName = c.a(enc_getPackageName);
            String signatures = c.a(enc_signatures);

            // Calls a no-argument method on the context by reflection, then a method on its result
            // that takes a String and an int. It passes the result of another no-argument context
            // method and GET_SIGNATURES.
            Object pm = context.getClass().getMethod(getPackageManager).invoke(context);
            Object pi = pm.getClass().getMethod(getPackageInfo, String.class, Integer.TYPE).invoke(pm, context.getClass().getMethod(getPackageName).invoke(context), PackageManager.GET_SIGNATURES);

            // Reads an array field from the returned object and returns as soon as any element's
            // hashCode is a key of marketSignatures.
            for (Object signature : (Object[])pi.getClass().getField(signatures).get(pi)) {
                if (marketSignatures.containsKey(signature.hashCode()))
                    return;
            }
        } catch (Exception e) {
        }

        // Reached only when no signature matched or a reflective step threw. Only a PlayGame
        // context then has the shared database set to null; other contexts keep it.
        if (context instanceof PlayGame)
            database = null;
    }

    /**
     * Handles the activity's current intent as if it had just arrived.
     */
    void checkForIntent() {
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent with an empty one first, so a later checkForIntent does not
        // handle the same extras a second time.
        setIntent(new Intent());

        // A "romid" extra wins over "FileFilter"; an intent with neither does nothing.
        if (intent.hasExtra("romid")) {
            launchRomById(intent.getStringExtra("romid"));
        } else if (intent.hasExtra("FileFilter")) {
            final String scheme = intent.getScheme();

            // A file: URI goes to PlayGame as the same intent with its target class changed. Any
            // other scheme, or none, starts a plain scan with flags 0.
            if (scheme != null && scheme.equals(ContentResolver.SCHEME_FILE)) {
                getTracker().send(new HitBuilders.EventBuilder().setCategory("App").setAction("Intent").setLabel(intent.getData().getPath()).build());
                intent.setClass(this, PlayGame.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, RESULT_PLAY_GAME);
                return;
            }

            scanForGames(0);
        }
    }

    /**
     * Builds, shows and returns a one-button dialog, so the caller can dismiss it later.
     */
    private AlertDialog alert(int icon, int title, int messageId) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(messageId)
                .setPositiveButton(getString(R.string.ok), null).create();
        alert.show();
        return alert;
    }

    /**
     * Runs the version check, refreshes the list and then handles any pending launch intent, in
     * that order.
     */
    void displayGames() {
        updateCoins();

        int curVersion = getCodeVersion();
        // A missing VersionCode defaults to one below the current version, so a fresh install
        // counts as an upgrade from 32 to 33 and stores 33. Because FirstTime is then true, this
        // goes straight to upgradeCheck with no What's New dialog.
        int prevVersion = settings.getInt("VersionCode", curVersion-1);
        //Keep this code as it is used for all upgrades
        if (prevVersion < curVersion) {
            SharedPreferences.Editor edit = settings.getPreference().edit();
            edit.putInt("VersionCode", curVersion);
            edit.commit();

            pendingUpgrade = new UpgradeEvent(prevVersion, curVersion);

            if (!FirstTime)
                showWhatsNew();
            else
                upgradeCheck();
        }
        else
            checkUninstallLite();

        RefreshGamesList();

        checkForIntent();
    }

    /**
     * Static, so the value holds for the life of the process; while true, checkForPurchases
     * returns at once.
     */
    static boolean hasCheckedForPurchases = false;

    /**
     * Gets the account names asynchronously, passes them to PlayFabCheckPurchases and stores what
     * it reports. Errors are not retried.
     */
    private void checkForPurchases() {
        if (hasCheckedForPurchases)
            return;

        // Keeps the purchase state from before the check, so a restart happens only on a change
        // from not purchased to purchased.
        final boolean normalBuy = Purchased;
        final PlayFabCheckPurchases checkPurchases = new PlayFabCheckPurchases(this);
        checkPurchases.setRetryOnError(false);
        checkPurchases.setOnCompleteListener(new PlayFabCheckPurchases.CompleteCallback() {
            @Override
            public void onComplete(int inController) {
                if (inController != PlayFabCheckPurchases.UNKNOWN) {

                    // Restart the app if the full version was just purchased
                    if (inController == PlayFabCheckPurchases.PURCHASED) {
                        Purchased = settings.setPurchase(Settings.SKU_FULLAPP_CODE, "true");

                        // Restarts through Splash and kills the process, so every static field
                        // starts over on the next launch.
                        if (Purchased && !normalBuy) {
                            Intent intent = new Intent(SuperGNES.this, Splash.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            Process.killProcess(Process.myPid());
                        }
                    } else {
                        // A check that found no full version stores "false". An UNKNOWN outcome
                        // leaves the stored state unchanged.
                        Purchased = settings.setPurchase(Settings.SKU_FULLAPP_CODE, "false");
                    }

                }
            }
        });

        getAccounts(new BaseActivity.AccountsCallback() {
            @Override
            public void Account(String[] accounts) {
                checkPurchases.checkPlayFabPurchases(accounts);
            }
        });
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // Branches are tried in order and only the first match runs. A billing result is passed on
        // only while googleBilling is non-null.
        super.onActivityResult(request, response, data);

        // A cancelled PlayGame result rebuilds the launcher shortcuts. ACTIVITY_RESTART_RESULT
        // restarts through Splash, both here and from settings, and ACTIVITY_REFRESH reloads the
        // list.
        if (request == RESULT_PLAY_GAME && response == Activity.RESULT_CANCELED) {
            updateShortcuts();
        }
        else if (request == RESULT_PLAY_GAME && response == SettingsActivity.ACTIVITY_RESTART_RESULT) {
            restartScreen();
        }
        else if (request == RESULT_PLAY_GAME && response == ACTIVITY_REFRESH) {
            RefreshGamesList();
        }
        else if (request == ACTIVITY_RESULT_IN_APP_PURCAHSE && googleBilling != null) {
            googleBilling.handleActivityResult(request, response, data);
        }
        else if (request == ACTIVITY_RESULT_SETTINGS) {
            // Any settings result other than a restart only rebuilds the options menu, on
            // Honeycomb and later.
            if (response == SettingsActivity.ACTIVITY_RESTART_RESULT)
                restartScreen();
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                invalidateOptionsMenu();
        }
        else if (request == GameListFragment.RESULT_SET_COVER && response == Activity.RESULT_OK && data != null) {
            setCover(data);
        }
    }

    /**
     * Looks up the picked image's file path through MediaStore's DATA column, then decodes,
     * shrinks and stores it as the ROM's cover.
     */
    private void setCover(Intent data) {
        Uri selectedImageUri = data.getData();

        String[] projection = new String[] {
                MediaStore.Images.Media.DATA
        };

        Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
        // Acts only when the query returned a row and a ROM was chosen for cover art, and the
        // picked file decodes as an image. coverArtROM is cleared afterwards either way.
        if (cursor.getCount() > 0 && coverArtROM != null) {
            cursor.moveToFirst();

            // Reads the path from the first row; only the first row is used.
            String filename = cursor.getString(cursor.getColumnIndex(projection[0]));

            cursor.close();

            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            // A file that does not decode as an image clears the pending ROM and changes nothing.
            if (bitmap == null) {
                coverArtROM = null;
                return;
            }
            // Images taller than 200 pixels are scaled to 200 high with the same aspect ratio:
            // 400x800 gives (400/800)*200 = 100, so 100x200. Shorter images keep their size.
            if (bitmap.getHeight() > 200)
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(((float)bitmap.getWidth()/bitmap.getHeight())*200.0f), 200, true);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Encoded as PNG, which is lossless, so the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // Saves the image bytes with the current title and marks the in-memory RomInfo as
            // having an image before the list reloads.
            database.updateRom(coverArtROM.Id, coverArtROM.Title, stream.toByteArray(), true);
            coverArtROM.hasImage = true;
            RefreshGamesList();
        }
        else
            cursor.close();

        coverArtROM = null;
    }

    /**
     * Compared with the stored "VersionCode" in displayGames; raising it makes the next launch
     * take the upgrade path.
     */
    private int getCodeVersion() {
        return 33;
    }

    private String getVersion() {
        return "1.1.15";
    }

    /**
     * Restarts through Splash with the back stack cleared; unlike checkForPurchases, the process
     * is not killed, so static state stays.
     */
    private void restartScreen() {
        Intent intent = new Intent(this, Splash.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Upgrades from any version below 16 set Renderer to 2; for example, from 15 it is set, and
     * from 16 it is left alone.
     */
    private void onUpgrade(int oldVersion, int newVersion) {
        if (oldVersion < 16) {
            settings.setInt("Renderer", 2);
        }
    }

    void RefreshGamesList() {

    }

    int getRefreshIcon() {
        return R.drawable.ic_menu_refresh;
    }

    void launchRomById(String id) {

    }

    /**
     * Returns true only when a Wi-Fi or Ethernet connection is up, and false when no service is
     * available.
     */
    boolean hasWiFi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the Wi-Fi and Ethernet networks are checked one by one; either one
            // being connected is enough.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI);
                NetworkInfo ethernetNetwork = connectivityManager.getNetworkInfo(
                        ConnectivityManager.TYPE_ETHERNET);

                return (wifiNetwork != null && wifiNetwork.isConnected()) || (ethernetNetwork != null && ethernetNetwork.isConnected());
            }
        }
        else {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                // Before Lollipop, only the active network counts, and it must be both connected
                // and of type Wi-Fi or Ethernet.
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                if (info != null)
                    return info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
            }
            else {
                // Used only when the connectivity service is missing; a positive IP address value
                // counts as connected.
                WifiManager wiFiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wiFiManager != null) {
                    WifiInfo info = wiFiManager.getConnectionInfo();
                    if (info != null && info.getIpAddress() > 0)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * checkCloudSave decides whether the scan may also sync with Drive. The startup prompt passes
     * true, and the menu passes false.
     */
    void doAlertForScan(boolean checkCloudSave) {
        LayoutInflater factory = LayoutInflater.from(this);
        final OpenAlertDialog alertDialog = new OpenAlertDialog(SuperGNES.this);
        final View promptView = factory.inflate(R.layout.alert_scan_games_generate, null);

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(getString(R.string.scan_for_games));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                // The extension filter typed by the user is saved before the scan starts, so the
                // scan can use it.
                EditText editTextFilter = promptView.findViewById(R.id.editFilterGames);

                final CheckBox loadBoxArt = promptView.findViewById(R.id.loadBoxArt);
                final CheckBox genBoxArt = promptView.findViewById(R.id.genBoxArt);
                settings.setGameExtList((editTextFilter).getText().toString());

                int flags = 0;

                if (loadBoxArt.isChecked())
                    flags |= FLAG_SCAN_LOAD_BOXART;

                if (genBoxArt.isChecked())
                    flags |= FLAG_SCAN_GEN_BOXART;

                // Drive sync is added only when checkCloudSave is set, Drive and Google Games
                // connect are both enabled, and either Wi-Fi is up or the Wi-Fi-only setting is
                // off. Here "ggs_enable_drive" defaults to false.
                if (checkCloudSave && settings.getBoolean("ggs_enable_drive", false) && settings.getBoolean("ggs_connect", false) && (hasWiFi() || !settings.getBoolean(Settings.PREF_GGS_DRIVE_WIFI_ONLY, true)))
                    flags |= FLAG_SCAN_GOOGLE_DRIVE;

                scanForGames(flags);

                final SharedPreferences.Editor editor = settings
                        .getPreference().edit();
                // Storing "prompt" stops promptHelp from showing this dialog on later launches,
                // and the checkbox choices are stored with it.
                editor.putBoolean("prompt", true);
                editor.putBoolean("loadcover", loadBoxArt.isChecked());
                editor.putBoolean("downloadcover", genBoxArt.isChecked());
                editor.commit();
            }

        });

        // Cancel and the back key both go on to checkUninstallLite; the OK path does not call it
        // from here.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkUninstallLite();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                checkUninstallLite();
            }

        });

        alertDialog.setView(promptView);

        alertDialog.show();
    }

    /**
     * Any result from isPackageInstalled other than 0 shows the uninstall prompt. Its dismiss
     * listener calls checkGoogleGamesSignIn, so the sign-in check follows whichever button is
     * pressed.
     */
    void checkUninstallLite() {
        if (Settings.isPackageInstalled(this, "com.garrirex.retro8_lite") != 0 && !liteUninstallCheck) {
            liteUninstallCheck = true;
            Dialog dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.app_cleanup_title))
                    .setMessage(getString(R.string.would_you_like_uninstall_old_paid_msg))
                    .setPositiveButton(getString(R.string.uninstall), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the system uninstall screen for that package with request code
                            // 3, which onActivityResult does not match.
                            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.garrirex.retro8_lite"));
                            startActivityForResult(intent, 3);
                        }
                    })
                    .setNegativeButton(getString(R.string.later), null)
                    .create();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    checkGoogleGamesSignIn();
                }
            });

            dialog.show();
        }
        else {
            checkGoogleGamesSignIn();
        }
    }

    /**
     * On API 23 and later, without storage permission, the flags are stored and permission is
     * requested with code 200; onRequestPermissionsResult calls this again once it is granted.
     */
    void scanForGames(int flags) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            scanGamesFlags = flags;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            return;
        }

        boolean generateBoxArt, loadBoxArt;

        // The box-art choices are passed to the service for both the Drive task and the local scan
        // task.
        loadBoxArt = (flags & FLAG_SCAN_LOAD_BOXART) != 0;
        generateBoxArt = (flags & FLAG_SCAN_GEN_BOXART) != 0;

        if ((flags & FLAG_SCAN_GOOGLE_DRIVE) != 0) {
            getTracker().send(new HitBuilders.EventBuilder().setCategory("UI").setAction("Google Play Games").setLabel("Sync").build());

            serviceClient.start(TaskService.DRIVE, loadBoxArt, generateBoxArt);
        }
        else {
            serviceClient.start(TaskService.SCAN, loadBoxArt, generateBoxArt);
        }
    }

    void checkGoogleGamesSignIn() {

    }

    /**
     * True only when the stored purchase value for the full-app SKU is exactly "true"; null or any
     * other text gives false.
     */
    boolean checkDataStoreSkuStatus() {
        String status = settings.getPurchase(Settings.SKU_FULLAPP_CODE);
        return status != null && status.equals("true");
    }

    /**
     * Returns the market id of the first signature whose hash is a key in marketSignatures, or -1
     * when none matches or the package lookup fails.
     */
    static int getSignature(Context context) {
        try
        {
            for (Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                if (marketSignatures.containsKey(signature.hashCode())) {
                    return marketSignatures.get(signature.hashCode());
                }
            }
        } catch (PackageManager.NameNotFoundException e) { }

        return -1;
    }

    private void newReleaseCheck() {
        //This build expires after a fixed date
        if (new Date().getTime() > 1633384542275L)
            showExitDialog(getString(R.string.out_of_date), getVersion() + getString(R.string.new_version_out));
    }

    private void signatureCheck() {
        // A return of -1 means no known certificate matched.
        if (getSignature(this) == -1)
            showExitDialog(getString(R.string.invalid_apk), getString(R.string.corrupt_apk));
    }

    private void debugCheck() {
        // Clears the debuggable bit with AND NOT on the ApplicationInfo object this call returns.
        getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    void eulaCheck() {
        // A missing "eula" preference marks a first run and shows the agreement; otherwise the
        // chain goes on at promptHelp.
        if (!settings.getBoolean("eula", false)) {
            FirstTime = true;
            showEULA();
        }
        else
            promptHelp();
    }

    @Override
    public void onSignInSucceeded(boolean firstSignIn) {
        // Syncs only on the first sign-in, with both box-art options on. Here "ggs_enable_drive"
        // defaults to true, unlike in doAlertForScan, and the Wi-Fi rule is the same as the scan
        // dialog's.
        if (firstSignIn && settings.getBoolean("ggs_enable_drive", true) && (hasWiFi() || !settings.getBoolean(Settings.PREF_GGS_DRIVE_WIFI_ONLY, true))) {
            getTracker().send(new HitBuilders.EventBuilder().setCategory("UI").setAction("Google Play Games").setLabel("Sync").build());

            serviceClient.start(TaskService.DRIVE_ONLY, true, true);
        }
    }

    static Uri getMarketLink(Context context, String source) {
        // Adds a referrer only when a source is given and the app is not marked purchased. The
        // referrer is itself an encoded query string; for example, source "about" puts
        // utm_term=about inside it.
        Uri uri = Uri.parse("market://details?id=com.garrirex.retro8");

        if (source != null && !Purchased)
            uri = uri.buildUpon().appendQueryParameter("referrer", new Uri.Builder().appendQueryParameter("utm_source", "iap").appendQueryParameter("utm_medium", "app").appendQueryParameter("utm_term", source).appendQueryParameter("utm_content", "supergnes").appendQueryParameter("utm_campaign", "default").build().getQuery()).build();

        return uri;
    }

    void ShowAbout() {
        new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_info_details)
                .setTitle(getString(R.string.legal))
                .setView(((LayoutInflater) getBaseContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.legal, null))
                .setPositiveButton(getString(R.string.ok), null).show();
    }

    void watchVideo() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added after the superclass builds its menu, and the superclass result is
        // returned.
        boolean b = super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_ITEM_SCAN_FOR_GAMES, 0, getString(R.string.scan_for_games)).setIcon(getRefreshIcon());
        menu.add(0, MENU_ITEM_SETTINGS, 0, getString(R.string.settings)).setIcon(
                android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ITEM_ABOUT, 0, getString(R.string.help)).setIcon(
				android.R.drawable.ic_menu_help);
        return b;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries the scan with the saved flags only for request 200 when the first permission is
        // granted; a denial does nothing.
        if (requestCode == 200 && permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            scanForGames(scanGamesFlags);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_SCAN_FOR_GAMES:
            doAlertForScan(false);
			break;
		case MENU_ITEM_SETTINGS:
			startActivityForResult(new Intent(this, SettingsActivity.class), ACTIVITY_RESULT_SETTINGS);
			break;
		case MENU_ITEM_ABOUT:
			// The order of this array matches cases 0 to 2 in the click handler below.
			CharSequence[] items = {
					getString(R.string.contact_support),
					getString(R.string.supergnes_on_market),
                    getString(R.string.legal)
					};
			AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog);
			b.setTitle(getString(R.string.help_menu));
			b.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						Intent mail = new Intent(android.content.Intent.ACTION_SEND);
						// Sends the version string in the body so support can see which version
						// wrote in.
						mail.setType("plain/text");
						mail.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] {"support@mail.example"});
						mail.putExtra(android.content.Intent.EXTRA_SUBJECT,
								getString(R.string.supergnes_help));
                        mail.putExtra(android.content.Intent.EXTRA_TEXT, "SuperGNES " + getVersion());
                        mail.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(Intent.createChooser(mail,
								"How would you like to contact us:"));
						break;
					case 1:
						getTracker().send(new HitBuilders.EventBuilder().setCategory("UI").setAction("Opened").setLabel("PlayStore").build());
						startActivity(new Intent(Intent.ACTION_VIEW, SuperGNES.getMarketLink(SuperGNES.this, "about")));
						break;
					case 2:
                        ShowAbout();
						break;
					}
				}
			});
			b.create().show();
			break;
		}

		// Every selection, whether handled above or not, still passes through to the superclass.
		return super.onOptionsItemSelected(item);
	}

    /**
     * Opens the search page in a new task; if no activity can open it, the exception message is
     * shown as a toast.
     */
    void search() {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://www.emulator-site.example/search.php"));

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void updateShortcuts() {
        // Runs only on API 25 and later, where dynamic shortcuts exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            final ShortcutManager shortcutManager = (ShortcutManager)getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager != null) {
                int count = 0;
                final ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
                String lastRomId = "";

                // Builds shortcuts from saved states, skipping a state whose romId equals the one
                // just before it.
                final SavedStateInfo[] savedStateInfo = SavedStateInfo.fetchSavedStates();

                for (int x=0;x<savedStateInfo.length;x++) {
                    SavedStateInfo state = savedStateInfo[x];

                    if (!lastRomId.equals(state.romId)) {
                        lastRomId = state.romId;

                        RomInfo rom = GameProvider.fetchById(lastRomId);

                        if (rom != null) {
                            if (rom.hasImage)
                                rom.LoadImage();

                            Intent intent = new Intent(this, getLaunchActivityClass(this));
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.putExtra("romid", state.romId);

                            // The label is the title, or the ROM name when the title is null or
                            // empty; ROMs with neither get no shortcut and do not count toward the
                            // limit.
                            String label = rom.Title != null && rom.Title.length() != 0 ? rom.Title : rom.RomName;

                            if (label != null && label.length() != 0) {
                                shortcuts.add(new ShortcutInfo.Builder(this, state.romId)
                                        .setShortLabel(label)
                                        .setIcon(rom.hasImage ? Icon.createWithBitmap(rom.Image) : Icon.createWithResource(this, R.drawable.nocover))
                                        .setIntent(intent)
                                        .build());

                                // Stops after the fourth shortcut is added, so at most 4 are
                                // published.
                                if (++count >= 4)
                                    break;
                            }
                        }
                    }
                }

                // Replaces all dynamic shortcuts, so an empty list removes the previous ones.
                shortcutManager.setDynamicShortcuts(shortcuts);
            }
        }
    }

    /**
     * Android TV devices on API 17 or later get TVMainActivity; all others get MainActivity.
     */
    public static Class getLaunchActivityClass(Context context) {
        if (Settings.isAndroidTV(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return TVMainActivity.class;
        }

        return MainActivity.class;
    }

	/**
	 * Logs an analytics event and shows the purchase dialog; its click opens the store page with a
	 * null source, so no referrer is added.
	 */
	static void ShowPurchaseDialog(final BaseActivity context, String source, String payload, InAppPurchaser.CompleteCallback callback) {
        context.getTracker().send(new HitBuilders.EventBuilder().setCategory("UI").setAction("Dialog").setLabel("Purchase").build());

        PurchaseDialog dialog = new PurchaseDialog(context);
        dialog.setOnClick(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, getMarketLink(context, null)));
            }
        });

        dialog.show();
	}
	
	/**
	 * Cannot be cancelled; OK finishes the activity and opens the store page with the "replace"
	 * source.
	 */
	void showExitDialog(String title, String message) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory("UI").setAction("Show").setLabel("Exit").build());

		new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setCancelable(false)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {
					    finish();
                        startActivity(new Intent(Intent.ACTION_VIEW, getMarketLink(SuperGNES.this, "replace")));
					}
				}).show();
	}

}
