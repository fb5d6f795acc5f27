package com.garrirex.retro8;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J26 controller mapping and reset, J29 Chromecast settings, and the key-map rules under them. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    Application app;

    @Before
    public void setUp() {
        app = GameRunner.app();
        Settings.ourInstance = null;
        Settings.getInstance(app).setupDefaultPreferences();
    }

    SharedPreferences main() {
        return app.getSharedPreferences("Main", 0);
    }

    /** From the settings grid to the Controller screen of one port. */
    Controller controllerScreen(int port) {
        SettingsActivity s = SettingsTest.open(new Intent(app, SettingsActivity.class));
        SettingsTest.tap(s, String.format(s.getString(R.string.controller_), port));
        return Robolectric.buildActivity(Controller.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    static ControllerKeys.MappingRow row(ControllerKeys k, String key) {
        for (int i = 0; i < k.listview.getChildCount(); i++)
            if (((ControllerKeys.MappingRow) k.listview.getChildAt(i)).KeyName.equals(key))
                return (ControllerKeys.MappingRow) k.listview.getChildAt(i);
        throw new AssertionError(key);
    }

    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Selects a row (touch focuses it first, as in touch mode), then taps it. */
    static void open(ControllerKeys k, String key) {
        row(k, key).requestFocus();
        row(k, key).performClick();
    }

    /** Opens a row's capture dialog and presses a key in it. */
    static void capture(ControllerKeys k, String key, int code) {
        open(k, key);
        k.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        k.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static int pad(PlayGame g, int port) throws Exception {
        Field f = PlayGame.class.getDeclaredField("controllers");
        f.setAccessible(true);
        return ((int[]) f.get(g))[port];
    }

    @Test
    public void j26_mapKeysAndCustomButtonThenTheGamePressesThem() throws Exception {
        Controller c = controllerScreen(1);
        Preference mappings = c.getPreferenceScreen().getPreference(0);
        mappings.getOnPreferenceClickListener().onPreferenceClick(mappings);
        assertTrue(c.isFinishing());
        ControllerKeys k = Robolectric.buildActivity(ControllerKeys.class, shadowOf(app).getNextStartedActivity()).setup().get();

        open(k, "abutton");
        List<String> shown = texts(k.dialog.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(k.getString(R.string.key_map), k.getString(R.string.select_button),
                k.getString(R.string.unset), k.getString(android.R.string.cancel))));
        k.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        k.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, main().getInt("abutton", 0));
        assertEquals(ControllerKeys.getKeyName(KeyEvent.KEYCODE_BUTTON_X), row(k, "abutton").textKey.getText().toString());

        capture(k, "custom1:", KeyEvent.KEYCODE_BUTTON_Y);
        AlertDialog masks = SettingsTest.dialog();
        SettingsTest.choose(masks, Arrays.asList(k.KeyDisplayList).indexOf(k.getString(R.string.up)));
        SettingsTest.press(masks, DialogInterface.BUTTON_POSITIVE);
        assertEquals(KeyEvent.KEYCODE_BUTTON_Y, main().getInt("custom1:", 0));

        Controller c2 = controllerScreen(2);
        ((ListPreference) c2.getPreferenceScreen().getPreference(1)).setValue("1");
        assertEquals("1", main().getString("Controller2Function", null));

        PlayGame g = GameRunner.launch(app, GameRunner.addRom(app, 1), null).get();
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        assertEquals(ControllerKeys.NES_A_MASK, pad(g, 0));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y));
        assertEquals(ControllerKeys.NES_UP_MASK, pad(g, 0));
        assertEquals(1 << 3, pad(g, 1)); // port 2 is a zapper
    }

    @Test
    public void j26_resetControlsRestoresDefaultKeysAndLayouts() {
        SharedPreferences.Editor e = main().edit();
        e.putInt("abutton", KeyEvent.KEYCODE_BUTTON_X).putInt("upleft", 5).putInt("abutton2", 7).putInt("up:dev", 9).putInt("mask:custom1:", 3);
        e.putString("Controls", "{\"Mine\":{}}").commit();
        SettingsActivity s = SettingsTest.open(new Intent(app, SettingsActivity.class));
        SettingsTest.tap(s, s.getString(R.string.reset_controls));
        SettingsTest.press(SettingsTest.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, main().getInt("abutton", 0));
        for (String gone : new String[] {"upleft", "abutton2", "up:dev", "mask:custom1:"}) assertFalse(gone, main().contains(gone));
        assertEquals("{\"Default\":{}}", main().getString("Controls", null));
    }

    @Test
    public void keyMapSuffixesPerPlayerAndDevice() {
        Intent i = new Intent(app, ControllerKeys.class).putExtra("option", 2).putExtra("Profile", "Main").putExtra("deviceDescriptor", "pad7");
        ControllerKeys k = Robolectric.buildActivity(ControllerKeys.class, i).setup().get();
        capture(k, "bbutton2:pad7", KeyEvent.KEYCODE_BUTTON_B);
        capture(k, "menu:pad7", KeyEvent.KEYCODE_BUTTON_B);
        // one key maps one row: the earlier row is unset
        assertFalse(main().contains("bbutton2:pad7"));
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, main().getInt("menu:pad7", 0));
        capture(k, "custom2:2:pad7", KeyEvent.KEYCODE_BUTTON_C);
        AlertDialog masks = SettingsTest.dialog();
        SettingsTest.choose(masks, 0);
        SettingsTest.choose(masks, 5);
        SettingsTest.press(masks, DialogInterface.BUTTON_POSITIVE);
        int mask = main().getInt("mask:custom2:2:pad7", 0);
        assertEquals(ControllerKeys.NES_A_MASK | ControllerKeys.NES_UP_MASK, mask);
        // the unset button removes the key and its mask
        open(k, "custom2:2:pad7");
        SettingsTest.press(k.dialog, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(main().contains("custom2:2:pad7"));
        assertFalse(main().contains("mask:custom2:2:pad7"));
    }

    @Test
    public void keyLabelsPairWithTheirMasks() {
        List<String> labels = Arrays.asList(ControllerKeys.KeyLabelList);
        int[] m = ControllerKeys.ControllerMasks;
        assertEquals(0, m[labels.indexOf("nothing")]);
        assertEquals(ControllerKeys.NES_UP_MASK | ControllerKeys.NES_LEFT_MASK, m[labels.indexOf("upleft")]);
        assertEquals(ControllerKeys.NES_UP_MASK | ControllerKeys.NES_RIGHT_MASK, m[labels.indexOf("upright")]);
        assertEquals(ControllerKeys.NES_DOWN_MASK | ControllerKeys.NES_LEFT_MASK, m[labels.indexOf("downleft")]);
        assertEquals(ControllerKeys.NES_DOWN_MASK | ControllerKeys.NES_RIGHT_MASK, m[labels.indexOf("downright")]);
        assertEquals(ControllerKeys.NES_UP_MASK, m[labels.indexOf("up")]);
        assertEquals(ControllerKeys.NES_DOWN_MASK, m[labels.indexOf("down")]);
    }

    @Test
    public void j29_chromecastSettingsStoredWhereTheGameReadsThem() {
        SettingsActivity s = SettingsTest.open(new Intent(app, SettingsActivity.class));
        SettingsTest.tap(s, "Chromecast");
        ChromecastSettings c = Robolectric.buildActivity(ChromecastSettings.class, shadowOf(app).getNextStartedActivity()).setup().get();
        android.preference.CheckBoxPreference on = (android.preference.CheckBoxPreference) c.getPreferenceScreen().findPreference("Chromecast");
        assertFalse(c.getPreferenceScreen().findPreference("ChromecastScreen").isEnabled());
        if (on.getOnPreferenceChangeListener().onPreferenceChange(on, true)) on.setChecked(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the "Experimental" notice
        ((ListPreference) c.getPreferenceScreen().findPreference("ChromecastScreen")).setValue("4");
        ((android.preference.CheckBoxPreference) c.getPreferenceScreen().findPreference("ChromecastFPS")).setChecked(true);
        assertTrue(main().getBoolean("Chromecast", false));
        assertEquals("4", main().getString("ChromecastScreen", null));
        assertTrue(main().getBoolean("ChromecastFPS", false));
    }
}
