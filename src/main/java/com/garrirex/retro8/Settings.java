/*
 * Stores and reads the app's preference profiles in SharedPreferences, with one process-wide
 * instance bound to the "Main" file. setupDefaultPreferences first moves a legacy package-named
 * preferences file into Main through upgrade and copyPreference, then on first run writes
 * defaults, a device-specific key map and a default controller layout through setupController.
 * Controller layouts are kept as one Gson JSON map under a single key, and CheckControllerLayout,
 * replaceDefaultLayoutKeepingBackup and resetController each parse or rewrite that map.
 * getInstance(Context) must run before getInstance() and the internal-save helpers, because it
 * creates the singleton and records the external files directory they use. Purchase records live
 * in a JSON map kept through NativeInterface, not in preferences.
 */
package com.garrirex.retro8;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;
import com.garrirex.retro8.utils.Base64;
import com.playfab.ClientAPI;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class Settings {

    /**
     * The PREF_* strings are the literal keys stored in the preference XML files, so renaming one
     * makes existing stored values unreachable under the new name.
     */
    static public final String PREF_BLENDINGMODE = "BlendingMode";
    static public final String PREF_SCREEN_GAMMA = "Gamma";
    static public final String PREF_GLSHADER = "GLShader";
    static public final String PREF_RENDERER = "Renderer";
    static public final String PREF_SURFACEACCEL = "SurfaceAccel";
    static public final String DROPBOX_LINKED = "dropbox_linked";
    static public final String PREF_ADFREQ = "AdFreq";
    static public final String PREF_TURBOSPEED = "fastforward";
    static public final String PREF_VIBRATE = "vibratelevel";

    static public final String PREF_CHROMECAST_SCREEN = "ChromecastScreen";
    static public final String PREF_CHROMECAST_FPS = "ChromecastFPS";
    static public final String PREF_CHROMECAST = "Chromecast";
    static public final String PREF_INITIAL_LOAD = "initialLoad";
    static public final String PREF_DEFAULT_PROFILE = "defaultprofile";
    static public final String PREF_PROMPT = "prompt";
    static public final String PREF_ROMSDIR = "romsdir";
    static public final String PREF_GAME_EXT_LIST = "gameExtList";
    static public final String PREF_AUTO_SAVE = "autoSave";
    static public final String PREF_TRACKBALL = "trackball";
    static public final String PREF_ORIENTATION = "orientation";
    static public final String PREF_ACCELEROMETER = "accelerometer";
    static public final String PREF_SCREEN_MODE = "screenMode";
    static public final String PREF_SCREEN_CONTROLS = "screen_controls";
    static public final String PREF_CONTROLLERS = "Controls";
    static public final String PREF_CONTROLLER_NAME = "ControllerName";
    static public final String PREF_EULA = "eula";
    static public final String PREF_SOUND_ENABLED = "enable_sound";
    static public final String PREF_CONTROLLER1_FUNCTION = "Controller1Function";
    static public final String PREF_CONTROLLER2_FUNCTION = "Controller2Function";

    static public final String PREF_DATA_DISCLOSURE = "dataDisclosure";

    static public final String PREF_GGS_ENABLE_DRIVE = "ggs_enable_drive";
    static public final String PREF_GGS_SYNC_GAMES = "ggs_sync_games";
    static public final String PREF_GGS_ALWAYS_CONNECT = "ggs_connect";
    static public final String PREF_GGS_DRIVE_WIFI_ONLY = "ggs_wifi_only";
    static public final String PREF_GGS_SYNC_STATES = "ggs_sync_states";
    static public final String PREF_GGS_ALWAYS_ASK_TO_CONNECT = "ggs_connect_reminder";

    static public final String PREF_CODE_VERSION = "VersionCode";

    static public final String PREF_CONTROLLER_SAVE1 = "l1";
    static public final String PREF_CONTROLLER_SAVE2 = "l2";
    static public final String PREF_CONTROLLER_SAVE3 = "l3";
    static public final String PREF_CONTROLLER_LOAD1 = "s1";
    static public final String PREF_CONTROLLER_LOAD2 = "s2";
    static public final String PREF_CONTROLLER_LOAD3 = "s3";

    /**
     * Direction and button keys hold Android key codes; a device-specific variant of a key is
     * formed by appending ":" plus the input device descriptor, as setupNvidiaShield does.
     */
    static public final String PREF_CONTROLLER_UP = "up";
    static public final String PREF_CONTROLLER_DOWN = "down";
    static public final String PREF_CONTROLLER_LEFT = "left";
    static public final String PREF_CONTROLLER_RIGHT = "right";
    static public final String PREF_CONTROLLER_A_BUTTON = "abutton";
    static public final String PREF_CONTROLLER_B_BUTTON = "bbutton";
    static public final String PREF_CONTROLLER_START = "start";
    static public final String PREF_CONTROLLER_SELECT = "select";
    static public final String PREF_CONTROLLER_TURBO = "turbo";
    static public final String PREF_CONTROLLER_TURBO_TOGGLE = "turbo_toggle";

    public static final String PREF_CONTROLLER_UP_LEFT = "upleft";
    public static final String PREF_CONTROLLER_UP_RIGHT = "upright";
    public static final String PREF_CONTROLLER_DOWN_LEFT = "downleft";
    public static final String PREF_CONTROLLER_DOWN_RIGHT = "downright";
    public static final String PREF_CONTROLLER_MENU = "menu";
    public static final String PREF_CONTROLLER_CHEAT = "cheat";

    static public final String PREF_PURCHASE_RECORDED = "purchaseRecorded";

    static public final String PREF_LANGUAGE = "lang";

    static public final String PREF_USE_EMAIL = "useEmail";

    public static final String PREF_COLLAPSED_FEATURES = "collapsedFeatures";

    public static final String HIGHLIGHT_STORE = "highlightStore";

    static public final String DEFAULT_CONTROLLER_NAME = "Default";
    static public final String DEFAULT_PROFILE_NAME = "Main";

    /**
     * Sentinel default used by getString(String) to detect a missing key; a stored value equal to
     * this text is also treated as missing.
     */
    static public final String UNSET = "0xUNSET";
    static public final String DEFAULT_SHADER_DIRECTORY = "shaders";
    static public final String DEFAULT_GLSHADER = "-- Default --";
    static public final String DEFAULT_ORIENTATION = "0";
    /**
     * These defaults match the codes that setupDefaultKeys writes.
     */
    static public final int DEFAULT_CONTROLLER_UP = KeyEvent.KEYCODE_DPAD_UP;
    static public final int DEFAULT_CONTROLLER_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    static public final int DEFAULT_CONTROLLER_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    static public final int DEFAULT_CONTROLLER_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    static public final int DEFAULT_CONTROLLER_A_BUTTON = KeyEvent.KEYCODE_BUTTON_A;
    static public final int DEFAULT_CONTROLLER_B_BUTTON = KeyEvent.KEYCODE_BUTTON_B;
    static public final int DEFAULT_CONTROLLER_START = KeyEvent.KEYCODE_BUTTON_START;
    static public final int DEFAULT_CONTROLLER_SELECT = KeyEvent.KEYCODE_BUTTON_SELECT;
    static public final int DEFAULT_CONTROLLER_TURBO = KeyEvent.KEYCODE_BUTTON_R2;
    static public final int DEFAULT_CONTROLLER_MENU = KeyEvent.KEYCODE_BUTTON_L2;
    static public final int DEFAULT_SCREEN_SIZE = 3;
    static public final boolean DEFAULT_TRACKBALL = true;
    static public final int DEFAULT_GAMMA = 50;
    static public final int DEFAULT_VIBRATE = 4;
    static public final int DEFAULT_TURBOSPEED = 30;

    static public final int FUNCTION_GAMEPAD = 0;
    static public final int FUNCTION_ZAPPER = 1;

    public static final int RENDERER_TYPE_SOFTWARE = 1;
    public static final int RENDERER_TYPE_OPENGL = 2;

    public static final int SCREEN_NORMAL = 1;
    public static final int SCREEN_SCALED = 2;
    public static final int SCREEN_STRETCHED = 3;
    public static final int SCREEN_WIDESCREEN = 4;
    public static final int SCREEN_FOUR_THREE = 5;

    public static final int CONTROLLER_TYPE_MOGA = -1;
    public static final int CONTROLLER_TYPE_IXRILIA = -2;


    // Shaders
    public static final int SHADER_NONE = 0;
    public static final int SHADER_LINEAR_BLOCK = 1;
    public static final int SHADER_CRT_SCANLINE = 2;
    public static final int SHADER_SMOOTH_BLENDED = 3;
    public static final int SHADER_HQ_CURVE = 4;

    public static final int BLENDINGMODE_LINEAR = 1;
    public static final int BLENDINGMODE_NEAREST = 2;

    public static final int SHADER_VERSION = 1;

    static public final String SKU_NONE_NAME = "none";
    /**
     * Codes come from String.hashCode, whose algorithm is fixed by the Java specification, so they
     * stay the same across runs and can serve as the Integer keys of the purchase map.
     */
    static public final int SKU_NONE_CODE = (int) SKU_NONE_NAME.hashCode();
    static public final String SKU_FULLAPP_NAME = "fullversion";
    static public final int SKU_FULLAPP_CODE = (int) SKU_FULLAPP_NAME.hashCode();

    /**
     * SKU_NAMES and SKU_CODES are parallel arrays: index i of one belongs to index i of the other,
     * so their orders must change together.
     */
    static public final String SKU_NAMES[] = {SKU_FULLAPP_NAME, SKU_NONE_NAME};
    static public final int SKU_CODES[] = {SKU_FULLAPP_CODE, SKU_NONE_CODE};

    static public final String SKU_GAMES[] = {};

    /**
     * The file this instance's getX and setX methods read and write, fixed at construction.
     */
    protected SharedPreferences ourPreferences;
    /**
     * Null until getInstance(Context) runs for the first time.
     */
    protected static Settings ourInstance;
    /**
     * External files directory captured by the first getInstance(Context) call;
     * getInternalDirectory returns it, so it is null before that call, and also null when external
     * storage is unavailable.
     */
    private static File supergnes_dir = null;
    public ClientAPI playfab;

    /**
     * Lazily resolved by getPreferencesDir and reused afterwards.
     */
    private File mPreferencesDir;

    static final int GGS_RC_SIGN_IN = 9001;

    @SuppressWarnings("unchecked")
    public void copyPreference(String old, String newp) {

        SharedPreferences src = context.getSharedPreferences(old, Context.MODE_PRIVATE);
        SharedPreferences dest = context.getSharedPreferences(newp, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = dest.edit();

        Map<String, ?> prefsMap = src.getAll();

        for (String key : prefsMap.keySet()) {
            Object m = prefsMap.get(key);
            if (m != null) {
                if (m instanceof Integer) {
                    editor.putInt(key, (int) m);
                } else if (m instanceof String) {
                    editor.putString(key, (String) m);
                } else if (m instanceof Long) {
                    editor.putLong(key, (long) m);
                } else if (m instanceof Boolean) {
                    editor.putBoolean(key, (boolean) m);
                } else if (m instanceof Float) {
                    editor.putFloat(key, (float) m);
                }
            }
        }

        // commit writes synchronously, so by the time upgrade goes on to delete the legacy file
        // the copied Main file is already on disk.
        editor.commit();
    }

    /**
     * Builds the profile name list: Main always comes first, then each .xml file in the
     * preferences directory with its extension removed, skipping package-named files, Main.xml and
     * names containing "playfab", "prefs" or "Prefs". For files Main.xml, Kids.xml and
     * playfab_x.xml the result is ["Main", "Kids"]; the order of the remaining names follows
     * File.list.
     */
    public String[] getPreferences() {
        List<String> prefs = new ArrayList<String>();

        prefs.add(DEFAULT_PROFILE_NAME);

        // File.list returns null when the directory does not exist or cannot be read, which the
        // check below turns into a list holding only Main.
        String[] files = getPreferencesDir().list();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String file = files[i];

                if (file.endsWith(".xml")) {
                    if (!file.contains((context.getPackageName()))) {
                        if (!file.equals((DEFAULT_PROFILE_NAME + ".xml"))) {
                            if (!file.contains(("playfab"))) {
                                if (!file.contains(("prefs"))) {
                                    if (!file.contains(("Prefs"))) {
                                        // Removes the four-character ".xml" suffix, so "Kids.xml"
                                        // becomes "Kids".
                                        file = file.substring(0, file.length() - 4);
                                        prefs.add(file);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return prefs.toArray(new String[prefs.size()]);
    }

    protected Context context;

    /**
     * Each instance creates its own ClientAPI, so every call to getCurrentProfile also creates
     * one.
     */
    public Settings(Context context, SharedPreferences pref) {
        this.context = context;
        this.ourPreferences = pref;

        playfab = new ClientAPI(context);

    }

    public SharedPreferences getPreference() {
        return ourPreferences;
    }

    /**
     * The profile name is the preference file name without ".xml"; Android creates the file on the
     * first committed write.
     */
    public SharedPreferences getPreference(String profileName) {
        return context.getSharedPreferences(profileName, Context.MODE_PRIVATE);
    }

    /**
     * Checks the XML file on disk, so a profile reports true only after something has been
     * committed to it.
     */
    public boolean PreferenceExists(String profileName) {
        return new File(getPreferencesDir(), profileName + ".xml").exists();
    }

    /**
     * Returns initialLoad as read before any writes: true means defaults were written on an
     * earlier run, false means this call has just written them. upgrade runs first, so a migrated
     * legacy file that already held initialLoad counts as initialised.
     */
    public boolean setupDefaultPreferences() {
        upgrade();
        SharedPreferences settings = context.getSharedPreferences(DEFAULT_PROFILE_NAME,
                Context.MODE_PRIVATE);

        boolean init = settings.getBoolean(PREF_INITIAL_LOAD, false);
        if (!init) {
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean(PREF_INITIAL_LOAD, true);
            editor.putString(PREF_DEFAULT_PROFILE, DEFAULT_PROFILE_NAME);
            editor.putBoolean(PREF_AUTO_SAVE, true);
            editor.putBoolean(PREF_SOUND_ENABLED, true);
            editor.putBoolean(HIGHLIGHT_STORE, false);

            // The ROM directory starts at the root of external storage.
            String romPath = Environment.getExternalStorageDirectory().getPath();
            editor.putString(PREF_ROMSDIR, romPath);
            editor.putString(PREF_ORIENTATION, DEFAULT_ORIENTATION);
            editor.putBoolean(PREF_TRACKBALL, DEFAULT_TRACKBALL);
            editor.putInt(PREF_VIBRATE, DEFAULT_VIBRATE);
            editor.putInt(PREF_TURBOSPEED, DEFAULT_TURBOSPEED);

            editor.putString(PREF_CONTROLLER_NAME, DEFAULT_CONTROLLER_NAME);

            // On-screen controls start enabled unless the device is in television UI mode.
            editor.putBoolean(PREF_SCREEN_CONTROLS, !isAndroidTV(context));

            editor.putBoolean(Settings.PREF_GGS_ALWAYS_CONNECT, false);
            editor.putBoolean(Settings.PREF_GGS_ENABLE_DRIVE, false);
            editor.putBoolean(Settings.PREF_GGS_DRIVE_WIFI_ONLY, true);
            editor.putBoolean(Settings.PREF_GGS_SYNC_GAMES, true);
            editor.putBoolean(Settings.PREF_GGS_SYNC_STATES, true);
            editor.putBoolean(Settings.PREF_GGS_ALWAYS_ASK_TO_CONNECT, true);

            // One week from now
            Date now = new Date();
            // 60 * 60 * 24 * 7 * 1000 = 604,800,000 ms, which is added to the current time to give
            // the first ad timestamp.
            long timeToAdd = 60 * 60 * 24 * 7 * 1000L;
            editor.putLong(PREF_ADFREQ, now.getTime() + timeToAdd);

            // Exactly one key map is applied, chosen in order: the device-prefix check, then
            // television mode, then the defaults; setupXperiaKeys writes no turbo or menu keys.
            if (isXperia()) {
                setupXperiaKeys(editor);
            } else if (isAndroidTV(context)) {
                setupAndroidTVKeys(editor);
            } else {
                setupDefaultKeys(editor);
            }

            editor.putInt(PREF_RENDERER, RENDERER_TYPE_OPENGL);

            // Runs after the key map so that the turbo and menu values it writes replace those the
            // map wrote.
            if (isNvidiaShield()) {
                setupNvidiaShield(editor);
            }

            editor.commit();

            // Called after commit; it writes the default layout map only when no controller map is
            // stored yet.
            setupController();
        }

        return init;
    }

    /**
     * Maps "Default" and "Transparent" to the first two entries of the controller_skin_resources
     * string array, which must therefore hold at least two items.
     */
    HashMap<String, String> getDefaultControllerSkins() {

        String[] skinResources = context.getResources().getStringArray(
                R.array.controller_skin_resources);

        HashMap<String, String> controller_skins = new HashMap<String, String>();

        controller_skins.put(DEFAULT_CONTROLLER_NAME, skinResources[0]);
        controller_skins.put("Transparent", skinResources[1]);

        return controller_skins;
    }

    /**
     * Resets all layouts to the default when the stored JSON cannot be parsed, the map is empty,
     * an entry is null, or a present portrait or landscape layout has screenSizeType 0, no layout
     * items, or a controllerUri that cannot be opened. With no stored value Gson returns null and
     * nothing is reset.
     */
    void CheckControllerLayout() {
        Context context = this.context;
        SharedPreferences settings = context.getSharedPreferences(
                DEFAULT_PROFILE_NAME, Context.MODE_PRIVATE);
        String stringControllers = settings.getString(PREF_CONTROLLERS, null);

        HashMap<String, ScreenLayoutPackage> controllers = null;
        boolean resetControllers = false;
        try {
            controllers = new Gson().fromJson(
                    stringControllers,
                    new TypeToken<HashMap<String, ScreenLayoutPackage>>() {
                    }.getType());
        } catch (Exception e) {
            resetControllers = true;
        }

        if (controllers != null && controllers.size() > 0) {
            for (Map.Entry<String, ScreenLayoutPackage> entry : controllers
                    .entrySet()) {
                ScreenLayoutPackage p = entry.getValue();
                if (p != null) {
                    // A null portrait or landscape layout is accepted; only layouts that are
                    // present get validated.
                    if (p.portraitLayout != null
                            && (p.portraitLayout.screenSizeType == 0
                            || p.portraitLayout.layoutItems == null || p.portraitLayout.layoutItems
                            .size() <= 0)) {
                        resetControllers = true;
                        break;
                    } else if (p.portraitLayout != null) {
                        try {
                            // The stream is opened and closed only to probe that the URI is
                            // readable; any exception, including one from a missing or malformed
                            // URI, marks the map for reset.
                            InputStream open = this.context
                                    .getContentResolver().openInputStream(
                                            Uri.parse(p.portraitLayout.controllerUri));
                            open.close();
                        } catch (Exception e) {
                            resetControllers = true;
                            break;
                        }
                    }

                    if (p.landscapeLayout != null
                            && (p.landscapeLayout.screenSizeType == 0
                            || p.landscapeLayout.layoutItems == null || p.landscapeLayout.layoutItems
                            .size() <= 0)) {
                        resetControllers = true;
                        break;
                    } else if (p.landscapeLayout != null) {
                        try {
                            InputStream open = this.context
                                    .getContentResolver().openInputStream(
                                            Uri.parse(p.landscapeLayout.controllerUri));
                            open.close();
                        } catch (Exception e) {
                            resetControllers = true;
                            break;
                        }
                    }
                } else {
                    resetControllers = true;
                    break;
                }
            }
        } else if (controllers != null) {
            // An empty controller map is reset to the defaults
            resetControllers = true;
        }

        // resetController replaces the whole map, so valid custom layouts are discarded along with
        // the failing one.
        if (resetControllers) {
            resetController();
        }
    }

    public void UpgradeControllerLayouts() {
    }

    /**
     * Saves the current "Default" entry as "Default Backup", overwriting any earlier backup, then
     * stores a fresh default layout under "Default". Does nothing when no map is stored or the
     * stored JSON cannot be parsed.
     */
    void replaceDefaultLayoutKeepingBackup() {

        Context context = this.context;
        SharedPreferences settings = context.getSharedPreferences(
                DEFAULT_PROFILE_NAME, Context.MODE_PRIVATE);
        String stringControllers = settings.getString(PREF_CONTROLLERS, null);

        HashMap<String, ScreenLayoutPackage> controllers = null;
        try {
            controllers = new Gson().fromJson(
                    stringControllers,
                    new TypeToken<HashMap<String, ScreenLayoutPackage>>() {
                    }.getType());

        } catch (Exception e) {
        }

        if (controllers != null) {
            ScreenLayoutPackage p = controllers.get(DEFAULT_CONTROLLER_NAME);
            if (p != null) {
                controllers.put(DEFAULT_CONTROLLER_NAME + " Backup", p);
            }

            p = getDefaultController();

            controllers.put(DEFAULT_CONTROLLER_NAME, p);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_CONTROLLERS,
                    new Gson().toJson(controllers));

            editor.commit();

        }

    }

    /**
     * The key is removed and committed first so that setupController finds no value and writes a
     * map holding only the default layout.
     */
    void resetController() {
        SharedPreferences settings = context.getSharedPreferences(
                DEFAULT_PROFILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove(PREF_CONTROLLERS);
        editor.commit();

        setupController();

    }

    /**
     * Writes a map holding only the default layout when no controller map is stored; an existing
     * map, even an empty one, is left untouched.
     */
    private void setupController() {

        SharedPreferences settings = context.getSharedPreferences(
                DEFAULT_PROFILE_NAME, Context.MODE_PRIVATE);

        String json = settings.getString(PREF_CONTROLLERS, null);

        if (json == null) {
            HashMap<String, ScreenLayoutPackage> map = new HashMap<String, ScreenLayoutPackage>();

            ScreenLayoutPackage l = getDefaultController();

            map.put(Settings.DEFAULT_CONTROLLER_NAME, l);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_CONTROLLERS, new Gson().toJson(map));
            editor.commit();
        }
    }

    /**
     * The default layout is whatever the ScreenLayoutPackage constructor produces.
     */
    ScreenLayoutPackage getDefaultController() {
        return new ScreenLayoutPackage();
    }


    /**
     * Resolves the shared_prefs directory next to the app's files directory, where Android keeps
     * SharedPreferences XML files; the path keeps its ".." segment.
     */
    File getPreferencesDir() {
        if (mPreferencesDir == null) {
            mPreferencesDir = new File(context.getFilesDir(), "../shared_prefs");
        }

        return mPreferencesDir;
    }

    /**
     * Runs on every setupDefaultPreferences call but does nothing once Main.xml exists. Otherwise
     * it copies a "<package>_preferences" file into Main, marks Main as the default profile and
     * deletes the legacy file.
     */
    private void upgrade() {

        // Already in the current format.
        File newPrefs = new File(getPreferencesDir(), "Main.xml");
        if (newPrefs.exists()) {
            return;
        }

        // Otherwise try to find a file matching the previous format, if any.
        final String fileName = context.getPackageName() + "_preferences.xml";
        File oldPrefs = new File(getPreferencesDir(), fileName);
        if (oldPrefs.exists()) {
            copyPreference(
                    context.getPackageName() + "_preferences", "Main");
            SharedPreferences.Editor editor = context.getSharedPreferences(DEFAULT_PROFILE_NAME, Context.MODE_PRIVATE)
                    .edit();
            editor.putString(PREF_DEFAULT_PROFILE, DEFAULT_PROFILE_NAME);
            editor.commit();
            oldPrefs.delete();
        }
    }

    /**
     * Device checks compare fixed prefixes of the Build device and model strings.
     */
    static boolean isXperia() {
        return Build.DEVICE.startsWith("R800");
    }

    static boolean isNvidiaShield() {
        return Build.MODEL.startsWith("SHIELD");
    }

    /**
     * Matches the text anywhere in the kernel version string reported by the "os.version" system
     * property.
     */
    static boolean isCyanogenmod() {
        return System.getProperty("os.version").contains("cyanogenmod");
    }

    /**
     * Opens the default EGL display, asks for one config with 5/6/5 RGB bits that can render
     * OpenGL ES 2, terminates the display again and reports whether any config matched.
     * num_configs starts at zero, so a failed eglChooseConfig yields false.
     */
    static boolean SupportsGL2ES() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);

        // 4 is EGL_OPENGL_ES2_BIT
        int[] configSpec = new int[]{EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE,
                6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_RENDERABLE_TYPE,
                4, EGL10.EGL_NONE};

        EGLConfig[] config = new EGLConfig[1];

        int[] num_configs = new int[1];

        egl.eglChooseConfig(display, configSpec, config, 1, num_configs);

        egl.eglTerminate(display);

        if (num_configs[0] > 0)
            return true;
        else
            return false;
    }

    static void setupDefaultKeys(Editor editor) {

        editor.putInt(PREF_CONTROLLER_UP, KeyEvent.KEYCODE_DPAD_UP);
        editor.putInt(PREF_CONTROLLER_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        editor.putInt(PREF_CONTROLLER_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        editor.putInt(PREF_CONTROLLER_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        editor.putInt(PREF_CONTROLLER_A_BUTTON, KeyEvent.KEYCODE_BUTTON_A);
        editor.putInt(PREF_CONTROLLER_B_BUTTON, KeyEvent.KEYCODE_BUTTON_B);
        editor.putInt(PREF_CONTROLLER_START, KeyEvent.KEYCODE_BUTTON_START);
        editor.putInt(PREF_CONTROLLER_SELECT, KeyEvent.KEYCODE_BUTTON_SELECT);
        editor.putInt(PREF_CONTROLLER_TURBO, KeyEvent.KEYCODE_BUTTON_R2);
        editor.putInt(PREF_CONTROLLER_MENU, KeyEvent.KEYCODE_BUTTON_L2);
    }

    /**
     * Compared with the defaults, A and B are swapped, and start and select are mapped to the
     * right and left thumb-stick clicks.
     */
    static void setupAndroidTVKeys(Editor editor) {

        editor.putInt(PREF_CONTROLLER_UP, KeyEvent.KEYCODE_DPAD_UP);
        editor.putInt(PREF_CONTROLLER_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        editor.putInt(PREF_CONTROLLER_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        editor.putInt(PREF_CONTROLLER_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        editor.putInt(PREF_CONTROLLER_A_BUTTON, KeyEvent.KEYCODE_BUTTON_B);
        editor.putInt(PREF_CONTROLLER_B_BUTTON, KeyEvent.KEYCODE_BUTTON_A);
        editor.putInt(PREF_CONTROLLER_START, KeyEvent.KEYCODE_BUTTON_THUMBR);
        editor.putInt(PREF_CONTROLLER_SELECT, KeyEvent.KEYCODE_BUTTON_THUMBL);
        editor.putInt(PREF_CONTROLLER_TURBO, KeyEvent.KEYCODE_BUTTON_R2);
        editor.putInt(PREF_CONTROLLER_MENU, KeyEvent.KEYCODE_BUTTON_L2);
    }

    /**
     * A maps to BACK and B maps to DPAD_CENTER.
     */
    static void setupXperiaKeys(Editor editor) {
        editor.putInt(PREF_CONTROLLER_UP, KeyEvent.KEYCODE_DPAD_UP);
        editor.putInt(PREF_CONTROLLER_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        editor.putInt(PREF_CONTROLLER_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        editor.putInt(PREF_CONTROLLER_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        editor.putInt(PREF_CONTROLLER_A_BUTTON, KeyEvent.KEYCODE_BACK);
        editor.putInt(PREF_CONTROLLER_B_BUTTON, KeyEvent.KEYCODE_DPAD_CENTER);
        editor.putInt(PREF_CONTROLLER_START, KeyEvent.KEYCODE_BUTTON_START);
        editor.putInt(PREF_CONTROLLER_SELECT, KeyEvent.KEYCODE_BUTTON_SELECT);
    }

    /**
     * Finds the first external input device whose name contains the checked text and writes its
     * direction and button keys with ":" plus its descriptor appended, for example "up:" +
     * descriptor, so they apply only to that device. Turbo and menu are written to the plain keys,
     * and the loop stops after the first match.
     */
    static void setupNvidiaShield(Editor editor) {
        InputDevice[] devs = ControllerKeys.getExternalDevices();
        for (int i = 0; i < devs.length; i++) {
            if (devs[i].getName().contains("NVIDIA")) {
                String appendix = ":" + ControllerKeys.getInputDeviceDescriptor(devs[i]);
                editor.putInt(Settings.PREF_CONTROLLER_UP + appendix, KeyEvent.KEYCODE_DPAD_UP);
                editor.putInt(Settings.PREF_CONTROLLER_DOWN + appendix, KeyEvent.KEYCODE_DPAD_DOWN);
                editor.putInt(Settings.PREF_CONTROLLER_LEFT + appendix, KeyEvent.KEYCODE_DPAD_LEFT);
                editor.putInt(Settings.PREF_CONTROLLER_RIGHT + appendix, KeyEvent.KEYCODE_DPAD_RIGHT);
                editor.putInt(Settings.PREF_CONTROLLER_A_BUTTON + appendix, KeyEvent.KEYCODE_BUTTON_B);
                editor.putInt(Settings.PREF_CONTROLLER_B_BUTTON + appendix, KeyEvent.KEYCODE_BUTTON_A);
                editor.putInt(Settings.PREF_CONTROLLER_START + appendix, KeyEvent.KEYCODE_BUTTON_THUMBR);
                editor.putInt(Settings.PREF_CONTROLLER_SELECT + appendix, KeyEvent.KEYCODE_BUTTON_THUMBL);


                editor.putInt(Settings.PREF_CONTROLLER_TURBO, KeyEvent.KEYCODE_BUTTON_R1);
                editor.putInt(Settings.PREF_CONTROLLER_MENU, KeyEvent.KEYCODE_BUTTON_L1);
                break;
            }
        }
    }

    /**
     * Returns null until getInstance(Context) has run.
     */
    public static Settings getInstance() {
        return ourInstance;
    }

    public static Settings getInstance(Context context) {
        // The singleton keeps the application context rather than the caller's context.
        Context appContext = context.getApplicationContext();

        if (ourInstance == null) {
            ourInstance = new Settings(appContext, appContext.getSharedPreferences(
                    DEFAULT_PROFILE_NAME, Context.MODE_PRIVATE));
        }

        if (supergnes_dir == null) {
            supergnes_dir = context.getExternalFilesDir(null);
        }

        return ourInstance;
    }

    /**
     * Needs getInstance(Context) to have run, since getInstance() is dereferenced. Each call
     * returns a new Settings bound to the Main file rather than the singleton.
     */
    public static Settings getCurrentProfile(Context context) {
        context = context.getApplicationContext();

        getInstance().getString(PREF_DEFAULT_PROFILE, DEFAULT_PROFILE_NAME);

        return new Settings(context, context.getSharedPreferences(
                DEFAULT_PROFILE_NAME, Context.MODE_PRIVATE));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return ourPreferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return ourPreferences.getInt(key, defaultValue);
    }

    /**
     * Each setter commits on its own, so every call performs a synchronous disk write.
     */
    public void setInt(String key, int value) {
        ourPreferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return ourPreferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        ourPreferences.edit().putLong(key, value).commit();
    }

    public void setBoolean(String key, boolean value) {
        ourPreferences.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return ourPreferences.getString(key, defaultValue);
    }

    /**
     * Throws IllegalStateException when the key is absent or stores the UNSET sentinel; use the
     * two-argument form when a fallback is acceptable.
     */
    public String getString(String key) {
        String val = ourPreferences.getString(key, UNSET);
        if (val.equals(UNSET)) {
            throw new IllegalStateException();
        } else {
            return val;
        }
    }

    public void setString(String key, String value) {
        ourPreferences.edit().putString(key, value).commit();
    }

    public void setGameExtList(String extList) {
        setString(PREF_GAME_EXT_LIST, extList);
    }

    /**
     * Keeps only the last path component and places it in the internal directory:
     * "/sdcard/roms/game.sav" becomes "<external files dir>/game.sav". If getInstance(Context) has
     * not run yet, the directory is null and java.io.File resolves the name on its own.
     */
    public static File getInternalSaveFile(File otherFile) {
        String path = otherFile.getAbsolutePath();
        int lastFileDirPos = path.lastIndexOf(File.separator);
        boolean hasFileName = lastFileDirPos > 0;
        if (hasFileName) {
            path = path.substring(lastFileDirPos + 1);
        }
        File directory = getInternalDirectory();
        return new File(directory, path);
    }

    public static String getInternalSavePath(String otherPath) {
        return getInternalSaveFile(new File(otherPath)).getAbsolutePath();
    }

    static File getInternalDirectory() {
        return supergnes_dir;
    }

    /**
     * Returns false when the UI mode service is unavailable.
     */
    static boolean isAndroidTV(Context context) {
        UiModeManager modeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (modeManager != null) {
            return modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        }
        return false;
    }

    static File getDatabasePath(Context context) {
        return new File(context.getExternalFilesDir(null) + "/supergnes.db");
    }

    /**
     * Requires API level 19 or later and a device that is not in television UI mode.
     */
    static boolean isChromecastEnabled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isAndroidTV(context);
    }

    /**
     * Returns the stored string for a purchase code, or null when no data is stored, the stored
     * JSON cannot be parsed, or the code is absent; Gson turns the JSON object's string keys into
     * Integer keys.
     */
    String getPurchase(int code) {
        String purchases = NativeInterface.getData(context);
        if (purchases == null) {
            return null;
        }

        HashMap<Integer, String> p;

        try {
            p = new Gson().fromJson(purchases, new TypeToken<HashMap<Integer, String>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            return null;
        }

        return p.containsKey(code) ? p.get(code) : null;

    }

    /**
     * Read-modify-write of the whole map: an existing entry for the code is replaced, and
     * unreadable stored data is replaced by a map holding only this entry. Returns whether the
     * code is now recorded as purchased.
     */
    boolean setPurchase(int code, String data) {
        HashMap<Integer, String> p;

        Gson gson = new Gson();

        String purchases = NativeInterface.getData(context);
        if (purchases == null) {
            p = new HashMap<Integer, String>();
        } else {
            try {
                p = gson.fromJson(purchases, new TypeToken<HashMap<Integer, String>>() {
                }.getType());
            } catch (JsonSyntaxException e) {

                p = new HashMap<Integer, String>();
            }
        }

        // put replaces any earlier entry for the same code.
        p.put(code, data);

        purchases = gson.toJson(p);

        NativeInterface.setData(context, purchases);

        // Reads the value back through getPurchase, so the result is true only if the data just
        // stored for this code is exactly "true".
        return "true".equals(getPurchase(code));
    }

    /**
     * Returns the installed package's versionCode, or 0 when it is not installed, so an installed
     * package whose versionCode is 0 looks the same as a missing one.
     */
    static int isPackageInstalled(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(appName,
                    PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return 0;
    }

    /**
     * MD5 hashes the string's bytes in the platform default charset and Base64-encodes the digest;
     * if MD5 is unavailable, the input is returned unchanged.
     */
    static String dataDigest(String dataString) {
        String result = dataString;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(dataString.getBytes());
            byte[] digest = md5.digest();

            result = Base64.encode(digest);

        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

    /**
     * Returns an unbuilt builder with the Games API and scope and the Drive app-folder scope; the
     * caller adds callbacks and calls build.
     */
    public static GoogleApiClient.Builder getGoogleApiClient(Context context) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER);
        return builder;
    }
}
