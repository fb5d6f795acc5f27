/*
 * Loads controller profiles from an XML settings file and answers lookups by device name and
 * device type. loadConfigurations reads the bundled asset and a stored file opened through
 * AppContextHolder, and passes each one to parseConfigs. parseConfigs is a pull-parser state
 * machine: it checks element depth, resolves button, key and axis names to int constants by
 * reflection, and builds one ParsedDeviceConfig per valid HIDDeviceConfig element. findConfig
 * reads the shared static sets, searching the user set first and then the two loaded sets, and
 * picks between their matches by file version and the default entry's override flag. The loaders
 * must run before findConfig can return loaded profiles; each loader keeps its set once it
 * succeeds and skips parsing again.
 */
package com.ixrilia.zc.mapping;

import android.app.Application;
import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.ixrilia.app.AppContextHolder;

/**
 * All members are static, so the loaded sets and versions are process-wide state shared by every
 * caller.
 */
public class DeviceConfigLoader {

    private static final String TAG = "e";

    /**
     * Profiles searched before the loaded sets. Any iteration over it must hold its monitor, as
     * findConfig does, because a synchronized set only locks single calls and not a whole loop.
     */
    private static final Set<ControllerProfile> userConfigs = Collections.synchronizedSet(new HashSet<ControllerProfile>());

    /**
     * Profiles parsed from the bundled asset. The field is null until loadDefaultConfiguration
     * succeeds and is set back to null when a load fails, so null means not loaded and findConfig
     * skips it.
     */
    private static Set<ControllerProfile> defaultConfigs;
    /**
     * Follows the same null rule as defaultConfigs, for the stored file filled by
     * loadConfigurationFromQSApp.
     */
    private static Set<ControllerProfile> qsAppConfigs;
    /**
     * File version of the parsed asset. It is 0 when not loaded and -1 if the file parsed but had
     * no FileVersionNumber element; findConfig compares it with qsAppVersion.
     */
    private static int defaultVersion;
    /**
     * Version of the stored file, with the same possible values as defaultVersion.
     */
    private static int qsAppVersion;
    /**
     * Maps the deviceType attribute text to the type numbers that findConfig accepts; text not in
     * the map makes the parser mark the entry invalid.
     */
    private static Map<String, Integer> deviceTypeNames = new HashMap<String, Integer>();


    static {
        Collections.unmodifiableSet(userConfigs);
        // Keys are matched case-sensitively by Map.get, so for example "Gamepad" is not a known
        // type.
        deviceTypeNames.put("gamepad", 0);
        deviceTypeNames.put("keyboard", 1);
        deviceTypeNames.put("arcade", 2);
    }


