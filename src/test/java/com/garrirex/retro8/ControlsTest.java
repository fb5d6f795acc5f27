/*
 * Robolectric tests that go from the settings grid into the Controller, ControllerKeys and
 * ChromecastSettings screens, change values through their dialogs and preferences, and check what
 * lands in the main SharedPreferences. Key mappings are also checked end to end: a PlayGame is
 * launched and the key events it receives are read back as pad bits per port. controllerScreen,
 * row, open and capture do the navigation, so a test names only ports, row keys and key codes.
 * Every test starts from default settings.
 */
package com.garrirex.retro8;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.garrirex.retro8.TestSupport.mainPreferences;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Controller mapping and reset, Chromecast settings. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    Application app;

    @Before
    public void setUp() {
        // Defaults are written first, so a reset can be compared against them, as with abutton
        // reading KEYCODE_BUTTON_A.
        app = TestSupport.withDefaultSettings(GameRunner.app());
    }

    /** From the settings grid to the Controller screen of one port. */
    Controller controllerScreen(int port) {
        SettingsActivity s = SettingsTest.open(new Intent(app, SettingsActivity.class));
        // The tile's label is the controller_ format string filled in with the port number.
        SettingsTest.tap(s, String.format(s.getString(R.string.controller_), port));
        // Built from the intent the tap started, so the screen gets that port's extras.
        return Robolectric.buildActivity(Controller.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    static ControllerKeys.MappingRow row(ControllerKeys k, String key) {
        // Only rows laid out as children are searched; a key with no such row fails with its name
        // as the message.
        for (int i = 0; i < k.listview.getChildCount(); i++)
            if (((ControllerKeys.MappingRow) k.listview.getChildAt(i)).KeyName.equals(key))
                return (ControllerKeys.MappingRow) k.listview.getChildAt(i);
        throw new AssertionError(key);
    }

    /** Selects a row (touch focuses it first, as in touch mode), then taps it. */
    static void open(ControllerKeys k, String key) {
        row(k, key).requestFocus();
        row(k, key).performClick();
    }

    /** Opens a row's capture dialog and presses a key in it. */
    static void capture(ControllerKeys k, String key, int code) {
        open(k, key);
        // The key goes down and then up; the mapping is checked only after both.
        k.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        k.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void mapKeysAndCustomButtonThenTheGamePressesThem() throws Exception {
        Controller c = controllerScreen(1);
        Preference mappings = c.getPreferenceScreen().getPreference(0);
        // Opening the mappings starts ControllerKeys and finishes the Controller screen.
        mappings.getOnPreferenceClickListener().onPreferenceClick(mappings);
        assertTrue(c.isFinishing());
        ControllerKeys k = Robolectric.buildActivity(ControllerKeys.class, shadowOf(app).getNextStartedActivity()).setup().get();

        open(k, "abutton");
        List<String> shown = TestSupport.texts(k.dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(k.getString(R.string.key_map), k.getString(R.string.select_button),
                k.getString(R.string.unset), k.getString(android.R.string.cancel))));
        k.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        k.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        // The captured keycode is stored under the row's key name.
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, mainPreferences().getInt("abutton", 0));
        assertEquals(ControllerKeys.getKeyName(KeyEvent.KEYCODE_BUTTON_X), row(k, "abutton").textKey.getText().toString());
        capture(k, "downright", KeyEvent.KEYCODE_BUTTON_Z); // a diagonal row gives both its directions

        // A custom row opens a second dialog after the capture, where the buttons the key presses
        // are chosen; Up is picked by its index in KeyDisplayList.
        capture(k, "custom1:", KeyEvent.KEYCODE_BUTTON_Y);
        AlertDialog masks = GameRunner.shown();
        SettingsTest.choose(masks, Arrays.asList(k.KeyDisplayList).indexOf(k.getString(R.string.up)));
        SettingsTest.press(masks, DialogInterface.BUTTON_POSITIVE);
        assertEquals(KeyEvent.KEYCODE_BUTTON_Y, mainPreferences().getInt("custom1:", 0));

        Controller c2 = controllerScreen(2);
        ((ListPreference) c2.getPreferenceScreen().getPreference(1)).setValue("1");
        assertEquals("1", mainPreferences().getString("Controller2Function", null));

        // pad(g, 0) is port 1's button bits.
        PlayGame g = GameRunner.launch(app, GameRunner.addRom(app, 1), null).get();
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        // Each key is released before the next is pressed, so every assertion sees one key's mask
        // alone.
        assertEquals(ControllerKeys.NES_A_MASK, GameRunner.pad(g, 0));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y));
        assertEquals(ControllerKeys.NES_UP_MASK, GameRunner.pad(g, 0));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Z));
        // The diagonal row set both bits at once.
        assertEquals(ControllerKeys.NES_DOWN_MASK | ControllerKeys.NES_RIGHT_MASK, GameRunner.pad(g, 0));
        // 1 << 3 is 8.
        assertEquals(1 << 3, GameRunner.pad(g, 1)); // port 2 is a zapper
    }

    @Test
    public void resetControlsRestoresDefaultKeysAndLayouts() {
        SharedPreferences.Editor e = mainPreferences().edit();
        // Non-default values: a changed key, a diagonal, a second-layout key, a device-suffixed
        // key and a custom mask.
        e.putInt("abutton", KeyEvent.KEYCODE_BUTTON_X).putInt("upleft", 5).putInt("abutton2", 7).putInt("up:dev", 9).putInt("mask:custom1:", 3);
        e.putString("Controls", "{\"Mine\":{}}").commit();
        SettingsActivity s = SettingsTest.open(new Intent(app, SettingsActivity.class));
        SettingsTest.tap(s, s.getString(R.string.reset_controls));
        SettingsTest.press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, mainPreferences().getInt("abutton", 0));
        // The reset removes these keys rather than setting them to a default.
        for (String gone : new String[] {"upleft", "abutton2", "up:dev", "mask:custom1:"}) assertFalse(gone, mainPreferences().contains(gone));
        // The named layouts are replaced by a single empty "Default".
        assertEquals("{\"Default\":{}}", mainPreferences().getString("Controls", null));
    }

    @Test
    public void chromecastSettingsStoredWhereTheGameReadsThem() {
        SettingsActivity s = SettingsTest.open(new Intent(app, SettingsActivity.class));
        SettingsTest.tap(s, "Chromecast");
        ChromecastSettings c = Robolectric.buildActivity(ChromecastSettings.class, shadowOf(app).getNextStartedActivity()).setup().get();
        android.preference.CheckBoxPreference on = (android.preference.CheckBoxPreference) c.getPreferenceScreen().findPreference("Chromecast");
        // The screen option stays disabled until Chromecast is turned on.
        assertFalse(c.getPreferenceScreen().findPreference("ChromecastScreen").isEnabled());
        // The change listener is called as a click would; the box is ticked only if it accepts.
        if (on.getOnPreferenceChangeListener().onPreferenceChange(on, true)) on.setChecked(true);
        assertTrue(GameRunner.shown().isShowing()); // the "Experimental" notice
        ((ListPreference) c.getPreferenceScreen().findPreference("ChromecastScreen")).setValue("4");
        ((android.preference.CheckBoxPreference) c.getPreferenceScreen().findPreference("ChromecastFPS")).setChecked(true);
        assertTrue(mainPreferences().getBoolean("Chromecast", false));
        // The values are read from the main preferences, where the game looks for them.
        assertEquals("4", mainPreferences().getString("ChromecastScreen", null));
        assertTrue(mainPreferences().getBoolean("ChromecastFPS", false));
    }

    @Test // a bonded device that reports no name is no pad: the key editor opens for the default input
    public void bondedDeviceWithoutANameIsNoPad() {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // A single bonded device at a fixed address, with no name given to it.
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(Arrays.asList(adapter.getRemoteDevice("00:11:22:AA:BB:CC"))));
        Controller c = controllerScreen(1);
        Preference mappings = c.getPreferenceScreen().getPreference(0);
        mappings.getOnPreferenceClickListener().onPreferenceClick(mappings);
        Intent keys = shadowOf(app).getNextStartedActivity();
        assertEquals(ControllerKeys.class.getName(), keys.getComponent().getClassName());
        // No device descriptor: the editor opens for the default input.
        assertNull(keys.getStringExtra("deviceDescriptor"));
    }
}
