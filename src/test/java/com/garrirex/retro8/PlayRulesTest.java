package com.garrirex.retro8;

import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.garrirex.retro8.touchcontrol.ScreenLayout;
import com.garrirex.retro8.touchcontrol.ScreenLayoutItem;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;
import com.garrirex.retro8.touchcontrol.TransparentLayoutCreator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import static org.junit.Assert.*;

/** The rules under the play screen: key maps, touch connectors, trackball/tilt, hot-key slots, renderer and placement. */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {
    final PlayFixture f = new PlayFixture();

    @Before public void setUp() throws Exception { f.setUp(); }
    @After public void tearDown() throws Exception { f.end(); }

    @Test // player 1 keys take "" or ":"+device, player 2 "2" or "2:"+device; diagonals and custom masks pair by index
    public void keyMapSuffixes() throws Exception {
        f.profile().putInt("abutton", 52).putInt("upleft", 53).putInt("custom1:", 54).putInt("mask:custom1:", 0x0C)
                .putInt("abutton2", 55).putInt("abutton:pad", 56).putInt("start2:pad", 57).commit();
        f.start(-1);
        assertArrayEquals(new int[] {52, 1, 53, 0x50, 54, 0x0C, 55, 1 << 16}, f.game.getKeyCodes(""));
        assertArrayEquals(new int[] {56, 1, 57, 8 << 16}, f.game.getKeyCodes("pad"));
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 55));
        GameRunner.waitFor(() -> f.padLit(1, 0), 5000);
        assertFalse("not player 1's A", f.padLit(0, 0));
    }

    @Test // the d-pad is a 3x3 grid of directions, the A/B pad gives B on its left third and A on its right
    public void connectorHitAreasAndBits() throws Exception {
        f.start(-1);
        Connector pad = (Connector) f.connector(dpad.class);
        int w = pad.getWidth(), h = pad.getHeight();
        int[] want = {0x50, 0x10, 0x90, 0x40, 0, 0x80, 0x60, 0x20, 0xA0};
        for (int i = 0; i < 9; i++)
            assertEquals("cell " + i, want[i], pad.getTouchDown(w * (2 * (i % 3) + 1) / 6, h * (2 * (i / 3) + 1) / 6, 0));
        Connector ab = (Connector) f.connector(babutton.class);
        assertEquals(2, ab.getTouchDown(ab.getWidth() / 6, ab.getHeight() / 2, 0));
        assertEquals(1, ab.getTouchDown(ab.getWidth() * 5 / 6, ab.getHeight() / 2, 0));
    }

    @Test // the trackball gives a direction for `sensitivity` frames; tilt gives left/right in accelerometer mode 1 (landscape: across y)
    public void trackballAndAccelerometer() throws Exception {
        f.profile().putInt("accelerometer", 1).putInt("sensitivity", 30).commit();
        f.start(-1);
        f.game.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -1, 0));
        GameRunner.waitFor(() -> f.padLit(0, 4), 5000); // up
        GameRunner.waitFor(() -> !f.padLit(0, 4), 5000); // released after the frames
        f.game.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0, 5, 5}).build());
        GameRunner.waitFor(() -> f.padLit(0, 7), 5000); // right
        assertFalse(f.padLit(0, 6));
    }

    @Test // hot keys l1-l3 save slots 1-3 and s1-s3 load them; the slot file is the ROM's name with .sNN
    public void hotKeySlotsAndStateFileNames() throws Exception {
        f.profile().putInt("l2", KeyEvent.KEYCODE_F2).putInt("s2", KeyEvent.KEYCODE_F5).commit();
        f.start(-1);
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        GameRunner.waitFor(() -> f.state(2).exists(), 5000);
        SavedStateInfo row = SavedStateInfo.fetchSavedStatesNoAuto(f.romId)[0];
        assertEquals(2, row.slot);
        assertEquals(f.state(2).getPath(), row.getFilePath());
        f.walkRight(8);
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        GameRunner.waitFor(() -> f.playerX() == 64, 5000);
    }

    @Test // Renderer 2 builds the OpenGL surface; landscape centres the surface on both axes
    public void rendererAndLandscapePlacement() throws Exception {
        f.profile().putInt("Renderer", 2).commit(); // GameRunner starts games in landscape
        f.start(-1);
        View s = f.game.surface;
        assertTrue(s instanceof OpenGLSurfaceView);
        View root = (View) s.getParent();
        assertEquals((root.getWidth() - s.getWidth()) / 2, s.getLeft());
        assertEquals((root.getHeight() - s.getHeight()) / 2, s.getTop());
        assertTrue(s.getWidth() < root.getWidth() || s.getHeight() < root.getHeight());
    }

    @Test // a layout item whose skin element is missing gets no button; a touch still reaches the others
    public void layoutItemWithoutItsSkinElement() throws Exception {
        ScreenLayout land = new TransparentLayoutCreator(f.app, 800, 480).create();
        ScreenLayoutItem gone = new ScreenLayoutItem();
        gone.controllerGraphicElementId = "gone";
        gone.bounds = new android.graphics.Rect(0, 0, 8, 8);
        land.layoutItems.add(0, gone);
        ScreenLayoutPackage p = new ScreenLayoutPackage();
        p.landscapeLayout = land;
        f.profile().putString("Controls", new com.google.gson.Gson().toJson(java.util.Collections.singletonMap("Default", p))).commit();
        f.start(-1);
        f.touch(MotionEvent.ACTION_DOWN, f.connector(dpad.class), 0.9f, 0.5f);
        assertEquals(0x80, GameRunner.pad(f.game, 0));
    }
}