    /**
     * Searches a controller profile for the given InputDevice name and device type. The user
     * configurations are searched first. Otherwise the configurations of Ixrilia's QSApp and the
     * default configurations are searched; when both contain a match, the QSApp profile is
     * returned only if its file version is newer and the default profile enables override.
     *
     * @param strDeviceName The InputDevice name.
     * @param deviceType The device type: 0 gamepad, 1 keyboard, 2 arcade.
     * @return return the {@link ControllerProfile}, null if not found.
     */
    public static ControllerProfile findConfig(String strDeviceName, int deviceType) {
        Log.i(TAG, "findForInputDeviceName(" + strDeviceName + "," + deviceType + ")");
        // The name is compared with equals against every candidate, so a null name is rejected
        // before any search starts.
        if (strDeviceName == null) {
            throw new IllegalArgumentException("name is null.");
        }
        // Only the three types in deviceTypeNames are valid; for example 3 or -1 throws here
        // instead of returning null.
        if (deviceType != 0
                && deviceType != 1
                && deviceType != 2) {
            throw new IllegalArgumentException("deviceType is a invalid value.");
        }
        // The loop runs inside synchronized (userConfigs) because iterating a synchronized set
        // requires holding its lock. Iteration follows HashSet order, so if two user profiles of
        // one type list the same name, which one is found is unspecified.
        synchronized (userConfigs) {
            for (ControllerProfile config : userConfigs) {
                if (config.getDeviceType() == deviceType) {
                    Log.i(TAG, "configure devicename set = " + config.getNames());
                    for(String name:config.getNames()){
                        Log.i(TAG, "configure devicename = " + name);
                        // This is an exact, case-sensitive match. The first user profile that
                        // matches is returned at once, and the loaded sets are not consulted.
                        if( strDeviceName.equals(name)) {
                            Log.i(TAG, "return user configure devicename = " + name);
                            return config;
                        }
                    }
                }
            }
        }
        // Unlike a user match, a match here is only remembered, because the final choice depends
        // on whether the default set also matches.
        ControllerProfile qsAppResult = null;
        if (qsAppConfigs != null) { // we cache the qsAppConfigure only when it is exist
            synchronized (qsAppConfigs) {
                for (ControllerProfile config : qsAppConfigs) {
                    if(config.getDeviceType() == deviceType) {
                        Log.i(TAG, "qsappConfigure devicename set = " + config.getNames());
                        for(String name:config.getNames()){
                            Log.i(TAG, "qsappConfigure devicename = " + name);
                            if( strDeviceName.equals(name)) {
                                Log.i(TAG, "match qsappConfigure devicename = " + name);
                                qsAppResult = config;
                                // break leaves only the name loop; the check below then leaves the
                                // profile loop, so the first matching profile is kept.
                                break;
                            }
                        }
                        if(qsAppResult != null) {
                            break;
                        }
                    }
                }
            }
        }
        // This set is searched the same way as the QSApp set, keeping the first default profile of
        // this type that lists the name.
        ControllerProfile defaultResult = null;
        if (defaultConfigs != null) { // we cache the defaultConfigure only when it is exist
            synchronized (defaultConfigs) {
                for (ControllerProfile config : defaultConfigs) {
                    if(config.getDeviceType() == deviceType) {
                        Log.i(TAG, "defaultConfigure devicename set = " + config.getNames());
                        for(String name:config.getNames()){
                            Log.i(TAG, "defaultConfigure devicename = " + name);
                            if (strDeviceName.equals(name)) {
                                Log.i(TAG, "match defaultConfigure devicename = " + name);
                                defaultResult = config;
                                break;
                            }
                        }
                        if(defaultResult != null) {
                            break;
                        }
                    }
                }
            }
        }

        // When both sets match, the QSApp profile wins only if its file version is strictly
        // greater and the matching default entry allows override. For example, QSApp 5 and default
        // 3 with EnableOverride true give the QSApp profile. Equal versions 3 and 3, or
        // EnableOverride false, give the default one.
        if (null != defaultResult && null != qsAppResult) {
            if (qsAppVersion > defaultVersion) {
                // The instanceof test guards the cast. Entries added by parseConfigs are
                // ParsedDeviceConfig objects, and their enableOverride is true when the file has
                // no EnableOverride element.
                if (defaultResult instanceof ParsedDeviceConfig && ((ParsedDeviceConfig) defaultResult).enableOverride) {
                    Log.i(TAG,
                            "return QSApp configure because QSApp's version is new and override is enabled");
                    return qsAppResult;
                }
            }
            Log.i(TAG, "return default configure because QSApp's version is old or override is disabled.");
            return defaultResult;
        }



        // Reached when one loaded set matched or neither did; a null result means no profile of
        // this type lists the name.
        if (null != qsAppResult) {
            Log.i(TAG, "return QSApp configure.");
            return qsAppResult;
        } else if (null != defaultResult) {
            Log.i(TAG, "return default configure.");
            return defaultResult;
        } else {
            Log.i(TAG, "DeviceName (" + strDeviceName + "," + deviceType
                    + ") not found. return null.");
            return null;
        }
    }


    /**
     * The initialization method. This loads the default configuration from the asset file
     * and the configuration stored by the local QSApp.
     */
    public static boolean loadConfigurations() {
        boolean success = true;

        // The loader call sits on the left of && so it always runs. Written the other way round, a
        // failed default load would skip the QSApp load. The result is true only if both loads
        // succeed.
        success = loadDefaultConfiguration() && success;
        success = loadConfigurationFromQSApp() && success;

        return success;
    }

    /**
     * Parses the bundled asset into defaultConfigs once; a later call returns true without parsing
     * again while the set is non-null. It returns false when no Application is available or
     * parsing fails, and leaves defaultConfigs null so the next call tries again.
     */
    public static boolean loadDefaultConfiguration() {
        Log.i(TAG ,"Load default configuration from setting file." );
        if (null != defaultConfigs) {
            return true;
        }
        // The set is created before parsing because parseConfigs fills the set it is given instead
        // of returning one.
        defaultConfigs = Collections.synchronizedSet(new HashSet<ControllerProfile>());

        boolean success = true;
        InputStream is = null;
        int version = 0;

        try {
            Application appContext = AppContextHolder.getApplication();
            // Without an Application the assets cannot be opened. Resetting the set to null
            // restores the not-loaded state, so a later call retries.
            if (appContext == null) {
                Log.e(TAG, "appcontext is null");
                defaultConfigs = null;
                return false;
            }
            is = appContext.getResources().getAssets().open("IxriliaHIDDefaultSettings.xml");
            // A file that parses but lacks FileVersionNumber yields -1 here and still counts as
            // success.
            version = parseConfigs(defaultConfigs, is);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            log(0, null, "Default configuration file load error.");
            success = false;
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            log(0, null, "Default configuration file open error.");
            success = false;
        } finally {
            // The stream is closed whether parsing returned or threw. A failure while closing is
            // only printed and does not change success.
            if (is != null)
                try {
                    is.close();
                } catch (IOException sue) {
                    sue.printStackTrace();
                }
        }

        // parseConfigs may have added entries before it threw. Dropping the whole set discards
        // that partial result, and findConfig then ignores the defaults.
        if (!success) {
            defaultConfigs = null;
            defaultVersion = 0;
        } else {
            defaultVersion = version;
        }

        return success;
    }

