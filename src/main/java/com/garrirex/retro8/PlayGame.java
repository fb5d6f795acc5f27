package com.garrirex.retro8;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.view.menu.MenuBuilder;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.games.Games;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garrirex.retro8.touchcontrol.ControllerGraphic;
import com.garrirex.retro8.touchcontrol.ControllerGraphicElement;
import com.garrirex.retro8.touchcontrol.DefaultLayoutCreator;
import com.garrirex.retro8.touchcontrol.ScreenLayout;
import com.garrirex.retro8.touchcontrol.ScreenLayoutItem;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;
import com.garrirex.retro8.touchcontrol.TransparentLayoutCreator;
import com.ixrilia.controller.Controller;
import com.ixrilia.zc.ui.android.ControllerAndroidUi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.microedition.khronos.opengles.GL10;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class PlayGame extends BaseActivity implements SensorEventListener, Runnable {

    /**
     * Message code the surfaces post when rendering fails. It shares handler's switch with the
     * Multiplayer codes and the two cheat codes, so every code in that switch must stay distinct.
     */
    static final int SurfaceException = 2002;
    /**
     * Posted by the cheat download thread in showCheatsDialog with the Cheat[] reread from the
     * cache as obj; CHEATS_ERROR is sent as an empty message.
     */
    public static final int CHEATS_OK = 1001;
    public static final int CHEATS_ERROR = 1002;
    /**
     * Menu item ids. populateMenu adds items under these ids, onPrepareOptionsMenu looks five of
     * them up to set visibility, and onOptionsItemSelected switches on them, so all three places
     * must agree.
     */
    public static final int MENU_ITEM_SYNC = 0;
    public static final int MENU_ITEM_DISCONNECT = 1;
    public static final int MENU_ITEM_SAVE_STATE = 2;
    public static final int MENU_ITEM_LOAD_STATE = 3;
    public static final int MENU_ITEM_SETTINGS = 4;
    public static final int MENU_ITEM_TURBO = 5;
    public static final int MENU_ITEM_MULTIPLAYER = 6;
    public static final int MENU_ITEM_CHEATS = 7;
    public static final int MENU_ITEM_BACK = 8;
    public static final int MENU_ITEM_RESET = 9;
    public static final int MENU_ITEM_GAMEFAQS = 10;
    public static final int MENU_ITEM_SCREENSHOT = 11;
    /**
     * Intent extra key that onCreate reads a CastDevice from when isCasting is false there.
     */
    public static final String CASTD_DEVICE = "CastDevice";
    /**
     * Posted with the exception as obj both when a frame throws in run and when loadState fails;
     * the handler shows the message in a dialog whose OK resumes through pause_network(false).
     */
    static final int SaveStateException = 2001;
    // pairs of trigger axis and the key event it is turned into
    final static int[] motion_axis_key_map = {MotionEvent.AXIS_LTRIGGER, KeyEvent.KEYCODE_BUTTON_L2, MotionEvent.AXIS_RTRIGGER, KeyEvent.KEYCODE_BUTTON_R2, MotionEvent.AXIS_GAS, KeyEvent.KEYCODE_BUTTON_R2, MotionEvent.AXIS_BRAKE, KeyEvent.KEYCODE_BUTTON_L2};
    /**
     * Values of accelerometerMode, read from the "accelerometer" preference. onSensorChanged
     * handles mode 1 as left/right only and mode 2 as all four directions; it has no case for
     * ACCEL_MODE3, so that mode leaves controllers[0] as it was.
     */
    public static final int ACCEL_MODE1 = 1;
    public static final int ACCEL_MODE2 = 2;
    public static final int ACCEL_MODE3 = 3;
    /**
     * Shared slot for the dialog most menus open. showContextMenu will not open while it is
     * showing, and onResume will not resume the game under it.
     */
    Dialog dialog;
    /**
     * Keeps mRouteCount and castDevice in step with the MediaRouter. onStart registers it only
     * when mediaRouter was created, which needs the Chromecast setting.
     */
    private final MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            mRouteCount++;
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            // The route's extras carry the CastDevice. isCasting depends only on this field being
            // non-null.
            castDevice = CastDevice.getFromBundle(info.getExtras());
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            mRouteCount--;
        }

        /**
         * Losing the route stops the remote display service if casting, clears castDevice and closes
         * the game.
         */
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (isCasting()) {
                CastRemoteDisplayLocalService.stopService();
            }
            castDevice = null;
            finish();
        }
    };
    /**
     * Renderer the current surface was built with: 2 builds an OpenGLSurfaceView and any other
     * value a SoftSurfaceView. setupSettings compares the stored preference with this field to
     * decide whether the surface must be rebuilt.
     */
    private int renderingMode = 1;
    private String shaderName = "default";
    CastDevice castDevice;
    /**
     * The on-screen menu connector, kept when it is registered for the context menu on Honeycomb
     * and later.
     */
    private Connector contextMenuImage;
    /**
     * When false, loadScreen paints the background black and adds no touch controls.
     */
    private boolean onScreenControls;
    /**
     * Every saved layout by controller name, parsed from the "Controls" JSON in defaultPref. When
     * setOrientation generates a missing layout, the whole map is written back.
     */
    private HashMap<String, ScreenLayoutPackage> controllerLayouts;
    /**
     * The portrait and landscape layouts for the chosen controller name; setOrientation picks one
     * of them into screenlayout.
     */
    private ScreenLayoutPackage screenLayoutPackage;
    /**
     * Created in onCreate only when a bonded Bluetooth device's name contains "ixrilia " in any
     * case; while it is null, onPause and onResume skip it.
     */
    private Controller zController = null;
    private ControllerAndroidUi zControllerAndroidUi;
    /**
     * onResume alternates this flag: when it is false it starts the connect flow and sets it true,
     * and when it is true it clears it. onPause disconnects zController only while the flag is
     * false.
     */
    private boolean zControllerKeepConnection = false;
    private com.bda.controller.Controller controllerMoga = null;
    private AbsoluteLayout mainlayout;
    private int trackBallController;
    /**
     * Layout for the current orientation; loadScreen builds the controls from it and
     * mainlayout.onLayout reads its screenPosition.
     */
    ScreenLayout screenlayout;
    private MediaRouter mediaRouter;
    private MediaRouteSelector mediaRouteSelector;
    Dialog cheatsDialog;
    private CheatsView cheatsView;
    /**
     * Routes added minus routes removed, counted by mediaRouterCallback.
     */
    private int mRouteCount = 0;
    /**
     * onPrepareOptionsMenu sets this true. onOptionsMenuClosed resumes when no item was picked or
     * this flag is false.
     */
    private boolean KeepMenuPaused = true;
    /**
     * Makes the next onResume skip resuming once, and that onResume clears it.
     * startBluetoothServer sets it before asking the user to turn Bluetooth on.
     */
    private boolean forceStayPaused = false;
    /**
     * Loop condition of run. onResume sets it true; a surface error, a failing frame and onDestroy
     * set it false, which ends the emulation thread.
     */
    boolean running = true;
    RomInfo rom;
    /**
     * Also the base name for the temporary ".s99" files used to exchange states with a peer.
     */
    private String savePath; // the ROM path, or its internal save path when the ROM folder is read-only
    private boolean initialized = false; // have we completed initialization of the class
    /**
     * Direct buffer that holds the ROM bytes plus 32768 spare bytes and is passed to
     * NativeInterface.Setup. onDestroy drops it after the core shuts down.
     */
    private ByteBuffer romBuffer;
    /**
     * Preferences of the ROM's profile, named by rom.profile. defaultPref is always the "Main"
     * file, which holds the layouts and the Chromecast options.
     */
    private SharedPreferences sharedPref;
    private SharedPreferences defaultPref;
    /**
     * Starts true, and the pause_network(false) at the end of onCreate clears it. While it is
     * true, run executes no frames and onKeyDown/onKeyUp skip the controller key map.
     */
    private boolean pause = true;
    /**
     * Thread running this activity's run(). It starts on the surface's first surfaceChanged, or in
     * setupSettings when casting.
     */
    Thread thread;
    // trackball state
    private boolean trackballEnabled = true;
    /**
     * Number of frames a trackball direction stays held. It is ORed into the matching byte of
     * DirectionalTimer.
     */
    private int trackballSensitivity = 15;
    /**
     * Four 8-bit countdowns packed into one int: byte 0 up (bit 4), byte 1 down (bit 5), byte 2
     * left (bit 6), byte 3 right (bit 7). dispatchTrackballEvent arms a byte and
     * DirectionalTimerTick counts it down, releasing the bit at zero.
     */
    private int DirectionalTimer = 0;
    private int accelerometerMode = 0;
    /**
     * Display rotation when the layout was last applied. onSensorChanged uses it to choose which
     * sensor axis is horizontal.
     */
    private int accelerometerRotation = 0;
    // Local cache of which actions are mapped to keys
    private SparseArray<int[]> inputDeviceKeyCodeMap = null;
    /**
     * Per device id, flat pairs of (key code, index into ControllerKeys.ActionKeyLabelList).
     * inputDeviceKeyCodeMap holds pairs of (key code, controller mask), with player-2 masks
     * shifted left 16; id 0 is the default device and serves as the fallback.
     */
    private SparseArray<int[]> actionKeyCodeMap = null;
    // List of buttons that need On Frame timeout
    private List<TurboButtonConnector> OnFrameControls = Collections.synchronizedList(new ArrayList<TurboButtonConnector>());
    // Controller keys
    private int controllers[] = new int[4];
    /**
     * Controller type of each port from the preferences. Type 1 presets bit 3 in that player's
     * mask, and dispatchTouchEvent checks for it to turn touches on the surface into zapper aims.
     */
    private int controllerFunction[] = new int[2];
    /**
     * 0 follows the user, 1 is portrait, 2 is landscape; any other value is passed straight to
     * setRequestedOrientation.
     */
    private int forceOrientation = 0;
    /**
     * 0 is immersive full screen, 1 is full screen with low-profile system bars, 2 is not full
     * screen; see setWindowMode and hideSystemUI.
     */
    private int screenMode;
    /**
     * One slot per screenlayout item, in layout order. Slots whose graphic element is missing or
     * whose connector failed stay null, and dispatchTouchEvent skips them.
     */
    private Connector[] virtualInputs = new Connector[0];
    private Rect outRect = new Rect(); // temp var used to find if a touch was on the screen
    private boolean turboMode = false;
    /**
     * Request from the UI thread to the emulation thread: 3 to 5 load slots 1 to 3, and 6 to 8
     * save slots 1 to 3. run performs it after its next frame and resets it to 0.
     */
    private int switchModes = 0;
    private int turboSpeed = 30;
    Vibrator vibrator;
    /**
     * Vibration length in ms: the vibratelevel preference times 8, so the default level 4 gives
     * 32. 0 turns vibration off.
     */
    int vibrate;
    /**
     * Current multiplayer link, or null. Its connected and running flags decide whether pause and
     * resume are sent to the peer.
     */
    Multiplayer network;
    /**
     * Set when a menu item is picked and cleared when a menu is prepared. The close callbacks use
     * it so a menu closed by a pick does not resume the game under the dialog that item opened.
     */
    private boolean MenuItemSelected = false;
    // receives the result of the Wi-Fi discovery
    final Handler connectionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WiFiDiscoverer.WIFICLIENTSEARCH || msg.what == WiFiDiscoverer.WIFICANCELLED)
                return; // still searching, or cancelled by the user
            // Any result other than those two ends the search, so the searching dialog is closed
            // before acting on it.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            // arg1 carries the peer's IPv4 address packed in an int; startWiFiServer and
            // startWiFiClient unpack it.
            if (msg.what == WiFiDiscoverer.WIFISERVER)
                startWiFiServer(msg.arg1);
            else if (msg.what == WiFiDiscoverer.WIFICLIENT)
                startWiFiClient(msg.arg1);
            else
                Toast.makeText(getApplicationContext(), msg.what == WiFiDiscoverer.WIFINOTMATCHED ? R.string.multiplayer_checksum_failure : R.string.connection_failed, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Runs on the UI thread. It receives Multiplayer events, errors from the emulation thread and
     * the surfaces, and cheat download results, and each case decides whether the game resumes.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Multiplayer.MESSAGE_CONNECTED:
                    // Connected: any waiting dialog is closed and cleared before the toast.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.connected), Toast.LENGTH_LONG).show();
                    // A failure in Cheat(null, 0) is ignored, so the connection steps still run.
                    try {
                        NativeInterface.Cheat(null, 0);
                    } catch (Exception e2) {
                    }
                    // Only the server sends its save state and resumes; the client waits for message 4.
                    if (network.isServer()) {
                        sendSaveState();
                        pause(false);
                    }
                    break;
                case Multiplayer.MESSAGE_DISCONNECTED:
                    Toast.makeText(getApplicationContext(), getString(R.string.peer_disconnected), Toast.LENGTH_LONG).show();
                    // Resumes only if the game was running when the peer left.
                    if (running) {
                        // Timing is restarted with the same Settings("run", "") call that run
                        // makes after each paused wait.
                        NativeInterface.Settings("run", "");
                        pause(false);
                    }
                    break;
                case Multiplayer.MESSAGE_RESET:
                    // Pause, wait 100 ms, then reset; an interrupted sleep just resets sooner.
                    pause(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e3) {
                    }
                    NativeInterface.Reset();
                    Toast.makeText(getApplicationContext(), getString(R.string.reset_complete), Toast.LENGTH_SHORT).show();
                    pause(false);
                    break;
                case Multiplayer.MESSAGE_STATE_RECEIVED:
                    try {
                        // obj must be a byte[]; on IOException pause(false) is skipped and the error is
                        // shown as a toast.
                        receiveSaveState((byte[]) msg.obj);
                        pause(false);
                    } catch (IOException e4) {
                        Toast.makeText(getApplicationContext(), e4.toString(), Toast.LENGTH_LONG).show();
                    }
                    break;
                case Multiplayer.MESSAGE_CONNECTION_FAILED:
                    // Connection failed: close any dialog and resume locally.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    pause(false);
                    Toast.makeText(getApplicationContext(), getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
                    break;
                case Multiplayer.MESSAGE_CHECKSUM_FAILED:
                    // Resume first, then report the checksum failure; messages 6 and 7 differ only in
                    // their text.
                    pause(false);
                    new AlertDialog.Builder(PlayGame.this, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_info_details).setTitle(getString(R.string.rom_error)).setPositiveButton(getString(R.string.ok), null).setMessage(getString(R.string.multiplayer_checksum_failure)).show();
                    break;
                case Multiplayer.MESSAGE_INVALID_PROTOCOL_VERSION:
                    pause(false);
                    new AlertDialog.Builder(PlayGame.this, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_info_details).setTitle(getString(R.string.rom_error)).setPositiveButton(getString(R.string.ok), null).setMessage(getString(R.string.multiplayer_version_mismatch)).show();
                    break;
                case Multiplayer.MESSAGE_PAUSE:
                    // 8 and 9 pause and resume on request; 10 only calls Settings("run", "").
                    pause(true);
                    break;
                case Multiplayer.MESSAGE_UNPAUSE:
                    pause(false);
                    break;
                case Multiplayer.MESSAGE_RESET_TIMINGS:
                    NativeInterface.Settings("run", "");
                    break;
                case SaveStateException:
                    // A failed frame or a failed state load ends up here. Keeping the dialog in
                    // this.dialog stops onResume and showContextMenu from acting while it is
                    // showing.
                    Dialog errorDialog = new AlertDialog.Builder(PlayGame.this, R.style.Theme_Retro8_Dialog)
                            .setIcon(android.R.drawable.ic_menu_info_details)
                            .setTitle(getString(R.string.save_state))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                // OK on the save-state message resumes through pause_network(false).
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    pause_network(false);
                                }
                            })
                            .setMessage(((Exception) msg.obj).getMessage())
                            .create();
                    PlayGame.this.dialog = errorDialog;
                    errorDialog.show();
                    break;
                case SurfaceException:
                    // Pauses the peer as well and stops the emulation loop; the dialog below then
                    // ends the activity when it is dismissed.
                    pause_network(true);
                    running = false;
                    if (isFinishing())
                        break; // skipped while finishing
                    Dialog pdialog = new AlertDialog.Builder(PlayGame.this, R.style.Theme_Retro8_Dialog)
                            .setIcon(android.R.drawable.ic_menu_info_details)
                            .setTitle(getString(R.string.error))
                            .setPositiveButton(getString(R.string.ok), null)
                            .setMessage(((Exception) msg.obj).getMessage())
                            .create();
                    PlayGame.this.dialog = pdialog;
                    pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        // Dismissing this error dialog ends the activity.
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    pdialog.show();
                    break;
                case CHEATS_OK:
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    // obj is the Cheat[] the download thread reread from the cache after storing
                    // the query result.
                    cheats = (Cheat[]) msg.obj;
                    showCheatsList();
                    break;
                case CHEATS_ERROR:
                    // 1001 and 1002 close any open dialog and show the cheats list; 1002 also reports the
                    // failure and resumes.
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    showCheatsList();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_getting_cheats), Toast.LENGTH_LONG).show();
                    pause_network(false);
                    break;
            }
        }
    };
    // the pressed state of each trigger axis in motion_axis_key_map
    boolean[] motion_key_states = new boolean[motion_axis_key_map.length / 2];
    private Connector[] pointerLookup = new Connector[16];
    private int[] touchValues = new int[pointerLookup.length];
    private boolean icade_enabled = false;
    GameSurfaceView surface;
    private int lastSensorChangeButtons = 0;
    Cheat[] cheats;
    private OnNewButtonPressedListener buttonPressVibrate;
    private OnNewButtonPressedListener buttonSelectMenu;
    private Dialog webdialog;
    GameFAQTask gameFAQTask;

    /**
     * Load order matters: the ROM must be found and read before NativeInterface.Setup, Setup must
     * run before LoadState and the cheats, and setupSettings needs sharedPref and mainlayout
     * before loadLayout and setContentView. Each load failure shows a message whose OK finishes
     * the activity and returns early, which leaves initialized false.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for each newly pressed on-screen button; a vibrate of 0 turns this off.
        buttonPressVibrate = new OnNewButtonPressedListener() {

            @Override
            public void newButtonPressed(Connector button) {
                if (vibrate != 0)
                    vibrator.vibrate(vibrate);
            }

        };
        if (SuperGNES.serviceClient != null && SuperGNES.serviceClient.isServiceRunning()) {
            SuperGNES.serviceClient.stop();
        }


        // Paired devices decide the extra input paths. A name containing "ixrilia " in any case
        // creates zController with its listeners and UI, and a name that
        // iCade.isBluetoothNameiCade accepts turns on icade_enabled, so key events pass through
        // iCade first.
        BluetoothAdapter myAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myAdapter != null) {
            Set<BluetoothDevice> bDevices = myAdapter.getBondedDevices();

            if (bDevices != null) {
                if (bDevices.size() > 0) {
                    for (BluetoothDevice device : bDevices) {
                        String name = device.getName();
                        if (name != null) {
                            if (name.toLowerCase().contains("ixrilia ")) {
                                zController = new Controller(1, 1);
                                IxriliaListener listener = new IxriliaListener(this);
                                zController.addStatusListener(listener);
                                zController.addButtonListener(listener);
                                zController.addJoystickListener(listener);
                                zControllerAndroidUi = new ControllerAndroidUi(this, zController);
                            } else if (iCade.isBluetoothNameiCade(device.getName())) {
                                icade_enabled = true;
                            }
                        }
                    }
                }
            }
        }


        // MOGA controller
        controllerMoga = com.bda.controller.Controller.getInstance(this);
        MogaHack.init(controllerMoga, this);
        controllerMoga.setListener(new MogaControllerListener(this), new Handler());

        // full screen & keep screen activated
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            hideSystemUI();
        }
        SuperGNES.loadDatabase(this);
        {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // resumeSlot -1 means no state is loaded. selectedRom is passed to rom.loadFromFile
            // and rom.getInputStream, and resID names a raw resource that holds the ROM.
            int resumeSlot = -1;
            int selectedRom = 0;
            int resID = -1;
            String scheme = intent.getScheme();
            if (scheme != null && scheme.equals("file")) {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                    if(ContextCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 200);
                SuperGNES.loadDatabase(this);
                String RomFile = URLDecoder.decode(intent.getDataString().substring(7));
                rom = GameProvider.fetchByFilePath(RomFile);
                if (rom == null) {
                    rom = new RomInfo();
                    rom.FilePath = RomFile;
                }
            } else if (extras != null && extras.size() > 0) {
                // Extras must name a RomId that GameProvider knows; a lookup that throws or finds
                // nothing ends the activity through showMessage.
                resumeSlot = extras.getInt("slot", -1);
                selectedRom = extras.getInt("index", 0);
                resID = extras.getInt("resID", -1);
                try {
                    rom = GameProvider.fetchById((String) extras.get("RomId"));
                } catch (Exception e) {
                    showMessage(this, getString(R.string.error), getString(R.string.could_not_load) + ". " + e.getMessage(), true);
                    return;
                }
                if (rom == null) {
                    showMessage(this, getString(R.string.error), getString(R.string.could_not_load), true);
                    return;
                }
            } else {
                showMessage(this, getString(R.string.error), getString(R.string.could_not_load), true);
                return;
            }

            // The native library must be loaded before any other NativeInterface call.
            try {
                NativeInterface.loadNativeInterface(); // load the library
            } catch (Exception e) {
                showMessage(this, getString(R.string.error), getString(R.string.could_not_load_shared_library) + ". " + e.getMessage(), true);
                return;
            }

            // len stays -1 when there is neither a resource nor a file path. in is then null, and
            // the check below stops before anything is read.
            int len = -1;
            try {
                InputStream in = null;
                if (intent.hasExtra("resID")) {
                    in = getResources().openRawResource(resID);
                    if (in == null) {
                        showMessage(this, getString(R.string.error), getString(R.string.could_not_load), true);
                        return;
                    }
                    // For a raw resource, available() is taken as the whole ROM length.
                    len = in.available();
                    rom.loadFromResourceInputStream(in, len, rom.FilePath);
                } else {
                    if (rom.FilePath != null) {
                        File file = new File(rom.FilePath);
                        rom.loadFromFile(this, file, selectedRom);
                        in = rom.getInputStream(this, file, selectedRom);
                        len = in.available();
                    }
                }


                /* hold rom */
                romBuffer = ByteBuffer.allocateDirect(len + 32768);
                romBuffer.rewind();
                byte[] buffer = new byte[1024];
                int count = 0;
                if (in == null) {
                    showMessage(this, getString(R.string.error), getString(R.string.could_not_load), true);
                    return;
                }
                // Reads 1 KB chunks until count reaches len.
                while (count < len) {
                    int readLen = in.read(buffer, 0, buffer.length);
                    romBuffer.put(buffer, 0, readLen);
                    count += readLen;
                }
                // Rewinds so Setup sees the data from position 0.
                romBuffer.rewind();
                in.close();
            } catch (ZipException e) {
                showMessage(this, "Zip Error", e.getMessage(), true);
                e.printStackTrace();
                return;
            } catch (FileNotFoundException e) {
                showMessage(this, getString(R.string.file_not_found), e.getMessage(), true);
                return;
            } catch (OutOfMemoryError e) {
                showMessage(this, getString(R.string.out_of_memory), e.getMessage(), true);
                return;
            } catch (Exception e) {
                showMessage(this, getString(R.string.error), e.getMessage(), true);
                e.printStackTrace();
                return;
            }

            // A ROM opened by path that is not in the database is registered here, so saves,
            // cheats and screenshots have an Id to refer to.
            if (rom != null && rom.Id == null) {
                GameProvider database = GameProvider.getInstance(this);
                rom.Id = Integer.toString(database.addRom(rom.FilePath, rom.Title, rom.RomName, rom.CheckSum, "", null));
                new File(rom.FilePath);
            } else if (rom == null) {
                showMessage(this, getString(R.string.error), getString(R.string.could_not_load), true);
                return;
            }
            // Saves sit next to the ROM unless its folder is not writable, in which case
            // Settings.getInternalSavePath gives the path. The native FilePath drops the
            // extension, e.g. "/roms/game.nes" gives "/roms/game"; a dot at position 0 keeps the
            // whole path.
            String path = rom.FilePath;
            if (GameProvider.isWriteable(path) == false)
                path = Settings.getInternalSavePath(path);
            savePath = path;
            int pos = path.lastIndexOf(".");
            if (pos > 0) {
                NativeInterface.Settings("FilePath", path.substring(0, pos));
            } else {
                NativeInterface.Settings("FilePath", path);
            }

            NativeInterface.Settings("spc", rom.newspc ? "true" : "false");

            defaultPref = getSharedPreferences("Main", MODE_PRIVATE);

            // A ROM with no profile of its own takes "defaultprofile" from the Main file, which
            // defaults to "Main".
            if (rom.profile == null) {
                sharedPref = getSharedPreferences("Main", MODE_PRIVATE);
                rom.profile = sharedPref.getString("defaultprofile", "Main");
            }

            sharedPref = getSharedPreferences(rom.profile, MODE_PRIVATE);

            /* setup ROM */
            try {
                // Setup receives len, not the buffer's capacity, so the spare bytes are not
                // counted. An IOException only warns: unless the ROM is marked to ignore its
                // checksum, a dialog lets the user set that flag, and loading continues. Any other
                // exception ends the activity.
                NativeInterface.Setup(getBaseContext(), romBuffer, len, true);
            } catch (IOException e) {
                if (!rom.ignoreCheckSum) {
                    TextView text = new TextView(this);
                    text.setText(R.string.ignore);
                    final CheckBox box = new CheckBox(this);
                    // Checking or unchecking the box writes the ignore flag to the database at
                    // once.
                    box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            SuperGNES.database.setCheckSumIgnore(rom.Id, isChecked);

                        }
                    });
                    LinearLayout l = new LinearLayout(this);
                    l.addView(box);
                    l.addView(text);

                    // dialog warns user rom could be corrupt
                    dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                            .setIcon(android.R.drawable.ic_menu_info_details)
                            .setTitle(getString(R.string.rom_error))
                            .setView(l)
                            .setPositiveButton(getString(R.string.ok), null)
                            .setMessage(e.getMessage())
                            .create();
                    dialog.show();
                }
            } catch (Exception e) {
                showMessage(this, getString(R.string.rom_error), e.getMessage(), true);
                e.printStackTrace();
                return;
            }
            // load previous state

            if (savedInstanceState != null && savedInstanceState.containsKey("restore"))
                resumeSlot = 0;
            // onSaveInstanceState stores "restore", so a recreated activity loads slot 0, the slot
            // onStop autosaves to, in place of any slot from the intent.
            if (resumeSlot != -1) {
                try {
                    NativeInterface.LoadState(resumeSlot);
                } catch (Exception e) {
                    showMessage(this, getString(R.string.load_state_error), e.getMessage(), true);
                    return;
                }
            }
            // Only set once Setup and any state load have succeeded; dispatchKeyEvent, pause and
            // onStop's autosave check it.
            initialized = true; // Emulation initialized
            /* load cheats */
            cheats = Cheat.getCachedCheats(rom.Id);
            ApplyCheats();
        }
        // Listener for the on-screen menu button: it vibrates like the others and opens the
        // context menu.
        buttonSelectMenu = new OnNewButtonPressedListener() {

            @Override
            public void newButtonPressed(Connector button) {
                if (vibrate != 0)
                    vibrator.vibrate(vibrate);
                if (button instanceof menu)
                    showContextMenu();

            }

        };
        // Root view. It places the game surface itself in onLayout, and while it has focus it
        // sends hardware keys straight to the activity's onKeyDown and onKeyUp.
        mainlayout = new AbsoluteLayout(this) {

            @SuppressLint("DrawAllocation")
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                int surfaceLeft;
                super.onLayout(changed, left, top, right, bottom);
                int Width = right - left;
                int Height = bottom - top;
                // The surface can be null when layout runs, so there is nothing to place until it exists.
                if (surface != null) {
                    surface.measure(Width, Height);
                    LayoutParams surfaceLayout;
                    // In portrait the surface is centred horizontally and its top comes
                    // from screenlayout.screenPosition.y.
                    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        surfaceLeft = (Width - surface.getMeasuredWidth()) / 2;
                        surfaceLayout = new LayoutParams(surface.getMeasuredWidth(), surface.getMeasuredHeight(), surfaceLeft, screenlayout.screenPosition.y);
                    } else {
                        // Landscape centres on both axes, e.g. width 1280 and a surface 960 wide gives
                        // left 160.
                        surfaceLeft = (Width - surface.getMeasuredWidth()) / 2;
                        surfaceLayout = new LayoutParams(surface.getMeasuredWidth(), surface.getMeasuredHeight(), surfaceLeft, (Height - surface.getMeasuredHeight()) / 2);
                    }
                    if (surface.getLeft() != surfaceLayout.x || surface.getTop() != surfaceLayout.y || surface.getWidth() != surfaceLayout.width || surface.getHeight() != surfaceLayout.height)
                        surface.setLayoutParams(surfaceLayout); // placing it again each pass would ask for layout without end
                }
            }

            @TargetApi(Build.VERSION_CODES.ECLAIR)
            public boolean dispatchKeyEvent(KeyEvent event) {
                // iCade may consume the event, in which case it returns null.
                if (icade_enabled) {
                    event = iCade.dispatchKeyEvent(event);
                    if (event == null)
                        return true;
                }

                int keyCode = event.getKeyCode();
                // Menu opens the context menu on release, not on press.
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
                    showContextMenu();
                    return true;
                }
                // Only the first down of a press reaches onKeyDown. Repeated volume downs return
                // false so they stay unhandled here; other repeats are consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getRepeatCount() == 0) {
                        PlayGame.this.onKeyDown(keyCode, event);
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        return false;
                    }

                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    PlayGame.this.onKeyUp(keyCode, event);

                } else {
                    // Any other action, such as ACTION_MULTIPLE, gets the default handling.
                    return super.dispatchKeyEvent(event);
                }
                return true;

            }

        };

        // When isCasting is already true, castDevice is read again from the selected route;
        // otherwise it comes from the CASTD_DEVICE extra, which may be absent.
        if (Settings.isChromecastEnabled(this)) {
            mediaRouter = MediaRouter.getInstance(getApplicationContext());

            // Create a MediaRouteSelector for the type of routes your app supports
            mediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(
                            CastMediaControlIntent.categoryForCast(getString(R.string.app_cast_id)))
                    .build();
            if (isCasting())
                castDevice = CastDevice.getFromBundle(mediaRouter.getSelectedRoute().getExtras());
            else {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    castDevice = extras.getParcelable(CASTD_DEVICE);
                }
            }
        }

        // setupSettings must run before loadLayout, because it sets onScreenControls and
        // forceOrientation and creates the surface that loadScreen sizes. The final
        // pause_network(false) clears pause and turns sound on, so frames only run once setup is
        // done.
        setupSettings();
        loadLayout(sharedPref.getString("ControllerName", "Default"));
        setContentView(mainlayout);
        setupGoogleGames(defaultPref.getBoolean("ggs_connect", false));
        pause_network(false); // resume multiplayer

    }

    /**
     * Builds the menu into a MenuBuilder and shows it as an AlertDialog list, so Back, Menu, the
     * on-screen menu button and the menu action key all share one path. It does nothing while
     * this.dialog is showing or the activity is finishing. Pausing first keeps both sides stopped
     * until an item runs or the list is cancelled.
     */
    protected void showContextMenu() {
        if (dialog == null || !dialog.isShowing()) {
            if (isFinishing() == false && !isDestroyed()) {
                pause_network(true);
                MenuBuilder menu = new MenuBuilder(this);
                populateMenu(menu);
                // onPrepareOptionsMenu hides the items that do not apply to the current network
                // state before the adapter reads the menu.
                onPrepareOptionsMenu(menu);
                final IconContextMenuAdapter adapter = new IconContextMenuAdapter(this, menu);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    // The list is dismissed before the item runs, and items that need the game
                    // resumed do so themselves. Only a cancel resumes here.
                    public void onClick(DialogInterface d, int item) {
                        MenuItem menuItem = (MenuItem) adapter.getItem(item);
                        d.dismiss();
                        onOptionsItemSelected(menuItem);
                    }
                };
                dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                        .setAdapter(adapter, onClickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                pause_network(false);
                            }
                        }
                        ).setInverseBackgroundForced(true).create();
                dialog.show();
            }
        }
    }

    /**
     * Picks the layout package named controlsetting, else "Default", else a new empty package
     * stored under controlsetting; setOrientation then builds the screen. Bad JSON gives an empty
     * map, so the next save in setOrientation writes only the newly made layouts.
     */
    private void loadLayout(String controlsetting) {
        if (defaultPref == null)
            return;
        String layout = defaultPref.getString("Controls", "{}"); // none saved yet: the defaults are made and saved
        if (layout != null) {

            try {
                controllerLayouts = new Gson().fromJson(layout, new TypeToken<HashMap<String, ScreenLayoutPackage>>() {
                }.getType());
            } catch (Exception e) {
                controllerLayouts = new HashMap<String, ScreenLayoutPackage>();
            }
            screenLayoutPackage = controllerLayouts.get(controlsetting);
            if (screenLayoutPackage == null)
                screenLayoutPackage = controllerLayouts.get("Default");
            if (screenLayoutPackage == null) {
                screenLayoutPackage = new ScreenLayoutPackage();
                controllerLayouts.put(controlsetting, screenLayoutPackage);
            }
            // setOrientation reads the orientation from the configuration itself.
            setOrientation(getResources().getConfiguration().orientation);
        }
    }

    @SuppressLint("NewApi")
    private void setOrientation(int Orientation) {

        if (forceOrientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            int requested = forceOrientation;
            // 1 and 2 become portrait and landscape. Other values, such as the reverse landscape
            // set by setupSettings for preference 5, are requested as they are.
            if (requested == 1)
                requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else if (requested == 2)
                requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            setRequestedOrientation(requested);
        }

        if (screenLayoutPackage != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenlayout = screenLayoutPackage.landscapeLayout;

            } else {
                screenlayout = screenLayoutPackage.portraitLayout;
            }
        }
        // No layout yet for this orientation: one is generated at the size of the visible window
        // frame (DefaultLayoutCreator in portrait, TransparentLayoutCreator in landscape), stored
        // in the package, and every layout is saved back to "Controls".
        if (screenlayout == null) {
            int Width;
            int Height;
            Rect r = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            Width = r.width();
            Height = r.height();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenlayout = new DefaultLayoutCreator(this, Width, Height).create();
                screenLayoutPackage.portraitLayout = screenlayout;
            } else {

                screenlayout = new TransparentLayoutCreator(this, Width, Height).create();
                screenLayoutPackage.landscapeLayout = screenlayout;
            }
            if (defaultPref != null) {
                SharedPreferences.Editor editor = defaultPref.edit();
                editor.putString("Controls", new Gson().toJson(controllerLayouts));
                editor.commit();
            }
        }

        // Removes every child except one whose id is 1, so the old controls are gone before
        // loadScreen adds the new ones.
        if (mainlayout != null) {
            for (int i = mainlayout.getChildCount() - 1; i >= 0; --i) {
                View theView = mainlayout.getChildAt(i);
                if (theView != null && theView.getId() != 1)
                    mainlayout.removeView(theView);
            }
        }
        // A failing loadScreen is only logged, so any controls it had added by then stay.
        try {
            loadScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Captured for onSensorChanged; before Honeycomb the rotation is taken as 0.
        accelerometerRotation = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0 : getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Cuts each layout item's image out of the controller PNG, wraps it in the Connector that
     * ControlConnector gives for its type, and places it at the item's bounds. It returns without
     * changes if the PNG cannot be built. When onScreenControls is false it still applies the
     * screen size, then paints black and adds no controls.
     */
    public void loadScreen() throws IOException {
        ControllerGraphic controllerGraphic = ControllerGraphic.buildFromPng(this, Uri.parse(screenlayout.controllerUri));
        if (controllerGraphic == null) {
            return;
        }

        if (surface != null)
            surface.setScreenSize(screenlayout.screenSizeType);

        if (onScreenControls == false) {
            mainlayout.setBackgroundColor(Color.BLACK);
            return;
        }

        mainlayout.setBackgroundColor(Color.parseColor(controllerGraphic.backgroundColor));

        // Allocated fresh for each load, one slot per layout item, so slot i always matches
        // layoutItems.get(i).
        virtualInputs = new Connector[screenlayout.layoutItems.size()];
        for (int i = 0; i < screenlayout.layoutItems.size(); ++i) {
            ScreenLayoutItem layoutItem = screenlayout.layoutItems.get(i);
            ControllerGraphicElement controllerGraphicElement = controllerGraphic.getItemById(layoutItem.controllerGraphicElementId);
            if (controllerGraphicElement == null) {
                continue;

            }

            // staticBounds is the element's rectangle inside controllerImage, e.g. (10,20)-(74,84)
            // cuts a 64x64 bitmap.
            Rect sres = controllerGraphicElement.staticBounds;
            Bitmap sbitmap = Bitmap.createBitmap(controllerGraphic.controllerImage, sres.left, sres.top, sres.width(), sres.height());

            Connector connector;
            try {
                if (ControlConnector.hasConnector(controllerGraphicElement.type)) {
                    connector = ControlConnector.getConnector(this, controllerGraphicElement.type);
                    connector.setId(layoutItem.hashCode());
                    connector.setImageBitmap(sbitmap);
                    connector.setMinimumHeight(layoutItem.bounds.height());
                    connector.setMinimumWidth(layoutItem.bounds.width());
                    // Alpha is set only when the layout asks for some transparency.
                    if (screenlayout.transparency < 255)
                        connector.setAlpha(screenlayout.transparency);
                    // The menu element gets buttonSelectMenu; on Honeycomb and later it is also
                    // registered for the context menu.
                    if (controllerGraphicElement.type != null && controllerGraphicElement.type.equals("menu")) {
                        connector.setOnNewButtonPressed(buttonSelectMenu);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            contextMenuImage = connector;
                            registerForContextMenu(connector);
                        }
                    } else connector.setOnNewButtonPressed(buttonPressVibrate);

                    virtualInputs[i] = connector; // add button to local cache
                    AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(
                            layoutItem.bounds.width(),
                            layoutItem.bounds.height(),
                            layoutItem.bounds.left, layoutItem.bounds.top);
                    mainlayout.addView(connector, param);
            } else
                    virtualInputs[i] = new SimpleButtonConnector(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // While casting, a route button 150 px square is centred on the layout bounds, e.g.
        // 1280x720 puts it at (565, 285).
        if (isCasting()) {
            int buttonSize = 150;
            MediaRouteButton mediaRouteButton = new MediaRouteButton(this);
            mediaRouteButton.setRouteSelector(mediaRouteSelector);
            mediaRouteButton.setVisibility(View.VISIBLE);
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                    buttonSize, buttonSize, (screenlayout.bounds.width() - buttonSize) / 2, (screenlayout.bounds.height() - buttonSize) / 2);
            mainlayout.addView(mediaRouteButton, params);
        }
    }

    @SuppressLint("NewApi")
    private void setWindowMode() {
        Window window = getWindow();
        // Any other screenMode leaves the window flags as they are.
        switch (screenMode) {
            case 0:
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case 1:
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                break;
            case 2:
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;

        }
    }

    /**
     * The field is set directly rather than through pause(), so sound and the accelerometer
     * listener stay as they are during the relayout. It is restored only if the game was running
     * before.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean changeconfig = pause;
        if (changeconfig == false)
            pause = true;
        super.onConfigurationChanged(newConfig);
        setOrientation(newConfig.orientation);
        if (changeconfig == false)
            pause = false;

    }

    /**
     * Stores a thumbnail for slot. The native screen buffer is copied into a 256x224 ARGB bitmap,
     * so it must hold at least 256*224*4 = 229,376 bytes; the record is looked up by slot before
     * its fields are set and it is saved. The state itself is written separately, by SaveState.
     */
    final void saveStateToDatabase(int slot) {
        Bitmap image = Bitmap.createBitmap(256, 224, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = NativeInterface.GetScreenBuffer();
        image.copyPixelsFromBuffer(buffer);
        SavedStateInfo data = new SavedStateInfo();
        data.fetchBySlot(rom.Id, slot);
        data.romId = rom.Id;
        data.slot = slot;
        data.image = image;
        data.save(this);
    }

    /**
     * Shows the menu as a PopupMenu anchored on a connector. Reflection reads the popup's private
     * mPopup field and calls setForceShowIcon(true) on it; if that fails, the popup shows without
     * icons.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void openPopMenu(Connector c) {
        PopupMenu popup = new PopupMenu(this, c);
        try {
            // force the popup to show icons
            Object menuPopupHelper = Class.forName(popup.getClass().getName()).getDeclaredField("mPopup").get(popup);
            Class.forName(menuPopupHelper.getClass().getName()).getMethod("setForceShowIcon", boolean.class).invoke(menuPopupHelper, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Menu menu = popup.getMenu();
        populateMenu(menu);
        onPrepareOptionsMenu(menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // Sends the dismissal to onOptionsMenuClosed, which resumes unless an item was picked.
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {

                // Forwards popup dismissal to onOptionsMenuClosed, so both menu kinds clean up alike.
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    onOptionsMenuClosed(popupMenu.getMenu());
                }
            });
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            // Popup items go through the same handler as the options menu.
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        popup.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retval = super.onCreateOptionsMenu(menu);
        populateMenu(menu);
        return retval;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        KeepMenuPaused = true;
        MenuItemSelected = false;
        boolean menuEnabled = !(network != null && network.running);
        menu.findItem(MENU_ITEM_SYNC).setVisible(!menuEnabled);
        menu.findItem(MENU_ITEM_DISCONNECT).setVisible(!menuEnabled);
        menu.findItem(MENU_ITEM_CHEATS).setVisible(menuEnabled);
        menu.findItem(MENU_ITEM_TURBO).setVisible(menuEnabled);
        menu.findItem(MENU_ITEM_MULTIPLAYER).setVisible(menuEnabled);

        return true;
    }

    private void populateMenu(Menu menu) {

        // Framework icons are looked up by name at run time; getIdentifier returns 0 when a name
        // is missing, and a public android.R drawable is used instead.
        int ilCc = getResources().getIdentifier("android:drawable/ic_menu_cc", null, null);
        if (ilCc == 0)
            ilCc = android.R.drawable.ic_menu_share;

        int ilBack = getResources().getIdentifier("android:drawable/ic_menu_back", null, null);
        if (ilBack == 0)
            ilBack = android.R.drawable.ic_menu_revert;
        int ilSync = getResources().getIdentifier("android:drawable/ic_menu_refresh", null, null);
        if (ilSync == 0)
            ilSync = android.R.drawable.ic_menu_rotate;
        int ilExit = getResources().getIdentifier("android:drawable/ic_menu_close_clear_cancel", null, null);
        if (ilExit == 0)
            ilExit = android.R.drawable.ic_menu_revert;

        menu.add(0, MENU_ITEM_SYNC, 0, getString(R.string.multiplayer_sync)).setEnabled(true).setIcon(ilSync);
        menu.add(0, MENU_ITEM_DISCONNECT, 0, getString(R.string.multiplayer_disconnect)).setEnabled(true).setIcon(ilExit);
        menu.add(0, MENU_ITEM_SAVE_STATE, 0, getString(R.string.save_state)).setEnabled(true).setIcon(android.R.drawable.ic_menu_save);
        menu.add(0, MENU_ITEM_LOAD_STATE, 0, getString(R.string.load_state)).setEnabled(true).setIcon(android.R.drawable.ic_menu_set_as);
        menu.add(0, MENU_ITEM_SETTINGS, 0, getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);

        menu.add(0, MENU_ITEM_BACK, 0, getString(R.string.close)).setIcon(ilBack).setEnabled(true);

        // The turbo item is labelled with the mode it switches to.
        if (turboMode)
            menu.add(0, MENU_ITEM_TURBO, 0, getString(R.string.normal_speed)).setEnabled(true).setIcon(android.R.drawable.ic_media_play);
        else
            menu.add(0, MENU_ITEM_TURBO, 0, getString(R.string.turbo)).setEnabled(true).setIcon(android.R.drawable.ic_media_ff);
        menu.add(0, MENU_ITEM_MULTIPLAYER, 0, getString(R.string.multiplayer)).setEnabled(true).setIcon(ilCc);
        menu.add(0, MENU_ITEM_CHEATS, 0, getString(R.string.cheats)).setEnabled(true).setIcon(android.R.drawable.ic_menu_manage);

        // The GameFAQs item is left out on Android TV.
        if (Settings.isAndroidTV(this) == false)
            menu.add(0, MENU_ITEM_GAMEFAQS, 0, getString(R.string.gamefaqs)).setIcon(android.R.drawable.ic_menu_help).setEnabled(true);
        menu.add(0, MENU_ITEM_SCREENSHOT, 0, getString(R.string.screen_shot)).setIcon(android.R.drawable.ic_menu_camera).setEnabled(true);
        menu.add(0, MENU_ITEM_RESET, 0, getString(R.string.reset)).setIcon(android.R.drawable.ic_menu_revert).setEnabled(true);

    }

    /**
     * Static so it can run before the activity is set up. With exit true, OK finishes the
     * activity; onCreate passes true for every load failure.
     */
    public static void showMessage(final Context context, String title, String msg, final boolean exit) {
        Dialog dialog = new AlertDialog.Builder(context, R.style.Theme_Retro8_Dialog)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setTitle(title)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Only an Activity context can be finished; for any other context OK just
                        // closes the dialog.
                        if (exit && context instanceof Activity)
                            ((Activity) context).finish();
                    }
                })
                .setMessage(msg)
                .create();
        dialog.show();

    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);

        // A picked item is responsible for resuming, unless KeepMenuPaused was cleared.
        if (!MenuItemSelected || !KeepMenuPaused) {
            pause_network(false);

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,

                                    View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Pauses both sides as the context menu opens; onContextMenuClosed resumes them.
        pause_network(true);
        populateMenu(menu);
        onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Items the base class does not handle go to the shared handler.
        return super.onContextItemSelected(item) ? true : onOptionsItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // After a pick, onOptionsMenuClosed's rule decides; with no pick the game resumes at once.
        if (MenuItemSelected)
            onOptionsMenuClosed(null);
        else {
            pause_network(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again whenever the window regains focus.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @SuppressLint("NewApi")
    private void hideSystemUI() {
        // Only screenMode 0 uses immersive mode; modes 1 and 2 keep what setWindowMode set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && screenMode == 0) {
            // Set the IMMERSIVE flag.
            // Set the content to appear under the system bars so that
            // the content doesn't resize when the system bars hide and show.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav
                            | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuItemSelected = true;
        switch (item.getItemId()) {
            case MENU_ITEM_SYNC:
                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("Sync")
                        .setLabel("Multiplayer")
                        .build());
                // Sends the peer the current state again, then resumes both sides.
                sendSaveState();
                pause_network(false);
                break;

            case MENU_ITEM_DISCONNECT:
                // The item is only visible while a link is running. Connecting cleared all cheats
                // with Cheat(null, 0), so they are applied again after leaving.
                network.shutdown();
                ApplyCheats();
                pause(false);
                break;

            case MENU_ITEM_SAVE_STATE:
                // With no states, or one state in slot 0, the game saves straight to slot 1
                // without a picker.
                SavedStateInfo[] states = SavedStateInfo.fetchSavedStatesNoAuto(rom.Id);
                if (states.length == 0 || (states.length == 1 && states[0].slot == 0)) {
                    int slot = 1;
                    try {
                        SaveState(slot);
                    } catch (Exception e) {
                        dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                                .setIcon(android.R.drawable.ic_menu_info_details)
                                .setTitle(getString(R.string.save_state))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        pause_network(false);
                                    }
                                })
                                .setMessage(e.getMessage())
                                .create();
                        dialog.show();
                        break;

                    }
                    saveStateToDatabase(slot);
                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.saved_state_to_slot_), slot), Toast.LENGTH_SHORT).show();
                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction("Save")
                            .setLabel("State")
                            .build());
                    pause_network(false);

                    break;
                }

                // Otherwise a picker is built with slots 1 to maxSlot+1: each state fills its
                // slot, each gap gets an "empty" entry with a null id, and one free slot is left
                // at the end. States in slots 1 and 3 give [1, empty 2, 3, empty 4]. This relies
                // on states being sorted by ascending slot.
                int maxSlot = states[states.length - 1].slot;
                SavedStateInfo[] results = new SavedStateInfo[maxSlot + 1];

                int j = 0;
                for (int i = 0; i < results.length; ++i) {
                    if (j < states.length && i + 1 == states[j].slot) {
                        results[i] = states[j];
                        ++j;
                    } else {
                        SavedStateInfo nullstate = new SavedStateInfo();
                        nullstate.id = null;
                        nullstate.slot = i + 1;
                        nullstate.image = BitmapFactory.decodeResource(getResources(), R.drawable.nocover);
                        nullstate.stateName = getString(R.string.slot_number) + Integer.toString(nullstate.slot) + "\n" + getString(R.string.empty);
                        results[i] = nullstate;
                    }
                }
                // Picking a slot saves on the UI thread and records its thumbnail; dismissing the
                // dialog resumes through the listener below.
                StatesView view = new StatesView(this, false) {

                    @Override
                    void onSlotSelected(SavedStateInfo state) {
                        int slot = state.slot;
                        SaveState(slot);
                        saveStateToDatabase(slot);
                        Toast.makeText(getApplicationContext(), String.format(getString(R.string.saved_state_to_slot_), slot), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }

                };

                view.setSavedStates(results);
                dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                        .setIcon(android.R.drawable.ic_menu_agenda)
                        .setTitle(getString(R.string.save_state))
                        .setView(view)
                        .create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface d) {
                        pause_network(false);
                    }
                });
                dialog.show();
                break;
            case MENU_ITEM_LOAD_STATE:
                loadSaveStateMenu();
                break;

            case MENU_ITEM_CHEATS:
                showCheatsDialog();
                break;

            case MENU_ITEM_SETTINGS:
                // start configuration settings
                Intent intent = new Intent(this, SettingsActivity.class);

                intent.putExtra("InGame", true);
                intent.putExtra("RomId", rom.Id);
                intent.putExtra("Profile", rom.profile);
                // Request code 1: onActivityResult finishes when SettingsActivity returns
                // ACTIVITY_RESTART_RESULT, and otherwise reloads the settings.
                startActivityForResult(intent, 1);
                break;
            case MENU_ITEM_TURBO:
                // Toggles turbo and resumes both sides.
                switchMode(!turboMode);
                pause_network(false);
                break;
            case MENU_ITEM_BACK:
                // Pauses the peer too before the activity closes.
                pause_network(true);
                finish();
                break;
            case MENU_ITEM_MULTIPLAYER:
                // While connected, the item acts as a disconnect.
                if (network != null && network.connected) {
                    network.shutdown();
                    break;
                }
                // Wi-Fi is always listed, the two Bluetooth entries only when the device has an
                // adapter, and Cancel comes last.
                List<String> multiplayers = new ArrayList<String>();
                multiplayers.add("Wi-Fi");
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    multiplayers.add(getString(R.string.bluetooth_server));
                    multiplayers.add(getString(R.string.bluetooth_client));
                }
                multiplayers.add(getString(R.string.cancel));
                String items[] = multiplayers.toArray(new String[multiplayers.size()]);
                dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.multiplayer))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                pause(false);
                            }
                        })
                        .setItems(items, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface d, int item) {
                                d.dismiss();
                                pause(false);
                                if (item == 0) {
                                    discoverWiFi();
                                } else if (item == 1) {
                                    startBluetoothServer();
                                } else if (item == 2) {
                                    startBluetoothClient();
                                }
                            }
                        }
                ).create();
                dialog.show();
                // pause, not pause_network, so the peer is not told while the choice is open.
                pause(true);
                break;
            case MENU_ITEM_RESET:
                // Reset applies the cheats again before the native reset and asks a connected peer
                // to reset too; Cancel only resumes. setCancelable(false) means one of the two
                // buttons must close it.
                dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.confirm))
                        .setMessage(getString(R.string.reset_game))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface d, int id) {
                                ApplyCheats();
                                NativeInterface.Settings("reset", "");
                                if (network != null && network.connected)
                                    network.sendReset(); // the peer resets too
                                pause(false);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                pause(false);
                            }
                        })
                        .create();
                dialog.show();
                pause(true);
                break;
            case MENU_ITEM_GAMEFAQS:
                // Pauses both sides; the dialogs of GameFAQTask resume when they are closed.
                pause_network(true);
                doGameFAQs();
                break;
            case MENU_ITEM_SCREENSHOT:
                doScreenShot();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * With no states: a toast, then resume. Otherwise the picker appears when SuperGNES.Purchased
     * is set or NativeInterface.getCount() is from 1 to 5 (5 shows it, 0 or 6 do not); else a
     * PurchaseSaveStateDialog is shown with that count. Every path resumes, either directly or
     * through a dismiss listener.
     */
    void loadSaveStateMenu() {
        SavedStateInfo[] states = SavedStateInfo.fetchSavedStates(rom.Id);
        if (states.length == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_states_available), Toast.LENGTH_SHORT).show();
            pause_network(false);
            return;
        }
        int count = NativeInterface.getCount();
        if (SuperGNES.Purchased || (count > 0 && count <= 5)) {
            StatesView view = new StatesView(PlayGame.this, true, false) {

                @Override
                void onSlotSelected(SavedStateInfo state) {
                    int slot = state.slot;
                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction("Load")
                            .setLabel("State")
                            .build());
                    // loadState runs here on the UI thread and, while connected, also sends the
                    // new state to the peer.
                    PlayGame.this.loadState(slot);
                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.loaded_state_), slot), Toast.LENGTH_SHORT).show();
                    ApplyCheats();
                    dialog.dismiss();
                }
            };

            view.setSavedStates(states);
            dialog = new AlertDialog.Builder(PlayGame.this, R.style.Theme_Retro8_Dialog)
                    .setIcon(android.R.drawable.ic_menu_set_as)
                    .setTitle(getString(R.string.load_state))
                    .setView(view)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface d) {
                    pause_network(false);
                }
            });
            dialog.show();
            return;
        }
        dialog = new PurchaseSaveStateDialog(this, count);
        ((PurchaseSaveStateDialog) dialog).setOnClick(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface d) {
                pause_network(false);
            }
        });
        dialog.show();

    }

    /**
     * The cache is used when it has been filled before and holds entries. Otherwise a worker
     * thread queries by checksum and ROM name, stores the result and the time, and posts CHEATS_OK
     * or CHEATS_ERROR. The progress dialog is kept in this.dialog so the handler can close it.
     */
    void showCheatsDialog() {
        cheats = Cheat.getCachedCheats(rom.Id);
        if (rom.cheatsLastCached != 0 && cheats.length != 0) {
            showCheatsList();
            return;
        }
        dialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.retrieving_data), true);
        dialog.show();
        // Network and database work stays off the UI thread; the list is read back from the cache
        // so it matches the stored rows.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try { // fetch the game's cheats from the cheat server into the cache
                    SuperGNES.database.insertCheats(rom.Id, Cheat.query(rom.CheckSum, rom.RomName));
                    rom.cheatsLastCached = System.currentTimeMillis();
                    SuperGNES.database.updateCheatsLastCached(rom.Id, rom.cheatsLastCached);
                } catch (Exception e) {
                    handler.sendEmptyMessage(CHEATS_ERROR);
                    return;
                }
                Cheat[] result = Cheat.getCachedCheats(rom.Id);
                handler.sendMessage(handler.obtainMessage(CHEATS_OK, result));
            }
        });
        t.start();
    }

    /**
     * Shows webdialog again when one is still set. Otherwise GameFAQTask fetches the page, and a
     * Play Games achievement is unlocked when the user is signed in.
     */
    private void doGameFAQs() {
        if (webdialog != null)
            webdialog.show();
        else {
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UI")
                    .setAction("GameFAQ")
                    .setLabel(rom.RomName)
                    .build());
            gameFAQTask = new GameFAQTask();
            gameFAQTask.execute();
            if (getGoogleApiHelper().isSignedIn())
                Games.Achievements.unlock(getGoogleApiHelper().getApiClient(), "YOUR_GAMEFAQS_ACHIEVEMENT_ID");
        }
    }

    // Wi-Fi Stuff.
    protected void discoverWiFi() {
        // Without the multicast permission on Android 6 and later, the method only requests it and
        // returns without searching.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && ContextCompat.checkSelfPermission(this, "android.permission.CHANGE_WIFI_MULTICAST_STATE") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.CHANGE_WIFI_MULTICAST_STATE"}, 200);
            return;
        }
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("WiFi")
                .setLabel("Multiplayer")
                .build());
        // Any connected link is dropped before a new search starts.
        if (network != null && network.connected)
            network.shutdown();
        ProgressDialog pdialog = new ProgressDialog(PlayGame.this, R.style.Theme_Retro8_Dialog);
        dialog = pdialog;
        pdialog.setTitle("WiFi");
        pdialog.setMessage(getString(R.string.multiplayer_wifi_searching));

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        // The ROM checksum's hash is handed to the discoverer, as it is to the TCP endpoints
        // later; the result arrives on connectionHandler.
        final WiFiDiscoverer wiFiDiscoverer = new WiFiDiscoverer(wifi, connectionHandler, rom.CheckSum.hashCode());
        pdialog.setCancelable(true);
        // Back only stops the search. The Cancel button also clears this.dialog and resumes.
        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface d) {
                wiFiDiscoverer.running = false;
            }
        });
        pdialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface d, int which) {
                wiFiDiscoverer.running = false;
                d.dismiss();
                PlayGame.this.dialog = null;
                pause(false);
            }
        });
        pdialog.show();
        wiFiDiscoverer.start();
    }


    final void startWiFiServer(int address) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("WiFiServer")
                .setLabel("Multiplayer")
                .build());

        InetAddress ip4Address;
        // address is unpacked low byte first, e.g. 0x0101A8C0 gives 192.168.1.1.
        byte[] array = new byte[]{(byte) address, (byte) (address >>> 8), (byte) (address >>> 16), (byte) (address >>> 24)};

        try {
            ip4Address = InetAddress.getByAddress(array);
        } catch (UnknownHostException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // A server that fails to start is shut down and the error is shown as a toast.
            network = new TCPServer(handler, rom.CheckSum.hashCode(), ip4Address);
            network.start();
        } catch (Exception e) {
            if (network != null)
                network.shutdown();
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    final void startWiFiClient(int address) {

        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("WiFiClient")
                .setLabel("Multiplayer")
                .build());

        InetAddress add;
        try {
            // Same byte order as in startWiFiServer; the method then waits 200 ms on the UI thread
            // before connecting.
            add = InetAddress.getByAddress(new byte[]{(byte) address, (byte) (address >>> 8), (byte) (address >>> 16), (byte) (address >>> 24)});
        } catch (UnknownHostException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
        }
        try {
            network = new TCPClient(handler, rom.CheckSum.hashCode(), add);
            network.start();
        } catch (Exception e) {
            if (network != null)
                network.shutdown();
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drops any running link first. With no adapter it only resumes. With Bluetooth off it asks
     * the user to turn it on (request 2) and keeps the game paused across the onResume that
     * follows; onActivityResult calls this again on RESULT_OK.
     */
    final void startBluetoothServer() {

        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("BluetoothServer")
                .setLabel("Multiplayer")
                .build());

        if (network != null && network.running)
            network.shutdown();

        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();

        if (ba == null) {
            pause(false);
            return;
        }
        if (!ba.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2);
            forceStayPaused = true;
            return;
        }
        try {
            // Starts listening before the dialog is shown; if that fails, a toast is shown and the
            // game resumes.
            network = new BluetoothServer(handler, rom.CheckSum.hashCode());
            network.start();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            pause(false);
            return;
        }

        ProgressDialog pdialog = new ProgressDialog(PlayGame.this, R.style.Theme_Retro8_Dialog);
        dialog = pdialog;
        pdialog.setIcon(android.R.drawable.ic_menu_agenda);
        pdialog.setTitle(getString(R.string.bluetooth_server));
        pdialog.setMessage(getString(R.string.accepting_client_connections));
        pdialog.setCancelable(true); // multiplayer may never quit if cancel or discover buttons not available
        pdialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        pdialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.make_discoverable), new DialogInterface.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onClick(DialogInterface d, int which) {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                // Asks to make the device discoverable for 300 seconds.
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                startActivity(discoverableIntent);
            }
        });
        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                d.dismiss();
            }
        });
        // Closing the dialog before a peer has connected shuts the server down; the handler closes
        // it on MESSAGE_CONNECTED.
        pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!network.connected)
                    network.shutdown();
            }
        });
        pdialog.show();
        // getButton returns null until the dialog has been shown, which is why this comes after
        // pdialog.show().
        final Button button = pdialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(button != null){
            // keep the dialog open while making the device discoverable
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                    startActivity(discoverableIntent);
                }
            });
        }
    }

    /**
     * Drops any running link, resumes when there is no adapter, and otherwise lists devices. If
     * Bluetooth is off it asks to turn it on with request code 3 and clears forceStayPaused.
     */
    final void startBluetoothClient() {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("BluetoothClient")
                .setLabel("Multiplayer")
                .build());

        if (network != null && network.running)
            network.shutdown();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            pause(false);
            return;
        }

        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 3);
            forceStayPaused = false;
            return;
        }

        // Picking a device starts a BluetoothClient; the handler dismisses this list on
        // MESSAGE_CONNECTED.
        final BluetoothDevicesView devices = new BluetoothDevicesView(this) {
            @Override
            void onDeviceSelected(BluetoothDevice device) {
                // the list closes once the peer is connected (or the connection failed)
                try {
                    network = new BluetoothClient(handler, rom.CheckSum.hashCode(), device.getAddress());
                    network.start();
                } catch (Exception e) {
                    Toast.makeText(PlayGame.this, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };
        dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                .setIcon(android.R.drawable.ic_menu_agenda)
                .setTitle(getString(R.string.bluetooth_devices))
                .setCancelable(true)
                .setView(devices)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        d.dismiss();
                        pause(false);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        pause(false);
                    }
                })
                .setPositiveButton(R.string.rescan, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        devices.Rescan();
                    }
                })
                .create();

        // However the list closes, a link that never connected is shut down, the device view is
        // finished, and the game resumes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (network != null && !network.connected)
                    network.shutdown();
                devices.Finish(); // Must call
                pause(false);

            }
        });
        dialog.show();

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                devices.Rescan();
            }
        });
    }

    /**
     * Builds a new CheatsView and dialog from the cheats field each time. Closing the list in any
     * way rereads the cache, applies the active cheats and resumes. A Play Games achievement is
     * unlocked when signed in.
     */
    public void showCheatsList() {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Show")
                .setLabel("Cheats")
                .build());

        if (getGoogleApiHelper().isSignedIn())
            Games.Achievements.unlock(getGoogleApiHelper().getApiClient(), "YOUR_CHEATS_ACHIEVEMENT_ID");

        // Adding hides the list rather than dismissing it, so its dismiss listener does not run
        // and the game stays paused.
        cheatsView = new CheatsView(this) {

            @Override
            void OnAddButtonClicked() {
                cheatsDialog.hide(); // the add dialog rebuilds the list when it closes
                showAddCheat();
            }
        };


        cheatsDialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                .setIcon(android.R.drawable.ic_menu_agenda)
                .setTitle(getString(R.string.cheats))
                .setView(cheatsView)
                .setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // cancel also dismisses, so the dismiss listener applies the cheats.
                        d.cancel();

                    }
                })
                .create();

        cheatsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface d) {
                cheats = Cheat.getCachedCheats(rom.Id); // drops the cheats deleted in the list
                ApplyCheats();
                pause_network(false);
            }
        });

        cheatsView.setCheats(cheats);
        cheatsView.create();
        cheatsDialog.show();

    }

    /**
     * Dialog for typing a new cheat. Input in the code box is limited to the 16 letters in
     * allowedChars plus the space. A valid code with a description is stored under rom.Id with 0
     * as the last argument, and the list is rebuilt from the cache. The hidden list is replaced by
     * a new one rather than shown again.
     */
    public void showAddCheat() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.addcheat, findViewById(R.id.layout_root));

        dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                .setIcon(android.R.drawable.ic_menu_agenda)
                .setTitle(getString(R.string.add_cheat_code))
                .setView(layout)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancel reloads the cached cheats for this rom and reopens the list.
                    public void onCancel(DialogInterface d) {
                        cheats = Cheat.getCachedCheats(rom.Id);
                        showCheatsList();
                    }
                }).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            // Clears the reference so later code sees no open dialog.
            public void onDismiss(DialogInterface d) {
                dialog = null;
            }
        });


        /* Code validation filter: keeps only the letters in allowedChars and the space, ignoring case. */
        InputFilter[] filters = {new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.length() > 0) {
                    String allowedChars = "APZLGITYEOXUKSVN ";
                    int i;
                    char c;
                    int index;
                    // A SpannableStringBuilder source is edited in place, so kept characters keep their
                    // original case here.
                    if (source instanceof SpannableStringBuilder) {
                        SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                        i = end;
                        // Walks backwards so deleting at i does not shift indices still to be checked.
                        while (true) {
                            i--;
                            if (i < start) {
                                break;
                            }
                            c = Character.toUpperCase(source.charAt(i));
                            if (allowedChars.indexOf(c) == -1) {
                                sourceAsSpannableBuilder.delete(i, i + 1);
                            }
                        }
                        if (sourceAsSpannableBuilder.length() == 0) {
                            return "";
                        }
                        return source;
                    }
                    // Other sources are copied out uppercased, e.g. "ab1" gives "A".
                    StringBuffer filteredStringBuffer = new StringBuffer();
                    for (index = start; index < end; index++) {
                        c = Character.toUpperCase(source.charAt(index));
                        if (allowedChars.indexOf(c) != -1) {
                            filteredStringBuffer.append(c);
                        }
                    }
                    if (filteredStringBuffer.length() == 0) {
                        return "";
                    }
                    return filteredStringBuffer.toString();
                }
                // Null tells the framework to accept the change as is, e.g. a deletion.
                return null;
            }
        }};
        // Binding Button
        final Button addbtn = layout.findViewById(R.id.addBttn);
        final EditText edittext = layout.findViewById(R.id.editCode);
        edittext.setFilters(filters);

        final EditText editname = layout.findViewById(R.id.editDesc);
        editname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            /**
             * Set on the first Done and never reset, so the add button is clicked at most once.
             */
            boolean pressed = false;

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers the add button; every other action is passed on.
                if (actionId != EditorInfo.IME_ACTION_DONE || this.pressed) {
                    return false;
                }
                this.pressed = true;
                addbtn.performClick();
                return true;
            }

        });
        addbtn.setOnClickListener(new View.OnClickListener() {

            /**
             * Needs a code made of one or more groups of 6 to 8 allowed letters, separated by single
             * spaces, plus a non-empty description.
             */
            public void onClick(View view) {
                String code = edittext.getText().toString().toUpperCase().trim();
                // Writes the uppercased, trimmed code back, so the box shows exactly what was checked.
                edittext.setText(code);
                String name = editname.getText().toString();
                // Matches codes such as "AAAAAA" or "AAAAAA PPPPPPPP"; "ABC" fails, because B is
                // not allowed and the group is too short.
                if (Pattern.compile("^[APZLGITYEOXUKSVN]{6,8}( [APZLGITYEOXUKSVN]{6,8})*").matcher(code).find()) {
                    if (name.length() == 0) {
                        editname.requestFocus();
                        Toast.makeText(getApplicationContext(), getString(R.string.enter_cheat_description), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The dialog is dismissed before saving, and the list is then rebuilt from the cache.
                    dialog.dismiss();
                    getTracker().send(new HitBuilders.EventBuilder("UI", "Add").setLabel("Cheats").build());
                    SuperGNES.database.addCheat(rom.Id, code, name.trim(), 0);
                    cheats = Cheat.getCachedCheats(rom.Id);
                    showCheatsList();
                    if (android.provider.Settings.Secure.getString(getContentResolver(), "android_id") == null) {
                        getBaseContext();
                    }
                    return;
                }
                // On a bad code, focus goes back to the code box and a toast explains why.
                edittext.requestFocus();
                Toast.makeText(getApplicationContext(), getString(R.string.bad_cheat), Toast.LENGTH_SHORT).show();
            }

        });
        dialog.show();
    }

    /**
     * Releases the input sources and the accelerometer, disconnects zController unless its keep
     * flag is set, and pauses both the game and the peer; onResume undoes these.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (controllerMoga != null)
            controllerMoga.onPause();

        if (accelerometerMode != 0) {
            SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
            manager.unregisterListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        }
        if (zController != null && !zControllerKeepConnection) {
            try {
                zController.disconnect();

            } catch (IOException e) {
            }

        }
        pause_network(true);
    }

    /**
     * running is set true again. The game resumes only when no dialog is showing and
     * forceStayPaused is clear; a set forceStayPaused is used up here instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (controllerMoga != null)
            controllerMoga.onResume();
        if (zController != null) {
            if (!zControllerKeepConnection) {
                zControllerAndroidUi.startConnectFlow();
                zControllerKeepConnection = true;
            } else {
                zControllerKeepConnection = false;
            }

        }

        running = true;
        if (accelerometerMode != 0) {
            SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
            manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
        if (forceStayPaused == false && (dialog == null || !dialog.isShowing()))
            pause_network(false);
        else forceStayPaused = false;
    }

    /**
     * The thread is interrupted and joined before NativeInterface.Shutdown, so the core is not
     * shut down while a frame is running.
     */
    @Override
    public void onDestroy() {
        running = false;
        pause = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        // When a cast device is set, the presentation service is told to show its waiting view.
        if (castDevice != null) {
            PlayGamePresentationService service = (PlayGamePresentationService) CastRemoteDisplayLocalService.getInstance();
            service.setWaitView();
        }


        NativeInterface.Shutdown();
        romBuffer = null;
        System.gc();
        if (controllerMoga != null)
            controllerMoga.exit();
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (webdialog != null && webdialog.isShowing()) {
            webdialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        if (rom != null && rom.RomName != null && rom.CheckSum != null) {
            // Passes "RomName-CheckSum" to the base class when both are known.
            super.onStart(rom.RomName + "-" + rom.CheckSum);
        } else
            super.onStart();

        // The route callback is registered on every start, with discovery requested.
        if (mediaRouter != null)
            mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    // called when the user exits activity
    @Override
    public void onStop() {
        super.onStop();
        if (sharedPref != null) {
            // auto save
            if (sharedPref.getBoolean("autoSave", true) && initialized) {
                try {
                    SaveState(0);
                    saveStateToDatabase(0);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A running link is shut down whenever the activity stops.
        if (network != null && network.running)
            network.shutdown();
    }

    /**
     * Pauses or resumes locally and, over a live link, sends the peer COMMAND_PAUSE or
     * COMMAND_UNPAUSE. When pausing, it first sleeps 100 ms on the calling thread and interrupts
     * the emulation thread; run treats an interrupted getRemoteControl as a skipped pass.
     */
    public void pause_network(boolean doPause) {

        if (network != null && network.running && network.connected) {
            if (doPause) {
                try {
                    Thread.sleep(100); // slight pause to clear queue
                } catch (InterruptedException e) {
                }
                if (thread != null)
                    thread.interrupt();
            }
            try {
                // tell the other side to pause or resume
                network.writePacket(doPause ? Multiplayer.COMMAND_PAUSE : Multiplayer.COMMAND_UNPAUSE);
            } catch (IOException e) {
            }
        }
        pause(doPause);
    }

    /**
     * Does nothing when the state does not change. Pausing unregisters the accelerometer and
     * mutes; resuming registers the accelerometer listener at SENSOR_DELAY_NORMAL and turns sound
     * on only when "enable_sound" is true (default false).
     */
    public void pause(boolean doPause) {
        if (doPause == pause)
            return;
        pause = doPause;

        SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (pause)
            manager.unregisterListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        else
            manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // Native sound settings are sent only after Setup has succeeded.
        if (initialized) {
            if (sharedPref != null && sharedPref.getBoolean("enable_sound", false))
                NativeInterface.Settings("Sound", doPause ? "false" : "true");
            else
                NativeInterface.Settings("Sound", "false");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate reads this flag to load the slot 0 autosave.
        outState.putBoolean("restore", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears all native cheats, then sends each string of every active cheat with its type. On the
     * first failure it shows the error and marks the cheat being applied as inactive in the
     * database; cheats after it are not applied this time.
     */
    final void ApplyCheats() {
        String id = "";
        try {
            NativeInterface.Cheat(null, 0);
            if (cheats != null) {
                for (int i = 0; i < cheats.length; ++i) {
                    id = cheats[i].id;
                    if (cheats[i].active == 1) {
                        String[] strings = cheats[i].getCheatStrings();
                        for (int j = 0; j < strings.length; ++j) {
                            NativeInterface.Cheat(strings[j], cheats[i].type);
                        }
                    }
                }
            }
        } catch (Exception e) {
            showMessage(this, getString(R.string.error), e.getMessage(), false);
            SuperGNES.database.markCheatActiveOrInactive(id, false);
        }
    }

    final Intent saveScreenShotToFile(File file, Context context) {
        return saveScreenShotToFile(file, context, false);
    }

    /**
     * Writes the current frame as a PNG scaled 2x to 512x448, adds it to the MediaStore, and
     * returns an ACTION_SEND intent for it, or shows a toast and returns null on any failure. With
     * database true, the unscaled 256x224 image also becomes the ROM's cover through updateRom.
     */
    final Intent saveScreenShotToFile(File file, Context context, boolean database) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        Bitmap image;
        try {
            FileOutputStream out = new FileOutputStream(file);
            image = Bitmap.createBitmap(256, 224, Bitmap.Config.ARGB_8888);
            ByteBuffer buffer = NativeInterface.GetScreenBuffer();
            image.copyPixelsFromBuffer(buffer);
            Bitmap newimage = Bitmap.createScaledBitmap(image, 512, 448, true);
            newimage.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Toast.makeText(PlayGame.this, getString(R.string.screen_shot) + " " + file.getPath(), Toast.LENGTH_SHORT).show();

            // string formatting
            String romname = rom.Title.length() == 0 ? rom.RomName : rom.Title;
            String storageurl = MediaStore.Images.Media.insertImage(getContentResolver(), newimage, getString(R.string.screen_shot), null);

            intent.setType("image/*");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.screen_shot) + ": " + romname);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(storageurl));


        } catch (Exception e) {
            Toast.makeText(PlayGame.this, e.toString(), Toast.LENGTH_LONG).show();
            return null;
        }
        if (database) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);

            SuperGNES.database.updateRom(rom.Id, GameProvider.fetchById(rom.Id).Title, stream.toByteArray(), true);
        }
        return intent;
    }

    /**
     * Picks the first unused name "<ROM path without extension>_NNN.png", counting from 001: with
     * /roms/game_001.png taken, /roms/game.nes gives /roms/game_002.png. The user then chooses to
     * share it, set it as cover art, or just save it.
     */
    void doScreenShot() {

        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Screenshot")
                .setLabel(rom.RomName)
                .build());

        if (getGoogleApiHelper().isSignedIn())
            Games.Achievements.unlock(getGoogleApiHelper().getApiClient(), "YOUR_SCREENSHOT_ACHIEVEMENT_ID");

        int dot = rom.FilePath.lastIndexOf(".");
        String filepath = rom.FilePath;
        if (dot > 0)
            filepath = rom.FilePath.substring(0, dot);

        File file = null;
        for (int idx = 1; ; ++idx) {
            file = new File(String.format("%s_%03d.png", filepath, idx));
            if (!file.exists()) {
                break;
            }
        }
        List<String> shareScreenshot = new LinkedList<String>();
        shareScreenshot.add(getString(R.string.Share_Screenshot));
        shareScreenshot.add(getString(R.string.cover_art));
        shareScreenshot.add(getString(R.string.save));

        // Positions are found by label, so the onClick checks still match if entries are added or
        // reordered.
        final int newscreen = shareScreenshot.lastIndexOf(getString(R.string.Share_Screenshot));
        final int cover = shareScreenshot.lastIndexOf(getString(R.string.cover_art));
        final int justsave = shareScreenshot.lastIndexOf(getString(R.string.save));
        final Context context = this;
        final File filename = file;

        String[] items = shareScreenshot.toArray(new String[shareScreenshot.size()]);
        dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.screen_shot))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int item) {
                        d.dismiss();
                        if (item == newscreen) {
                            Intent intent = saveScreenShotToFile(filename, context);
                            if (intent != null)
                                startActivity(Intent.createChooser(intent, getString(R.string.screen_shot)));
                        } else if (item == cover) {
                            // Cover art saves with true and sets result 13 for the caller.
                            saveScreenShotToFile(filename, context, true);
                            setResult(SuperGNES.ACTIVITY_REFRESH);
                            pause_network(false);
                        } else if (item == justsave) {
                            saveScreenShotToFile(filename, context);
                            pause_network(false);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface d) {
                        pause_network(false);
                    }
                }).create();
        dialog.show();
    }

    /**
     * Reloads every setting that comes from the preferences: per-device key maps, trackball,
     * accelerometer, vibration, orientation and window options, controller types, and the
     * rendering surface. onCreate and onActivityResult call it. The surface is rebuilt only when
     * the renderer or shader changes, and the emulation thread is stopped first so the new
     * surface's surfaceChanged starts a fresh one.
     */
    public void setupSettings() {
        ArrayList<InputDevice> devices = new ArrayList<InputDevice>();
        //Add the default
        devices.add(null);

        for (InputDevice device : ControllerKeys.getExternalDevices()) {
            devices.add(device);
        }

        inputDeviceKeyCodeMap = new SparseArray<int[]>(devices.size());
        actionKeyCodeMap = new SparseArray<int[]>(devices.size());

        for (int x = 0; x < devices.size(); ++x) {
            InputDevice device = devices.get(x);
            String descriptor = "";

            // On Jelly Bean and later the id is the hash of the input descriptor, the same value
            // onKeyDown and onKeyUp compute, so mappings stay with a controller; older versions
            // use the runtime device id.
            int deviceId = 0;
            if (device != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    deviceId = device.getDescriptor().hashCode();
                } else {
                    deviceId = device.getId();
                }
                descriptor = ControllerKeys.getInputDeviceDescriptor(device);
            }
            int[] keyCodes = getKeyCodes(descriptor);

            // External devices are stored only when they have mappings; the key handlers fall back
            // to id 0, the default entry, for any other device.
            if (device == null || keyCodes.length > 0)
                inputDeviceKeyCodeMap.put(deviceId, keyCodes);

            ArrayList<Integer> actionKeyCodes = new ArrayList<Integer>();

            int code;
            for (int i = 0; i < ControllerKeys.ActionKeyLabelList.length; i++) {
                String key = ControllerKeys.ActionKeyLabelList[i];
                // The preference key is the action label alone for the default device, or label +
                // ":" + descriptor for a device; -1 means unmapped.
                String keyTag = descriptor.length() == 0 ? "" : ":" + descriptor;
                code = sharedPref.getInt(key + keyTag, -1);
                if (code != -1) {
                    actionKeyCodes.add(code);
                    actionKeyCodes.add(i);
                }
            }
            if (device == null || actionKeyCodes.size() > 0) {
                int[] actionKeyCodeArray = new int[actionKeyCodes.size()];
                for (int i = 0; i < actionKeyCodes.size(); i++) {
                    actionKeyCodeArray[i] = actionKeyCodes.get(i).intValue();
                }
                actionKeyCodeMap.put(deviceId, actionKeyCodeArray);
            }
        }

        // mappings stored under the special device ids -2 and -1
        int[] keycodes = getKeyCodes(Integer.toHexString(-2));
        if (keycodes.length > 0) {
            inputDeviceKeyCodeMap.put(-2, keycodes);
        }
        keycodes = getKeyCodes(Integer.toHexString(-1));
        if (keycodes.length > 0) {
            inputDeviceKeyCodeMap.put(-1, keycodes);
        }

        //Now, handle trackball ect
        trackballEnabled = sharedPref.getBoolean("trackball", true);
        accelerometerMode = sharedPref.getInt("accelerometer", 0);
        trackballSensitivity = sharedPref.getInt("sensitivity", 12);

        vibrate = sharedPref.getInt("vibratelevel", 4) << 3;
        onScreenControls = sharedPref.getBoolean("screen_controls", true);

        // Stored as a string; "5" becomes reverse landscape, or 0 before Gingerbread.
        forceOrientation = Integer.parseInt(sharedPref.getString("orientation", "0")); //0 is unspecified
        screenMode = sharedPref.getInt("screenMode", 0);

        if (forceOrientation == 5)
            forceOrientation = (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) ? 0 : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

        //Force Orientation
        if(isCasting())
            forceOrientation = 2;

        setWindowMode();

        turboSpeed = sharedPref.getInt("fastforward", 30);

        //Controller settings
        controllerFunction[0] = Integer.parseInt(sharedPref.getString("Controller1Function", "0"));
        controllerFunction[1] = Integer.parseInt(sharedPref.getString("Controller2Function", "0"));
        NativeInterface.SetControllerType(0, controllerFunction[0]);
        NativeInterface.SetControllerType(1, controllerFunction[1]);

        // 1 << 3 is 8, preset in that player's mask.
        if (controllerFunction[0] == 1)
            controllers[0] = 1 << 3;
        if (controllerFunction[1] == 1)
            controllers[1] = 1 << 3;

        // These locals shadow the fields until the comparison below decides whether the surface
        // must be rebuilt.
        int renderingMode = sharedPref.getInt("Renderer", 2);
        String shaderName = sharedPref.getString("GLShader", "default");
        boolean recreate = false;
        if (surface != null) {
            if (renderingMode != this.renderingMode) {
                recreate = true;
            } else {
                if ((this.shaderName != shaderName) && (renderingMode == 2)) {
                    recreate = true;
                }
            }
        }
        this.renderingMode = renderingMode;
        this.shaderName = shaderName;

        // While casting no local surface is made: the thread is started here once, and run draws
        // through the presentation service. "30fps" is on when the "ChromecastFPS" option is off.
        if (isCasting()) {
            int rotation = Integer.parseInt(defaultPref.getString("ChromecastScreen", Integer.toString(2)));
            PlayGamePresentationService service = (PlayGamePresentationService) CastRemoteDisplayLocalService.getInstance();
            service.setGameView(rotation);

            boolean enablefps = !defaultPref.getBoolean("ChromecastFPS", false);
            NativeInterface.Settings("30fps", enablefps ? "true" : "false");
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        } else {
            /* check if we need to create surface */
            if (surface == null || recreate) {
                // The old thread must leave run before its surface goes: running is cleared and
                // the thread interrupted and joined, then running is set again and thread nulled
                // so the new surface's surfaceChanged starts a new one.
                if (surface != null && recreate) {
                    running = false;
                    if (thread != null) {
                        try {
                            thread.interrupt();
                            thread.join();
                            thread = null;
                        } catch (InterruptedException e) {
                        }
                    }
                    mainlayout.removeView(surface);
                    running = true;
                }
                if (this.renderingMode == 2) {
                    int gamma = sharedPref.getInt("Gamma", 50);
                    // The 0 to 100 preference maps to a gamma of 1.0 to 2.0; the default 50 gives
                    // 1.5.
                    float gammaval = (gamma + 100) / 100.0f;
                    GLShader shader = GLShaderManager.getShader(this, shaderName);
                    // An unknown shader name falls back to the default shader.
                    if (shader == null)
                        shader = GLShader.getDefault();
                    surface = new OpenGLSurfaceView(this, shader) {

                        @Override
                        void onSurfaceException(Exception e) {
                            // A surface error reaches handler as SurfaceException, which stops the
                            // loop and shows a dialog that finishes the activity.
                            handler.sendMessage(handler.obtainMessage(SurfaceException, e));
                        }

                        /**
                         * Gamma is reapplied on every surface change, but the thread starts only on the first.
                         */
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                            super.surfaceChanged(holder, format, width, height);
                            setGamma(gammaval);
                            // thread is never cleared here, so later surface changes start nothing new.
                            if (PlayGame.this.thread == null) {
                                PlayGame.this.thread = new Thread(PlayGame.this);
                                PlayGame.this.thread.start();
                            }
                        }
                    };
                } else {
                    surface = new SoftSurfaceView(this) {

                        @Override
                        void onSurfaceException(Exception e) {
                            handler.sendMessage(handler.obtainMessage(SurfaceException, e));
                        }

                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                            super.surfaceChanged(holder, format, width, height);
                            // The PlayGame runnable's thread starts once, on the first surface change, and later
                            // changes leave it running.
                            if (PlayGame.this.thread == null) {
                                PlayGame.this.thread = new Thread(PlayGame.this);
                                PlayGame.this.thread.start();
                            }
                        }

                    };
                }
                // Added to mainlayout, whose onLayout positions it.
                mainlayout.addView(surface);
            }
        }
        //OpenGL Settings
        if (surface instanceof OpenGLSurfaceView) {
            // Applied on every call, rebuilt or not: BlendingMode 1 picks linear filtering and any
            // other value nearest.
            int mode = sharedPref.getInt("BlendingMode", 1);
            ((OpenGLSurfaceView) surface).setBlendMode((mode == 1) ? GL10.GL_LINEAR : GL10.GL_NEAREST);

        }
    }

    /**
     * Custom mapping method for controls. This method allows for the mapping of controller one and controller two controls via the preferences
     */


    int[] getKeyCodes(String id) {
        // Returns flat pairs (key code, mask) for both players of a device. Player 1 keys use ":"
        // + id, or no suffix for the default device; player 2 keys use "2:" + id, or "2". Player-2
        // masks are shifted left 16 so onKeyDown can tell them apart: mask 0x10 becomes 0x100000.
        ArrayList<Integer> keyCodes = new ArrayList<Integer>();
        String controller;
        for (int x = 0; x < 2; ++x) {
            controller = "";
            if (x == 0) {
                if (id.length() > 0)
                    controller = ":" + id;
            } else if (id.length() > 0) {
                controller = "2:" + id;
            } else {
                controller = "2";
            }

            int code;
            // The four custom masks follow the fixed ControllerMasks and default to 0.
            // KeyLabelList may be at most four entries longer than ControllerMasks.
            int controllerMasks[] = new int[ControllerKeys.ControllerMasks.length + 4];
            System.arraycopy(ControllerKeys.ControllerMasks, 0, controllerMasks, 0, ControllerKeys.ControllerMasks.length);
            controllerMasks[ControllerKeys.ControllerMasks.length + 0] = sharedPref.getInt("mask:custom1:" + controller, 0);
            controllerMasks[ControllerKeys.ControllerMasks.length + 1] = sharedPref.getInt("mask:custom2:" + controller, 0);
            controllerMasks[ControllerKeys.ControllerMasks.length + 2] = sharedPref.getInt("mask:custom3:" + controller, 0);
            controllerMasks[ControllerKeys.ControllerMasks.length + 3] = sharedPref.getInt("mask:custom4:" + controller, 0);
            for (int i = 0; i < ControllerKeys.KeyLabelList.length; i++) {
                String key = ControllerKeys.KeyLabelList[i];
                code = sharedPref.getInt(key + controller, -1);
                if (code != -1) {
                    keyCodes.add(code);
                    if (x == 0) {
                        keyCodes.add(controllerMasks[i]);
                    } else
                        keyCodes.add(controllerMasks[i] << 16);


                }
            }
        }
        int[] codes = new int[keyCodes.size()];
        for (int i = 0; i < keyCodes.size(); ++i) {
            codes[i] = keyCodes.get(i);
        }
        return codes;
    }


    //TRACKBALL

    @Override
    public boolean dispatchTrackballEvent(MotionEvent e) {
        if (!trackballEnabled)
            return false;
        int action = e.getAction();
        int buttons = controllers[0];
        switch (action) {
            case MotionEvent.ACTION_DOWN:

            case MotionEvent.ACTION_UP:
                return false;

            case MotionEvent.ACTION_MOVE:
                int bvert = (int) (e.getY() * 16);
                if (bvert < 0) {
                    buttons &= ~(1 << 5);
                    // Arming ORs the count in, e.g. 12 over a leftover 3 gives 15.
                    DirectionalTimer |= trackballSensitivity;
                    buttons |= 1 << 4;

                } else if (bvert > 0) {
                    buttons &= ~(1 << 4); // clear up
                    buttons |= 1 << 5;
                    DirectionalTimer |= trackballSensitivity << 8;

                }
                int bhorz = (int) (e.getX() * 16);
                if (bhorz < 0) {
                    buttons &= ~(1 << 7);
                    DirectionalTimer |= trackballSensitivity << 16;
                    buttons |= 1 << 6;

                } else if (bhorz > 0) {
                    buttons &= ~(1 << 6);
                    DirectionalTimer |= trackballSensitivity << 24;
                    buttons |= 1 << 7;

                }
                break;
        }
        controllers[0] = buttons;
        return true;
    }

    /**
     * eventVals[0] is the horizontal tilt, taken from the X or Y axis with a sign chosen by the
     * display rotation; eventVals[1] is Z. Both are truncated to whole m/s^2. Mode 1: tilt below
     * -2 presses bit 7 and above 2 presses bit 6. Mode 2 also presses bit 4 when Z is above 7 and
     * bit 5 when it is below 3, so Z 8.9 gives 8 and presses bit 4.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public void onSensorChanged(SensorEvent event) {
        int eventVals[] = new int[3];
        switch (accelerometerRotation) {
            case Surface.ROTATION_90: {
                eventVals[0] = -(int) event.values[1];
                break;
            }
            case Surface.ROTATION_180: {
                eventVals[0] = -(int) event.values[0];
                break;
            }
            case Surface.ROTATION_270: {
                eventVals[0] = (int) event.values[1];
                break;
            }
            default:
                eventVals[0] = (int) event.values[0];
                break;
        }

        eventVals[1] = (int) event.values[2];

        int buttonState = controllers[0];
        switch (accelerometerMode) {
            case ACCEL_MODE1:
                buttonState &= ~(1 << 6 | 1 << 7);
                if (eventVals[0] < -2)
                    buttonState |= 1 << 7;
                else {
                    if (eventVals[0] > 2)
                        buttonState |= 1 << 6;
                }
                break;
            case ACCEL_MODE2:
            	/*
            	 eventVals[0] M Left /right
            	 eventVals[1] M Up/Down
            	 */
                buttonState &= ~(1 << 6 | 1 << 7 | 1 << 4 | 1 << 5);
                if (eventVals[0] < -2)
                    buttonState |= 1 << 7;
                if (eventVals[0] > 2)
                    buttonState |= 1 << 6;
                if (eventVals[1] > 7)
                    buttonState |= 1 << 4;
                if (eventVals[1] < 3)
                    buttonState |= 1 << 5;
                break;
        }
        controllers[0] = buttonState;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    //KEY INPUT
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Before initialization, keys go to no handler and return false.
        if (!initialized)
            return false;

        if (icade_enabled) {
            event = iCade.dispatchKeyEvent(event);
            if (event == null)
                return true;
        }

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                if (event.getRepeatCount() != 0)
                    return true;
                if (onKeyDown(keyCode, event))
                    return true;
                break;
            case KeyEvent.ACTION_UP:
                if (onKeyUp(keyCode, event))
                    return true;
                break;
            case KeyEvent.ACTION_MULTIPLE:
                // not used
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent kEvent) {
        boolean handled = false;
        int deviceId = 0;

        if (kEvent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                InputDevice kDevice = kEvent.getDevice();
                // The virtual keyboard and id -2 keep their raw ids, matching the -1 and -2
                // entries that setupSettings adds.
                if (kDevice != null && kEvent.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD && kEvent.getDeviceId() != -2) {
                    if (kDevice.getDescriptor() != null)
                        deviceId = kDevice.getDescriptor().hashCode();
                    else
                        deviceId = kEvent.getDeviceId();
                } else {
                    deviceId = kEvent.getDeviceId();
                }
            } else {
                deviceId = kEvent.getDeviceId();
            }
        }
        if (pause == false && inputDeviceKeyCodeMap != null) {
            int[] codes = inputDeviceKeyCodeMap.get(deviceId);
            if (codes == null) {
                codes = inputDeviceKeyCodeMap.get(0);
            }

            if (codes != null) {
                for (int x = 0; x < codes.length; x += 2) {
                    if (codes[x] == keyCode) {
                        handled = true;
                        int values = codes[x + 1];
                        // Player-2 entries carry the mask in the high half, e.g. 0x100000 >>> 16
                        // gives 0x10 for controllers[1].
                        int controller = values >>> 16;
                        if (controller > 0)
                            controllers[1] |= controller;
                        else
                            controllers[0] |= values;
                    }
                }
                if (handled)
                    return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            showContextMenu();
            return true;
        }
        int[] actionKeyCodes = null;
        if (actionKeyCodeMap != null) {
            actionKeyCodes = actionKeyCodeMap.get(deviceId);
        }

        if (actionKeyCodes == null)
            actionKeyCodes = actionKeyCodeMap.get(0);

        if (actionKeyCodes != null) {
            for (int i = 0; i < actionKeyCodes.length; i += 2) {
                if (actionKeyCodes[i] == keyCode) {
                    // the save/load requests are carried out by the emulation thread
                    switch (actionKeyCodes[i + 1]) {
                        // The thumbnail and the toast come before the state is written. run reads
                        // switchModes only while not paused, so a paused game writes it after
                        // resuming.
                        case 0: // save state 1
                            saveStateToDatabase(1);
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.saved_state_to_slot_), 1), Toast.LENGTH_SHORT).show();
                            switchModes = 6;
                            return true;
                        case 1: // save state 2
                            saveStateToDatabase(2);
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.saved_state_to_slot_), 2), Toast.LENGTH_SHORT).show();
                            switchModes = 7;
                            return true;
                        case 2: // save state 3
                            saveStateToDatabase(3);
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.saved_state_to_slot_), 3), Toast.LENGTH_SHORT).show();
                            switchModes = 8;
                            return true;
                        case 3: // load state 1
                            switchModes = 3;
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.loaded_state_), 1), Toast.LENGTH_SHORT).show();
                            return true;
                        case 4: // load state 2
                            switchModes = 4;
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.loaded_state_), 2), Toast.LENGTH_SHORT).show();
                            return true;
                        case 5: // load state 3
                            switchModes = 5;
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.loaded_state_), 3), Toast.LENGTH_SHORT).show();
                            return true;
                        // Turbo stays on while the key is held; onKeyUp switches it off.
                        case 6: // turbo while held
                            switchMode(true);
                            return true;
                        case 7: // toggle turbo
                            switchMode(!turboMode);
                            return true;
                        case 8: // main menu
                            showContextMenu();
                            return true;
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, kEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent kEvent) {
        int deviceId = 0;
        if (kEvent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                InputDevice kDevice = kEvent.getDevice();
                if (kDevice != null && kEvent.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD && kEvent.getDeviceId() != -2) {
                    if (kDevice.getDescriptor() != null)
                        deviceId = kDevice.getDescriptor().hashCode();
                    else
                        deviceId = kEvent.getDeviceId();
                } else {
                    deviceId = kEvent.getDeviceId();
                }
            } else {
                deviceId = kEvent.getDeviceId();
            }
        }
        boolean handled = false;
        if (pause == false && inputDeviceKeyCodeMap != null) {
            int[] codes = inputDeviceKeyCodeMap.get(deviceId);
            if (codes == null) {
                codes = inputDeviceKeyCodeMap.get(0);
            }

            if (codes != null) {
                for (int x = 0; x < codes.length; x += 2) {
                    if (codes[x] == keyCode) {
                        handled = true;
                        int values = codes[x + 1];
                        int controller = values >>> 16;
                        if (controller > 0)
                            controllers[1] &= ~controller;
                        else
                            controllers[0] &= ~values;
                    }
                }
                if (handled)
                    return true;
            }
        }
        int[] actionKeyCodes = null;
        if (actionKeyCodeMap != null) {
            actionKeyCodes = actionKeyCodeMap.get(deviceId);
        }

        if (actionKeyCodes == null)
            actionKeyCodes = actionKeyCodeMap.get(0);

        if (actionKeyCodes != null) {
            for (int i = 0; i < actionKeyCodes.length; i += 2) {
                if (actionKeyCodes[i] == keyCode) {
                    switch (actionKeyCodes[i + 1]) {
                        case 6: // turbo released
                            switchMode(false);
                            return true;
                        case 9: // cheats
                            showCheatsDialog();
                            return true;
                    }
                }
            }
        }

        return false;
    }
    //TOUCH

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean dispatchTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                // A moving finger stays with the connector it pressed, even after leaving it.
                // Coordinates are made relative to that connector, and only bits within its
                // maskValue are recorded for the pointer.
                for (int i = event.getPointerCount() - 1; i >= 0; --i) {
                    Connector button = pointerLookup[event.getPointerId(i) & 0xF];
                    if (button != null) {
                        int x = (int) event.getX(i);
                        int y = (int) event.getY(i);
                        float touchSize = event.getSize(i);
                        x -= button.getLeft();
                        y -= button.getTop();
                        int aController = controllers[0];
                        int ret = button.getTouchMove(x, y, touchSize, aController);
                        if (aController != ret) {
                            controllers[0] = ret;
                            int pointer = event.getPointerId(i);
                            touchValues[pointer] = ret & button.maskValue;
                        }
                    }
                }
                break;
            }
            // The last finger up, or a cancel, releases every tracked connector and clears its
            // bits.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (int x = 0; x < pointerLookup.length; ++x) {
                    Connector button = pointerLookup[x];
                    if (button instanceof TurboButtonConnector)
                        OnFrameControls.remove(button);
                    if (button != null) {
                        controllers[0] &= ~touchValues[x];
                        pointerLookup[x] = null;
                        touchValues[x] = 0;
                        button.touchUp();
                    }


                }
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pointer index comes from the action bits; the id is masked to 0xF to index
                // the 16-entry tables.
                int pointerIdx = (action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) & 0xFF;
                int pointerId = (event.getPointerId(pointerIdx)) & 0xF;
                int pointerindex = event.findPointerIndex(pointerId);
                if (pointerindex != -1) {
                    int x = (int) event.getX(pointerindex);
                    int y = (int) event.getY(pointerindex);
                    float touchSize = event.getSize(pointerindex);
                    // The first connector, in layout order, whose hit rectangle holds the point
                    // takes the touch.
                    for (Connector connector : virtualInputs) {
                        if (connector == null) // its skin element is missing or failed to load
                            continue;
                        connector.getHitRect(outRect);
                        if (outRect.contains(x, y)) {
                            x -= connector.getLeft();
                            y -= connector.getTop();
                            int ret = connector.getTouchDown(x, y, touchSize);
                            pointerLookup[pointerId] = connector;
                            touchValues[pointerId] = ret;
                            controllers[0] |= ret;
                            if (connector instanceof TurboButtonConnector)
                                OnFrameControls.add((TurboButtonConnector) connector);
                            return true;
                        }
                    }
                    // With either port set to type 1, a touch on the surface becomes a zapper aim:
                    // port index 0 when controllerFunction[0] is 1, else 1. Position is scaled to
                    // 256x224 and 8 is added to y, so the centre of a 512x448 surface at (0,0)
                    // gives (128, 120).
                    if ((controllerFunction[0] | controllerFunction[1]) == 1) {
                        surface.getHitRect(outRect);
                        if (outRect.contains(x, y)) {
                            NativeInterface.SetZapper(controllerFunction[0] != 1 ? 1 : 0, (int) (((float) (x - surface.getLeft()) / (float) surface.getWidth()) * 256), (int) (((float) (y - surface.getTop()) / surface.getHeight()) * 224) + 8);
                            return true;
                        }
                    }
                }
            // A down that hit nothing falls through to here.
            default:
                return super.dispatchTouchEvent(event);
            // Lifting one of several fingers releases only that pointer's connector and bits.
            case MotionEvent.ACTION_POINTER_UP:
                int ppidx = (action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) & 0xFF;
                int pid = event.getPointerId(ppidx) & 0xF;
                Connector connector = pointerLookup[pid];
                pointerLookup[pid] = null;
                if (connector instanceof TurboButtonConnector)
                    OnFrameControls.remove(connector);
                if (connector != null) {
                    controllers[0] &= ~touchValues[pid];
                    touchValues[pid] = 0;
                    connector.touchUp();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public boolean dispatchGenericMotionEvent(MotionEvent mEvent) {

        // send trigger axes to Android's key input so we don't have to duplicate key handling code
        for (int i = 0; i < motion_axis_key_map.length; i += 2) {
            // An axis above 0.5 counts as pressed. motion_key_states stores each pair's last
            // state, so only changes produce key events: L trigger at 0.7 sends one
            // KEYCODE_BUTTON_L2 down, and dropping to 0.4 sends the up. The method returns after
            // the first change, so another axis changing in the same event is handled on a later
            // one.
            boolean pressed = mEvent.getAxisValue(motion_axis_key_map[i]) > 0.5f;
            boolean prev_state = motion_key_states[i >> 1];

            //if the key was just pressed
            if (pressed && !prev_state) {
                // Keeps the source device id so that device's key mapping applies.
                KeyEvent kEvent = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, motion_axis_key_map[i + 1], 0, 0, mEvent.getDeviceId(), 0);
                dispatchKeyEvent(kEvent);
                motion_key_states[i >> 1] = true; //set state

                return true;
                //if the key was just released
            } else if (!pressed && prev_state) {
                KeyEvent kEvent = new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, motion_axis_key_map[i + 1], 0, 0, mEvent.getDeviceId(), 0);
                dispatchKeyEvent(kEvent);
                motion_key_states[i >> 1] = false; //set state
                return true;
            }
        }
        return super.dispatchGenericMotionEvent(mEvent);
    }

    /**
     * Counts each armed byte of DirectionalTimer down by one per frame and clears its direction
     * bit when the byte reaches zero; sensitivity 12 holds up for 12 frames. Up is served before
     * down and left before right, so at most one byte of each pair ticks per frame.
     */
    private void DirectionalTimerTick() {
        int theButtons = controllers[0];
        if ((DirectionalTimer & 0xFF) != 0) {
            --DirectionalTimer;
            if ((DirectionalTimer & 0xFF) == 0)
                theButtons &= ~(1 << 4);
        } else if ((DirectionalTimer & 0xFF00) != 0) {
            DirectionalTimer -= 1 << 8;
            if ((DirectionalTimer & 0xFF00) == 0)
                theButtons &= ~(1 << 5);
        }
        if ((DirectionalTimer & 0xFF0000) != 0) {
            DirectionalTimer -= 1 << 16;
            if ((DirectionalTimer & 0xFF0000) == 0)
                theButtons &= ~(1 << 6);
        } else if ((DirectionalTimer & 0xFF000000) != 0) {
            DirectionalTimer -= 1 << 24;
            if ((DirectionalTimer & 0xFF000000) == 0)
                theButtons &= ~(1 << 7);
        }
        controllers[0] = theButtons;
    }

    /**
     * Emulation loop on its own thread. Each pass while not paused sets the two controller masks,
     * runs one frame (through ExecuteTurbo(turboSpeed) in turbo mode) and draws it when the core
     * reports one, then ticks turbo buttons and trackball timers and carries out any switchModes
     * request. While paused it sleeps 200 ms and then resets the frame timing.
     */
    @Override
    public void run() {

        NativeInterface.Settings("run", "");
        while (running == true) {
            if (pause == false) {

                // When connected, the server puts network.localControl on port 0 and the client on
                // port 1; the other port gets getRemoteControl's value, and the local player-1
                // mask is then sent to the peer. An interrupt from pause_network skips the pass.
                if (network != null && network.connected) {
                    int remote = 0;
                    try {
                        remote = network.getRemoteControl();
                    } catch (InterruptedException e) {
                        continue;
                    }
                    if (network.isServer()) {
                        NativeInterface.SetController(0, network.localControl);
                        NativeInterface.SetController(1, remote);
                    } else {
                        NativeInterface.SetController(0, remote);
                        NativeInterface.SetController(1, network.localControl);
                    }
                    network.sendControl(controllers[0]);
                } else {
                    NativeInterface.SetController(0, controllers[0]);
                    NativeInterface.SetController(1, controllers[1]);
                }

                try {
                    if (surface == null) {
                        // With no surface, which is the casting case, a frame is drawn through the
                        // presentation service, and only while casting.
                        if ((turboMode ? NativeInterface.ExecuteTurbo(turboSpeed) : NativeInterface.Execute()) && isCasting())
                            ((PlayGamePresentationService) CastRemoteDisplayLocalService.getInstance()).drawFrame();
                    } else {
                        if (turboMode) {
                            if (NativeInterface.ExecuteTurbo(turboSpeed)) {
                                surface.drawFrame();
                            }
                        } else {
                            if (NativeInterface.Execute()) {
                                surface.drawFrame();
                            }
                        }
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(SaveStateException, e));
                    running = false;
                    return;
                }
                // Each turbo button gets the mask and returns the updated one. The list's own lock
                // is held because the UI thread adds and removes entries.
                if (OnFrameControls.size() > 0) {
                    synchronized (OnFrameControls) {
                        for (int i = OnFrameControls.size() - 1; i >= 0; --i) {
                            controllers[0] = OnFrameControls.get(i).OnFrame(controllers[0]);
                        }
                    }
                }

                if (DirectionalTimer != 0)
                    DirectionalTimerTick();
                // Save failures here are ignored; loadState reports its own failures through
                // handler.
                if (switchModes != 0) {
                    switch (switchModes) {
                        case 6: // save state 1
                            try {
                                SaveState(1);
                            } catch (Exception e) {
                            }
                            break;
                        case 7: // save state 2
                            try {
                                SaveState(2);
                            } catch (Exception e) {
                            }
                            break;
                        case 8: // save state 3
                            try {
                                SaveState(3);
                            } catch (Exception e) {
                            }
                            break;
                        case 3: // load state 1
                            loadState(1);
                            break;
                        case 4: // load state 2
                            loadState(2);
                            break;
                        case 5: // load state 3
                            loadState(3);
                            break;
                    }
                    switchModes = 0;
                }
            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                NativeInterface.Settings("run", ""); // restart the frame timing
            }
        }
    }

    /**
     * Timing is reset with Settings("run", "") before the speed flag changes, the same reset run
     * does after a pause.
     */
    void switchMode(boolean turbo) {
        NativeInterface.Settings("run", "");
        turboMode = turbo;
    }

    /**
     * Request 1 is SettingsActivity: ACTIVITY_RESTART_RESULT sets that result and finishes.
     * Requests 2 and 3 retry the Bluetooth server or client on RESULT_OK, and 11 goes to billing.
     * Every other case rereads the ROM record, chooses its profile, and runs setupSettings and
     * loadLayout again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == SettingsActivity.ACTIVITY_RESTART_RESULT) {
            setResult(resultCode);
            finish();
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            startBluetoothServer();
            return;
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            startBluetoothClient();
            return;
        }
        if (requestCode == 11 && SuperGNES.googleBilling != null) {
            SuperGNES.googleBilling.handleActivityResult(requestCode, resultCode, data);
            return;
        }

        if (rom != null) {
            if (rom.Id != null) {
                try {
                    // The record is read again so a profile changed in the settings screen is
                    // used; if the lookup throws, the old record is kept.
                    rom = GameProvider.fetchById(rom.Id);
                } catch (Exception e) {

                }
            }
            if (rom.profile == null) {
                sharedPref = getSharedPreferences("Main", MODE_PRIVATE);
                rom.profile = sharedPref.getString("defaultprofile", "Main");
            }

            sharedPref = getSharedPreferences(rom.profile, MODE_PRIVATE);
        }
        setupSettings();
        loadLayout(sharedPref.getString("ControllerName", "Default"));
    }

    /**
     * Casting depends only on castDevice, which is set by route selection or by the launch extra.
     */
    final boolean isCasting() {
        return castDevice != null;
    }

    /**
     * Called from run for load keys and from the load picker on the UI thread. A failure is posted
     * to handler as SaveStateException; after a successful load while connected, the new state is
     * sent so the peer matches.
     */
    final void loadState(int slot) {
        try {
            NativeInterface.LoadState(slot);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(SaveStateException, e));
            return;
        }
        if (network != null && network.connected)
            sendSaveState();
    }

    /**
     * Exceptions go to the caller: run ignores them, and the save menu shows them in a dialog.
     */
    final void SaveState(int slot) {
        NativeInterface.SaveState(slot);
    }

    /**
     * Writes the peer's bytes to savePath with ".s99" in place of the extension (/roms/game.nes
     * gives /roms/game.s99, or it is appended when there is no dot), loads slot 99, deletes the
     * file and acknowledges with COMMAND_ACK. A failed load deletes the file, closes the link and
     * shows a dialog whose OK ends the game. A write error is thrown to the caller.
     */
    protected void receiveSaveState(byte[] data) throws IOException {
        int pos = savePath.lastIndexOf('.');
        if (pos == -1)
            pos = savePath.length();
        File tmpFile = new File(savePath.substring(0, pos) + ".s99");
        FileOutputStream out = new FileOutputStream(tmpFile);
        out.write(data);
        out.close();
        try {
            NativeInterface.LoadState(99);
        } catch (Exception e) {
            tmpFile.delete();
            network.close();

            dialog = new AlertDialog.Builder(PlayGame.this, R.style.Theme_Retro8_Dialog)
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .setTitle(R.string.save_state)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            PlayGame.this.finish();
                        }
                    })
                    .setMessage(e.getMessage())
                    .create();
            dialog.show();
            return;
        }
        tmpFile.delete();
        network.writePacket(Multiplayer.COMMAND_ACK);
    }

    /**
     * Saves slot 99, reads the ".s99" file next to savePath into memory, deletes it and sends the
     * bytes to the peer; any failure is shown as a toast. The name matches the one
     * receiveSaveState writes.
     */
    final void sendSaveState() {
        try {
            SaveState(99);
            int pos = savePath.lastIndexOf('.');
            if (pos == -1)
                pos = savePath.length();
            File tmpFile = new File(savePath.substring(0, pos) + ".s99");
            FileInputStream in = new FileInputStream(tmpFile);
            byte[] data = new byte[(int) tmpFile.length()];
            try {
                in.read(data);
            } finally {
                in.close();
            }
            tmpFile.delete();
            network.sendSaveState(data);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    class GameFAQTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... dummy) {
            String data;
            HttpGet get;
            try {
                String query = "http://gamedata.example/cover/gamefaqs.php?sum=" + URLEncoder.encode(rom.CheckSum, "UTF-8");
                get = new HttpGet(new URI(query));
            } catch (Exception e) {
                return null;
            }
            String url = null;
            DefaultHttpClient client = new DefaultHttpClient();
            get.addHeader("User-Agent", "retro8");
            HttpResponse response;
            try {
                response = client.execute(get);

                if (response.getStatusLine().getStatusCode() == 200) {

                    data = EntityUtils.toString(response.getEntity());
                    // An empty body counts as an error, so the result is null.
                    if (data.length() == 0)
                        throw (new Exception());

                    url = "https://" + data;
                } else {
                    url = "https://gamefaqs.gamespot.com/nes";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return url;

        }

        @Override
        protected void onPreExecute() {
            // Progress dialog shown while the lookup runs; dismissing it cancels the task.
            webdialog = ProgressDialog.show(PlayGame.this, getString(R.string.gamefaqs), getString(R.string.please_wait), true);
            webdialog.setCancelable(true);

            webdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Dismissing the dialog cancels the task unless it is already cancelled.
                    if (!gameFAQTask.isCancelled()) {
                        gameFAQTask.cancel(true);
                    }
                    gameFAQTask = null;
                    pause_network(false);
                }
            });
            webdialog.show();
        }

        @Override
        protected void onCancelled() {
            pause_network(false);
            webdialog = null;
        }

        @Override
        protected void onPostExecute(final String url) {
            // Closing the progress dialog runs its dismiss listener, which clears gameFAQTask.
            if (webdialog != null && webdialog.isShowing()) {
                webdialog.dismiss();
                webdialog = null;
            }
            if (url != null) {
                webdialog = new WebViewDialog(PlayGame.this, url);
                webdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        webdialog = null;
                        pause_network(false);
                    }
                });
                webdialog.show();
            } else {
                webdialog = new AlertDialog.Builder(PlayGame.this, R.style.Theme_Retro8_Dialog)
                        .setIcon(android.R.drawable.ic_menu_info_details)
                        .setTitle(R.string.error)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                webdialog = null; // a later GameFAQs asks again
                                pause_network(false);
                            }
                        })
                        .setMessage(getString(R.string.connection_failed))
                        .create();
                webdialog.show();
            }

        }
    }

    /**
     * Full-screen dialog holding a WebView with JavaScript on, a Hide button at the top right, and
     * file downloads through DownloadManager.
     */
    static class WebViewDialog extends Dialog {
        WebView webview;
        Button button;
        RelativeLayout mainview;
        BroadcastReceiver receiver = null;
        String url;

        public WebViewDialog(final Context context, String url) {
            super(context, R.style.Theme_Retro8_Dialog);
            this.url = url;
            webview = new WebView(context);
            webview.setWebViewClient(new WebViewClient() {

                // Every link is loaded in this same WebView, and returning true keeps it from going to another app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                    view.loadUrl(newUrl);
                    return true;
                }

            });
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            webview.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    Toast.makeText(context, context.getString(R.string.downloading) + url, Toast.LENGTH_SHORT).show();
                    Uri uri = Uri.parse(url);
                    File file = new File(uri.getPath());
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // Downloads may use mobile data or Wi-Fi, go to the app's external files
                    // folder under the file's own name, and are hidden from the Downloads UI.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    request.setTitle(file.getName());
                    request.setVisibleInDownloadsUi(false);
                    request.setDestinationInExternalFilesDir(context, context.getExternalFilesDir(null).getName(), file.getName());
                    final long downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                    // The receiver is created and registered only once and keeps the first download's id.
                    if (receiver == null) {
                        receiver = new BroadcastReceiver() {
                            /**
                             * Reacts only to completion of the download it was made for, by comparing download ids.
                             */
                            public void onReceive(Context context, Intent intent) {
                                if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction()) && downloadId == intent.getLongExtra("extra_download_id", 0)) {
                                    Toast.makeText(context, context.getString(R.string.done), Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        context.registerReceiver(receiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
                    }
                }
            });
            webview.loadUrl(url);

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The content is built here around the WebView the constructor created, which has
            // already started loading url.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainview = new RelativeLayout(getContext());
            mainview.addView(webview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            button = new Button(getContext());
            button.setText(R.string.hide);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dismiss();
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mainview.addView(button, params);
            // Every key also goes to the WebView. Returning false lets the dialog handle it as
            // well, so Back still cancels the dialog because it is cancelable.
            setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    webview.onKeyDown(keyCode, event);
                    return false;
                }
            });
            setContentView(mainview);
            setCancelable(true);

        }
    }

}