    /**
     * Reads a file of the same name into qsAppConfigs, but opens it through
     * AppContextHolder.openStoredFile instead of the app assets. Like the default loader, it
     * parses only until one load succeeds and resets to null on any failure, including a null
     * stream from openStoredFile.
     */
    private static boolean loadConfigurationFromQSApp() {
        Log.i(TAG, "Load configuration from QSApp.");
        if (null != qsAppConfigs) {
            return true;
        }

        qsAppConfigs = Collections.synchronizedSet(new HashSet<ControllerProfile>());

        boolean success = true;
        int version = 0;
        InputStream is = null;
        try {
            is = AppContextHolder.openStoredFile("IxriliaHIDDefaultSettings.xml");
            if (is != null) {
                version = parseConfigs(qsAppConfigs, is);
            } else {
                log(0, null, "loadConfigurationFromQSApp() Get InputStream failed.");
                success = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            log(0, null, "Configuration file of QSApp load error.");
            success = false;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException sue) {
                    sue.printStackTrace();
                }
        }

        // On failure the set and version are cleared together, so findConfig never compares a
        // stale version with a missing set.
        if (!success) {
            qsAppConfigs = null;
            qsAppVersion = 0;
        } else {
            qsAppVersion = version;
        }

        return success;
    }

    /**
     * Parse the configure XML file.
     *
     * @param dest The destination of Configs.
     * @param is The InputStream represent the configure XML file.
     * @return The version of this XML file, which must be bigger than 0.<br>
     * -1 when no parser could be created or no version was found.
     * @throws IOException  Throws any kind of IO related or parsing Exception
     * @throws IllegalArgumentException  Throws when the first or second parameter is null.
     */
    private static int parseConfigs(Set<ControllerProfile> dest, InputStream is) throws IOException {
        // Null arguments are rejected before any parsing, so the caller gets
        // IllegalArgumentException and not a parse error.
        if (dest == null || is == null) {
            throw new IllegalArgumentException();
        }
        XmlPullParser xpp = null;
        try {
            // If no parser can be created or given the stream, the method returns -1 (the same
            // value as a file without a version) and dest stays empty.
            xpp = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException xppe) {
            return -1;
        }
        try {
            // A null encoding lets the pull parser detect the encoding from the stream itself.
            xpp.setInput(is, null);
        } catch (XmlPullParserException e) {
            return -1;
        }

        // Device names combined with their device type, over all entries of the file.
        Set<String> registeredNames = Collections.synchronizedSet(new HashSet<String>());
        // Stays -1 until a FileVersionNumber element is read; a second such element is an error.
        int version = -1;
        try {
            int eventType = xpp.getEventType();
            // Per-entry state. These variables collect one HIDDeviceConfig and are reset when it
            // starts and when it ends, so a list the entry lacks stays null until the entry is
            // stored.
            Set<String> deviceNames = null;
            List<ButtonConfig> buttons = null;
            List<JoystickState> joysticks = null;
            // Label of the current button: taken from the label attribute, then replaced by the
            // element's text if it has any.
            String decodedName = null;
            int deviceType = 0;

            // Elements with an unknown name are skipped together with their children.
            boolean skip = false;
            String skipName = null;
            // Depth of the skipped element. Skipping ends only at an end tag with the same name
            // and this depth, so a nested element of the same name does not end it early.
            int skipDepth = 0;
            // Depth of the open HIDDeviceConfig, which is 2 whenever it is set. Its child elements
            // are checked against deviceDepth + 1, buttons and joysticks against + 2, and axes
            // against + 3.
            int deviceDepth = 0;
            boolean inButton = false;
            boolean inEntry = false;
            boolean inDevice = false;
            boolean foundOverride = false;
            // EnableOverride defaults to true for an entry that has no such element.
            boolean enableOverride = true;

            boolean inButtonList = false;
            // buttonCode, androidKeyCode and arcadeKey hold the current button's values between
            // its start tag and end tag; -1 marks a name that could not be resolved.
            int buttonCode = 0;
            int androidKeyCode = 0;
            int arcadeKey = 0;
            // Axis defaults are id -1, range -1 to 1 and flat 0; they stay in place for any axis
            // element a joystick lacks.
            int xAxisId = -1;
            float xAxisMax = 1.0f;
            float xAxisMin = -1.0f;
            float xAxisFlat = 0.0f;
            int yAxisId = -1;
            float yAxisMax = 1.0f;
            float yAxisMin = -1.0f;
            float yAxisFlat = 0.0f;
            boolean foundXAxis = false;
            boolean foundYAxis = false;
            boolean inJoystickList = false;
            boolean inJoystick = false;
            // These counters only number joysticks and buttons in the log; each resets when a new
            // list starts.
            int joystickIndex = 0;
            int buttonIndex = 0;

            // Each pass handles the current event and then advances with next(). START_DOCUMENT,
            // the first event, matches no case and passes through without effect.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String tagName = xpp.getName();
                        // While skipping, every start tag is ignored, even one with a known name,
                        // until the unknown element closes.
                        if (skip) {
                            log(1, xpp.getPositionDescription(), "Element is skipped.");
                        } else if (tagName.equals("HIDConfigurations")) {
                            // The root must sit at depth 1; a HIDConfigurations nested inside
                            // another element fails the whole file.
                            if (xpp.getDepth() != 1) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            inEntry = true;
                        } else if (tagName.equals("FileVersionNumber")) {
                            // FileVersionNumber must be a direct child of an open root.
                            if (!inEntry || xpp.getDepth() != 2) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            if (version != -1) {
                                log(0, xpp.getPositionDescription(), "Duplication.");
                                throw new Exception();
                            }
                            try {
                                // Integer.valueOf also throws NumberFormatException for a missing
                                // attribute, so an absent value is reported as "null" not being a
                                // number.
                                version = Integer.valueOf(xpp.getAttributeValue(null, "value"));
                            } catch (NumberFormatException nfe) {
                                log(0, xpp.getPositionDescription(), "\""
                                        + xpp.getAttributeValue(null, "value") + "\" is not a number.");
                                throw new Exception();
                            }
                            // Zero and negative versions are rejected, so a returned version is
                            // either positive or -1.
                            if (version <= 0) {
                                log(0, xpp.getPositionDescription(), "\""
                                        + xpp.getAttributeValue(null, "value") + "\" is less than 0.");
                                throw new Exception();
                            }
                        } else if (tagName.equals("HIDDeviceConfig")) {
                            if (!inEntry || xpp.getDepth() != 2) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            // Recorded so that child depths and the matching end tag can be
                            // checked relative to this element.
                            deviceDepth = xpp.getDepth();
                            String typeName = xpp.getAttributeValue(null, "deviceType");
                            // A missing deviceType attribute means gamepad (0). Unknown text gives
                            // -1, so the entry is still read and checked in full but is dropped at
                            // its end tag.
                            if (typeName != null) {
                                if (deviceTypeNames.get(typeName) != null) {
                                    deviceType = deviceTypeNames.get(typeName).intValue();
                                } else {
                                    deviceType = -1; // invalid type, the entry is ignored at its end
                                }
                            } else {
                                deviceType = 0;
                            }
                            // Starting an entry clears the names, lists and override flag left by
                            // the previous entry.
                            inDevice = true;
                            deviceNames = null;
                            foundOverride = false;
                            buttons = null;
                            joysticks = null;
                            enableOverride = true;
                        } else if (tagName.equals("EnableOverride")) {
                            if (!inDevice || xpp.getDepth() != deviceDepth + 1) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            // At most one EnableOverride element is allowed per entry.
                            if (foundOverride) {
                                log(0, xpp.getPositionDescription(), "Duplication.");
                                throw new Exception();
                            }
                            if (xpp.getAttributeValue(null, "value") == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            // Boolean.valueOf is true only for "true" in any letter case; for
                            // example value="yes" turns override off.
                            enableOverride = Boolean.valueOf(xpp.getAttributeValue(null, "value"));
                            foundOverride = true;
                        } else if (tagName.equals("DeviceName")) {
                            if (!inDevice || xpp.getDepth() != deviceDepth + 1) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            String name = xpp.getAttributeValue(null, "value");
                            if (name == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            // Each name is registered together with its type for the whole file.
                            // The same name may appear under a gamepad entry and a keyboard entry,
                            // but a repeat of the same name and type in a later entry is dropped
                            // with a warning. For example, "Pad" in two gamepad entries is kept
                            // only in the first one.
                            if (registeredNames.add(name + ";deviceType=" + deviceType)) {
                                // The set is created at the first accepted name, so an entry whose
                                // names were all repeats keeps a null set and is ignored at its
                                // end tag.
                                if (deviceNames == null) {
                                    deviceNames = new HashSet<String>();
                                }
                                if (!deviceNames.add(name)) {
                                    log(1, xpp.getPositionDescription(),
                                            "Device name \"" + name + "\" repeated. Ignore.");
                                }
                            } else {
                                log(1, xpp.getPositionDescription(),
                                        "Device name \"" + name + "\" repeated. Ignore.");
                            }
                        } else if (tagName.equals("ButtonList")) {
                            if (!inDevice || xpp.getDepth() != deviceDepth + 1) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            // A second ButtonList in the same entry is an error, because buttons
                            // is non-null once the first list has started.
                            if (buttons != null) {
                                log(0, xpp.getPositionDescription(), "Duplication.");
                                throw new Exception();
                            }
                            buttons = new ArrayList<ButtonConfig>();
                            inButtonList = true;
                            buttonIndex = 0;
                        } else if (tagName.equals("Button")) {
                            // A button must sit directly inside an open ButtonList.
                            if (!inButtonList || xpp.getDepth() != deviceDepth + 2) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            // Plain Button elements are not allowed in arcade entries;
                            // ArcadeButton, further down, is allowed only in them.
                            if (deviceType == 2) {
                                log(0, xpp.getPositionDescription(),
                                        "This element cannot be used for this device type.");
                                throw new Exception();
                            }
                            String codeName = xpp.getAttributeValue(null, "buttonCode");
                            if (codeName == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            int code;
                            int keyCode;
                            try {
                                // The buttonCode text names a public static int field of
                                // com.ixrilia.zc.a.b, which is read reflectively. An unknown name
                                // only warns and marks both codes -1; any other reflection failure
                                // aborts the file.
                                code = Class.forName("com.ixrilia.zc.a.b")
                                        .getField(codeName).getInt(null);
                                // The value carried over from the previous button serves only as a
                                // marker that the button code resolved. The Button end tag turns
                                // -1 into another value, so the KeyEvent field read below decides
                                // what is stored.
                                keyCode = androidKeyCode;
                            } catch (NoSuchFieldException nsfe) {
                                log(1, xpp.getPositionDescription(), "\"" + codeName
                                        + "\" cannot be used. This button code is not valid on this Ixrilia SDK.");
                                keyCode = -1;
                                code = -1;
                            } catch (ClassNotFoundException | SecurityException
                                    | IllegalArgumentException | IllegalAccessException re) {
                                re.printStackTrace();
                                throw new Exception();
                            }
                            // The androidKeyCode attribute is required even when the button code
                            // could not be resolved.
                            String keyName = xpp.getAttributeValue(null, "androidKeyCode");
                            if (keyName == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            try {
                                // The name is looked up among the public constants of KeyEvent, so
                                // a name such as "KEYCODE_BUTTON_A" resolves to that constant. A
                                // name the running platform lacks only produces a warning.
                                Field field = Class.forName("android.view.KeyEvent").getField(keyName);
                                // the key code is only read when the button code is valid
                                if (keyCode != -1) {
                                    keyCode = field.getInt(null);
                                }
                            } catch (NoSuchFieldException nsfe) {
                                log(1, xpp.getPositionDescription(), "\"" + keyName
                                        + "\" cannot be used. This key code is not valid on this device.");
                                keyCode = -1;
                            } catch (ClassNotFoundException | SecurityException
                                    | IllegalArgumentException | IllegalAccessException re) {
                                re.printStackTrace();
                                throw new Exception();
                            }
                            // The label attribute may be null; text inside the element replaces
                            // it.
                            decodedName = xpp.getAttributeValue(null, "label");
                            buttonCode = code;
                            androidKeyCode = keyCode;
                            // The values are held until the end tag, which builds the
                            // ButtonConfig.
                            inButton = true;
                        } else if (tagName.equals("ArcadeButton")) {
                            if (!inButtonList || xpp.getDepth() != deviceDepth + 2) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            if (deviceType != 2) {
                                log(0, xpp.getPositionDescription(),
                                        "This element cannot be used for this device type.");
                                throw new Exception();
                            }
                            String codeName = xpp.getAttributeValue(null, "buttonCode");
                            if (codeName == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            int code;
                            int key;
                            try {
                                // Same reflective lookup as for Button; the arcadeKey name is then
                                // resolved against the fields of com.ixrilia.zc.b.a.a.
                                code = Class.forName("com.ixrilia.zc.a.b")
                                        .getField(codeName).getInt(null);
                                // As with keyCode for Button, the previous arcade key serves only
                                // as a marker that the button code resolved; the ArcadeButton end
                                // tag turns -1 into 0.
                                key = arcadeKey;
                            } catch (NoSuchFieldException nsfe) {
                                log(1, xpp.getPositionDescription(), "\"" + codeName
                                        + "\" cannot be used. This button code is not valid on this Ixrilia SDK.");
                                key = -1;
                                code = -1;
                            } catch (ClassNotFoundException | SecurityException
                                    | IllegalArgumentException | IllegalAccessException re) {
                                re.printStackTrace();
                                throw new Exception();
                            }
                            String keyName = xpp.getAttributeValue(null, "arcadeKey");
                            if (keyName == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            try {
                                Field field = Class.forName("com.ixrilia.zc.b.a.a").getField(keyName);
                                // the arcade key is only read when the button code is valid
                                if (key != -1) {
                                    key = field.getInt(null);
                                }
                            } catch (NoSuchFieldException nsfe) {
                                log(1, xpp.getPositionDescription(), "\"" + keyName
                                        + "\" cannot be used. This Arcade Key code is not valid on this Ixrilia SDK.");
                                key = -1;
                            } catch (ClassNotFoundException | SecurityException
                                    | IllegalArgumentException | IllegalAccessException re) {
                                re.printStackTrace();
                                throw new Exception();
                            }
                            decodedName = xpp.getAttributeValue(null, "label");
                            buttonCode = code;
                            arcadeKey = key;
                            inButton = true;
                        } else if (tagName.equals("JoystickList")) {
                            if (!inDevice || xpp.getDepth() != deviceDepth + 1) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            // A second JoystickList in one entry is an error, because joysticks is
                            // non-null once the first list has started.
                            if (joysticks != null) {
                                log(0, xpp.getPositionDescription(), "Duplication.");
                                throw new Exception();
                            }
                            joysticks = new ArrayList<JoystickState>();
                            inJoystickList = true;
                            joystickIndex = 0;
                        } else if (tagName.equals("Joystick")) {
                            // A joystick must be a direct child of an open JoystickList.
                            if (!inJoystickList || xpp.getDepth() != deviceDepth + 2) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            // Each joystick starts from the default axes, so values from the
                            // previous joystick never carry over.
                            inJoystick = true;
                            xAxisId = -1;
                            xAxisMax = 1.0f;
                            xAxisMin = -1.0f;
                            xAxisFlat = 0.0f;
                            yAxisId = -1;
                            yAxisMax = 1.0f;
                            yAxisMin = -1.0f;
                            yAxisFlat = 0.0f;
                            foundXAxis = false;
                            foundYAxis = false;
                        } else if (tagName.equals("XAxis")) {
                            // An axis must be a direct child of an open Joystick.
                            if (!inJoystick || xpp.getDepth() != deviceDepth + 3) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            // foundXAxis is set at the XAxis end tag, so a second XAxis in the
                            // same joystick fails here.
                            if (foundXAxis) {
                                log(0, xpp.getPositionDescription(), "Duplication.");
                                throw new Exception();
                            }
                            String axisName = xpp.getAttributeValue(null, "axisId");
                            if (axisName == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            int axisId;
                            try {
                                // The axisId text names a public constant of MotionEvent, such as
                                // "AXIS_X". An unknown name warns and leaves the axis id at -1,
                                // while its range is still read.
                                axisId = Class.forName("android.view.MotionEvent")
                                        .getField(axisName).getInt(null);
                            } catch (NoSuchFieldException nsfe) {
                                log(1, xpp.getPositionDescription(), "\"" + axisName
                                        + "\" cannot be used. This axis id is not valid on this device.");
                                axisId = -1;
                            } catch (ClassNotFoundException | SecurityException
                                    | IllegalArgumentException | IllegalAccessException re) {
                                re.printStackTrace();
                                throw new Exception();
                            }
                            // max, min and flat are all required and must parse as floats. They
                            // are stored as given, without being compared with each other.
                            String maxValue = xpp.getAttributeValue(null, "max");
                            if (maxValue == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            float max;
                            try {
                                max = Float.valueOf(maxValue);
                            } catch (NumberFormatException nfe) {
                                log(0, xpp.getPositionDescription(), "\""
                                        + xpp.getAttributeValue(null, "max") + "\" is not a number.");
                                throw new Exception();
                            }
                            String minValue = xpp.getAttributeValue(null, "min");
                            if (minValue == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            float min;
                            try {
                                min = Float.valueOf(minValue);
                            } catch (NumberFormatException nfe) {
                                log(0, xpp.getPositionDescription(), "\""
                                        + xpp.getAttributeValue(null, "min") + "\" is not a number.");
                                throw new Exception();
                            }
                            String flatValue = xpp.getAttributeValue(null, "flat");
                            if (flatValue == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            float flat;
                            try {
                                flat = Float.valueOf(flatValue);
                            } catch (NumberFormatException nfe) {
                                log(0, xpp.getPositionDescription(), "\""
                                        + xpp.getAttributeValue(null, "flat") + "\" is not a number.");
                                throw new Exception();
                            }
                            // These values feed the pending joystick state, which the Joystick end
                            // tag reads.
                            xAxisId = axisId;
                            xAxisMax = max;
                            xAxisMin = min;
                            xAxisFlat = flat;
                        } else if (tagName.equals("YAxis")) {
                            if (!inJoystick || xpp.getDepth() != deviceDepth + 3) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            // foundYAxis is set at the YAxis end tag, so a second YAxis in the
                            // same joystick fails here.
                            if (foundYAxis) {
                                log(0, xpp.getPositionDescription(), "Duplication.");
                                throw new Exception();
                            }
                            String axisName = xpp.getAttributeValue(null, "axisId");
                            if (axisName == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            int axisId;
                            try {
                                axisId = Class.forName("android.view.MotionEvent")
                                        .getField(axisName).getInt(null);
                            } catch (NoSuchFieldException nsfe) {
                                log(1, xpp.getPositionDescription(), "\"" + axisName
                                        + "\" cannot be used. This axis id is not valid on this device.");
                                axisId = -1;
                            } catch (ClassNotFoundException | SecurityException
                                    | IllegalArgumentException | IllegalAccessException re) {
                                re.printStackTrace();
                                throw new Exception();
                            }
                            String maxValue = xpp.getAttributeValue(null, "max");
                            if (maxValue == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            float max;
                            try {
                                max = Float.valueOf(maxValue);
                            } catch (NumberFormatException nfe) {
                                log(0, xpp.getPositionDescription(), "\""
                                        + xpp.getAttributeValue(null, "max") + "\" is not a number.");
                                throw new Exception();
                            }
                            String minValue = xpp.getAttributeValue(null, "min");
                            if (minValue == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            float min;
                            try {
                                min = Float.valueOf(minValue);
                            } catch (NumberFormatException nfe) {
                                log(0, xpp.getPositionDescription(), "\""
                                        + xpp.getAttributeValue(null, "min") + "\" is not a number.");
                                throw new Exception();
                            }
                            String flatValue = xpp.getAttributeValue(null, "flat");
                            if (flatValue == null) {
                                log(0, xpp.getPositionDescription(), "not found.");
                                throw new Exception();
                            }
                            // The flat value is written straight into yAxisFlat; the other y
                            // fields are set after it.
                            try {
                                yAxisFlat = Float.valueOf(flatValue);
                            } catch (NumberFormatException nfe) {
                                log(0, xpp.getPositionDescription(), "\""
                                        + xpp.getAttributeValue(null, "flat") + "\" is not a number.");
                                throw new Exception();
                            }
                            yAxisId = axisId;
                            yAxisMax = max;
                            yAxisMin = min;
                        } else {
                            // An unknown element produces a warning and starts skip mode, which
                            // hides its children, known names included, until its matching end
                            // tag.
                            log(1, xpp.getPositionDescription(), "Unknown tag name.");
                            skip = true;
                            skipDepth = xpp.getDepth();
                            skipName = tagName;
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                        // Text inside a Button or ArcadeButton overrides its label attribute; for
                        // example <Button label="A">Jump</Button> stores "Jump". If several text
                        // events occur, the last one wins.
                        if (!skip && inButton) {
                            decodedName = xpp.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG: {
                        String tagName = xpp.getName();
                        if (skip) {
                            // Both name and depth must match, because an element of the same name
                            // nested inside the skipped one closes first, at a greater depth.
                            if (tagName.equals(skipName) && xpp.getDepth() == skipDepth) {
                                skip = false;
                                skipDepth = 0;
                                skipName = null;
                            }
                        } else if (tagName.equals("HIDConfigurations")) {
                            // An end tag for the root is an error unless the root start was seen.
                            if (!inEntry) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            inEntry = false;
                        } else if (tagName.equals("HIDDeviceConfig")) {
                            // The end tag must close the entry that was opened at deviceDepth.
                            if (!inDevice || xpp.getDepth() != deviceDepth) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }

                            // An entry is stored only if it kept at least one name and has a known
                            // type. Missing lists become empty lists, so the getters of parsed
                            // profiles return non-null lists.
                            if (deviceNames != null && deviceNames.size() != 0) {
                                if (deviceType == -1) {
                                    log(1, xpp.getPositionDescription(),
                                            "deviceType is invalid. Ignore this entry.");
                                } else {
                                    List<ButtonConfig> entryButtons = buttons;
                                    if (entryButtons == null) {
                                        entryButtons = new ArrayList<ButtonConfig>();
                                    }
                                    List<JoystickState> entryJoysticks = joysticks;
                                    if (entryJoysticks == null) {
                                        entryJoysticks = new ArrayList<JoystickState>();
                                    }
                                    // The new profile holds these collections directly; the
                                    // variables are then set to null, and the next entry creates
                                    // new ones, so no two profiles share a collection.
                                    dest.add(new ParsedDeviceConfig(deviceNames,
                                            deviceType, entryButtons, entryJoysticks,
                                            enableOverride));
                                    Log.i(TAG, "<HIDDeviceConfig deviceType="
                                            + deviceType
                                            + "> <DeviceName> = " + String.valueOf(deviceNames)
                                            + ", <ButtonList> size = " + entryButtons.size()
                                            + ", <JoystickList> size = " + entryJoysticks.size()
                                            + ", <EnableOverride> = " + enableOverride);
                                }
                            } else {
                                log(1, xpp.getPositionDescription(), "This <HIDDeviceConfig> entry does not have a valid device name. Ignore this entry.");
                            }
                            // Resetting the state here means child elements appearing after the
                            // entry fail the inDevice check.
                            deviceType = 0;
                            deviceDepth = 0;
                            inDevice = false;
                            deviceNames = null;
                            buttons = null;
                            joysticks = null;
                        } else if (tagName.equals("ButtonList")) {
                            if (!inDevice || xpp.getDepth() != deviceDepth + 1) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            inButtonList = false;
                        } else if (tagName.equals("Button")) {
                            // Only a Button opened in a valid context sets inButton, and the depth
                            // check pairs this end tag with that start tag.
                            if (inButton && xpp.getDepth() == deviceDepth + 2) {
                                // An unresolved button code is stored as 0.
                                if (buttonCode == -1) {
                                    buttonCode = 0;
                                }
                                // an unusable key code is mapped beyond the highest key code
                                if (androidKeyCode == -1) {
                                    // An unresolved key code becomes one above the highest key
                                    // code the platform reports, so it equals no defined KeyEvent
                                    // code; for example, a maximum of N gives N + 1.
                                    androidKeyCode = KeyEvent.getMaxKeyCode() + 1;
                                }
                                // buttons is non-null here: a Button start requires inButtonList,
                                // which is set only after the list has been created.
                                buttons.add(new ButtonConfig(buttonCode,
                                        decodedName, androidKeyCode));
                                Log.i(TAG, "<Button buttonCode=" + buttonCode
                                        + " label=" + decodedName
                                        + " androidKeyCode=" + androidKeyCode
                                        + ">  buttonId=" + buttonIndex);
                                buttonIndex++;
                                inButton = false;
                            }
                        } else if (tagName.equals("ArcadeButton")) {
                            if (inButton && xpp.getDepth() == deviceDepth + 2) {
                                if (buttonCode == -1) {
                                    buttonCode = 0;
                                }
                                // An unresolved arcade key is stored as 0, unlike an unresolved
                                // androidKeyCode.
                                if (arcadeKey == -1) {
                                    arcadeKey = 0;
                                }
                                // Arcade buttons go into the same buttons list, as
                                // GameActionMapping objects.
                                buttons.add(new GameActionMapping(buttonCode,
                                        decodedName, arcadeKey));
                                Log.i(TAG, "<ArcadeButton buttonCode=" + buttonCode
                                        + " label=" + decodedName
                                        + " arcadeKey=" + arcadeKey
                                        + ">  buttonId=" + buttonIndex);
                                buttonIndex++;
                                inButton = false;
                            }
                        } else if (tagName.equals("JoystickList")) {
                            if (!inDevice || xpp.getDepth() != deviceDepth + 1) {
                                log(0, xpp.getPositionDescription(),
                                        "Element depth error.");
                                throw new Exception();
                            }
                            inJoystickList = false;
                        } else if (tagName.equals("Joystick")) {
                            // Axes that were absent keep the defaults set at the Joystick start,
                            // for example x id -1, range -1 to 1 and flat 0.
                            if (inJoystick && xpp.getDepth() == deviceDepth + 2) {
                                joysticks.add(new JoystickState(xAxisId, xAxisMax, xAxisMin, xAxisFlat, yAxisId, yAxisMax, yAxisMin, yAxisFlat));
                                Log.i(TAG, "<Joystick>  joystickId=" + joystickIndex + ", <XAxis axisId=" + xAxisId + " max=" + xAxisMax + " min=" + xAxisMin + " flat=" + xAxisFlat + "> <YAxis axisId=" + yAxisId + " max=" + yAxisMax + " min=" + yAxisMin + " flat=" + yAxisFlat + ">");
                                joystickIndex++;
                                inJoystick = false;
                            }
                        } else if (tagName.equals("XAxis")) {
                            // Marks the axis as seen, so a second XAxis in the same joystick is
                            // rejected.
                            foundXAxis = true;
                        } else if (tagName.equals("YAxis")) {
                            foundYAxis = true;
                        }
                        break;
                    }
                }
                // next() may throw XmlPullParserException on malformed XML; the handler below
                // converts it.
                eventType = xpp.next();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            log(0, null, "InputStream read error.");
            // Read errors are passed on to the caller unchanged.
            throw ioe;
        } catch (XmlPullParserException pe) {
            pe.printStackTrace();
            log(0, xpp.getPositionDescription(), "XML Parser Error.");
            // Parser errors, like every validation Exception below, become a plain IOException,
            // which the loaders treat as a failed load.
            throw new IOException();
        } catch (Exception e) {
            throw new IOException();
        }
        // Returns the positive file version, or -1 if no FileVersionNumber element appeared.
        return version;
    }

    /**
     * Puts the parser position in brackets before the message when one is given. Level 0 logs an
     * error, 1 a warning and 2 info; any other level logs nothing.
     */
    private static void log(int level, String position, String msg) {
        String posStr = null;
        if (position != null) {
            posStr = "[ " + position + " ] ";

        } else {
            posStr = "";
        }
        switch (level) {
            case 0:
                Log.e(TAG, "Error. " + posStr + ": " + msg);
                break;
            case 1:
                Log.w(TAG, "Warning. " + posStr + ": " + msg);
                break;
            case 2:
                Log.i(TAG, "Info. " + posStr + ": " + msg);
                break;
        }
    }



    /**
     * Holds one parsed HIDDeviceConfig entry. The getters return the stored collections
     * themselves, so a caller that modifies them changes the profile.
     */
    static final class ParsedDeviceConfig extends ControllerProfile {
        /**
         * Left package-visible so findConfig can read it through a cast when deciding whether a
         * newer QSApp profile may replace this default one.
         */
        boolean enableOverride = true;
        private Set<String> deviceNames = null;
        private List<ButtonConfig> buttons = null;
        private List<JoystickState> joysticks = null;
        private int deviceType = 0;

        /**
         * Stores the given references as they are, without copying them.
         */
        public ParsedDeviceConfig(Set<String> deviceNames, int deviceType, List<ButtonConfig> buttons, List<JoystickState> joysticks, boolean enableOverride) {
            this.deviceNames = deviceNames;
            this.buttons = buttons;
            this.joysticks = joysticks;
            this.enableOverride = enableOverride;
            this.deviceType = deviceType;
        }

        @Override
        public final Set<String> getNames() {
            return deviceNames;
        }

        @Override
        public final List<ButtonConfig> getButtons() {
            return buttons;
        }

        @Override
        public final List<JoystickState> getJoysticks() {
            return joysticks;
        }

        @Override
        public final int getDeviceType() {
            return deviceType;
        }
    }
}
