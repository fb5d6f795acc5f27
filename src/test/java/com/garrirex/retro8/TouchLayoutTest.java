/*
 * Exercises the touch-layout screens end to end. LayoutSelector adds, edits and removes named
 * layouts, TouchLayout moves, resizes and restyles elements, and PlayGame then places controls
 * where the editor saved them. Layouts are read back from the "Controls" string preference, a JSON
 * map from layout name to ScreenLayoutPackage, and the selected name from "ControllerName". The
 * helpers send single-pointer touches and back-key menus and idle the main looper after each, so
 * posted work is done before the next check. The last tests call the layout creators,
 * SoftSurfaceView and the PNG text reader directly.
 */
package com.garrirex.retro8;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ListView;
import com.garrirex.retro8.touchcontrol.ArrangeableLayoutView;
import com.garrirex.retro8.touchcontrol.ControllerGraphic;
import com.garrirex.retro8.touchcontrol.DefaultLayoutCreator;
import com.garrirex.retro8.touchcontrol.ScreenLayout;
import com.garrirex.retro8.touchcontrol.ScreenLayoutItem;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;
import com.garrirex.retro8.touchcontrol.SlickMotionLayoutCreator;
import com.garrirex.retro8.touchcontrol.TransparentLayoutCreator;
import com.garrirex.retro8.utils.PngtEXtReader;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static com.garrirex.retro8.TestSupport.mainPreferences;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Touch layouts: the layout list, the editor, and what the game then shows; the layout rules under them. */
@RunWith(RobolectricTestRunner.class)
public class TouchLayoutTest {
    Application app;

    @Before
    public void setUp() {
        // Default settings are written first, so every test starts with the preferences a first
        // start has.
        app = TestSupport.withDefaultSettings(GameRunner.app());
    }

    HashMap<String, ScreenLayoutPackage> controls() {
        // Gives null when "Controls" has never been written, since Gson returns null for a null
        // string.
        return new Gson().fromJson(mainPreferences().getString("Controls", null), new ScreenLayoutTypeToken(null).getType());
    }

    /** Back opens the editor's icon menu; taps the entry with the given id. */
    static void menu(TouchLayout t, int id) {
        t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        GameRunner.clickMenuItem(id);
    }

    static void touch(View v, int action, int x, int y) {
        // Down time and event time are both now, and the meta state is 0; obtain takes the event
        // from a pool, so it is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // Lets work posted by the touch run before the next step.
        ShadowLooper.idleMainLooper();
    }

    static void drag(View v, int x, int y, int dx, int dy) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // One move step straight to the end point, then the up at that same place.
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * Counts only children whose id is not 1 and returns the one at that index among them;
     * children with id 1 take no part in the index.
     */
    static View element(ArrangeableLayoutView l, int index) {
        int n = 0;
        for (int i = 0; i < l.getChildCount(); i++)
            if (l.getChildAt(i).getId() != 1 && n++ == index) return l.getChildAt(i);
        throw new AssertionError("no element " + index);
    }

    /**
     * Uses the same filter as element(), so element(l, elements(l) - 1) is the last element.
     */
    static int elements(ViewGroup l) {
        int n = 0;
        for (int i = 0; i < l.getChildCount(); i++) if (l.getChildAt(i).getId() != 1) n++;
        return n;
    }

    @Test
    public void newLayoutEditItAndTheGameShowsIt() throws Exception {
        SettingsActivity s = SettingsTest.open(new Intent(app, SettingsActivity.class));
        SettingsTest.tap(s, s.getString(R.string.layout_editor));
        ActivityController<LayoutSelector> selc = Robolectric.buildActivity(LayoutSelector.class, shadowOf(app).getNextStartedActivity()).setup();
        LayoutSelector sel = selc.get();
        // The add entry opens a dialog asking for the new layout's name.
        shadowOf(sel).clickMenuItem(LayoutSelector.MENU_ITEM_LAYOUT_ADD);
        AlertDialog name = GameRunner.shown();
        ((EditText) name.findViewById(R.id.layoutName)).setText("Big");
        SettingsTest.press(name, DialogInterface.BUTTON_POSITIVE);
        // Confirming both stores the layout under its name and makes it the selected one.
        assertTrue(controls().containsKey("Big"));
        assertEquals("Big", mainPreferences().getString("ControllerName", null));

        shadowOf(sel).clickMenuItem(LayoutSelector.MENU_ITEM_LAYOUT_EDIT);
        Intent edit = shadowOf(app).getNextStartedActivity();
        // The editor learns which layout to open from its name in the screenLayout extra.
        assertEquals("Big", edit.getStringExtra("screenLayout"));
        ActivityController<TouchLayout> tc = Robolectric.buildActivity(TouchLayout.class, edit).setup();
        TouchLayout t = tc.get();
        ArrangeableLayoutView l = t.layout;
        assertNotNull(controls().get("Big").landscapeLayout); // made at once by the landscape creator
        int count = elements(l);
        assertTrue(count > 0);

        // drag the first element 64 px right and 32 px down: it snaps to the 16 px grid
        View v = element(l, 0);
        int x0 = v.getLeft(), y0 = v.getTop();
        // The press lands 4 px inside the element's corner so the touch hits it.
        drag(l, x0 + 4, y0 + 4, 64, 32);
        // The position rounds down to a multiple of 16: with x0 = 37, 37 + 64 = 101 and 101 & ~15
        // = 96.
        assertEquals((x0 + 64) & ~15, v.getLeft());
        assertEquals((y0 + 32) & ~15, v.getTop());

        // resize it from its handle
        int w0 = v.getWidth();
        // Drawing once places the resize handle, so resizePosition is read only after a draw.
        l.draw(new Canvas(Bitmap.createBitmap(l.getWidth(), l.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect handle = ReflectionHelpers.getField(l, "resizePosition");
        // the handle sits outside the view: pulling it further out grows the view
        drag(l, handle.centerX(), handle.centerY(), handle.centerX() < v.getLeft() ? -48 : 48, handle.centerY() < v.getTop() ? -48 : 48);
        assertTrue(v.getWidth() > w0);

        menu(t, R.id.menu_transparency);
        // The slider set to 8 gives the elements alpha 128, as element 1 shows below.
        SettingsTest.slide(TestSupport.find(GameRunner.shown().getWindow().getDecorView(), android.widget.SeekBar.class), 8);
        assertEquals(128, ((android.widget.ImageView) element(l, 1)).getImageAlpha());

        menu(t, R.id.menu_window_mode);
        // Choice index 2 is stored as screenMode 2.
        SettingsTest.choose(GameRunner.shown(), 2);
        assertEquals(2, mainPreferences().getInt("screenMode", 0));

        menu(t, R.id.menu_screen_size);
        SettingsTest.choose(GameRunner.shown(), 2); // stretched: the viewport fills the screen
        // Closing finishes the editor and saves the layout read back below.
        menu(t, R.id.menu_close);
        assertTrue(t.isFinishing());
        ScreenLayout saved = controls().get("Big").landscapeLayout;
        assertEquals(128, saved.transparency);
        // Choice index 2 in the size menu is stored as screenSizeType 3; in screenSizeShapes, type
        // 3 fills the whole 800 by 480.
        assertEquals(3, saved.screenSizeType);
        Rect moved = null;
        // The saved item is found by the position the dragged view ended at.
        for (ScreenLayoutItem it : saved.layoutItems) if (it.bounds.top == v.getTop() && it.bounds.left == v.getLeft()) moved = it.bounds;
        assertNotNull(moved);

        PlayGame g = GameRunner.launch(app, GameRunner.addRom(app, 1), null).get();
        // Among this view's children, those with AbsoluteLayout params are searched for one at the
        // moved item's position and width.
        ViewGroup shown = (ViewGroup) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
        boolean found = false;
        for (int i = 0; i < shown.getChildCount(); i++) {
            ViewGroup.LayoutParams p = shown.getChildAt(i).getLayoutParams();
            if (p instanceof AbsoluteLayout.LayoutParams && ((AbsoluteLayout.LayoutParams) p).x == moved.left
                    && ((AbsoluteLayout.LayoutParams) p).y == moved.top && p.width == moved.width()) found = true;
        }
        assertTrue(found);

        // back in the list, a new layout keeps the edits; "Default" stays first and cannot be removed, "Big" can
        selc.pause().resume();
        shadowOf(sel).clickMenuItem(LayoutSelector.MENU_ITEM_LAYOUT_ADD);
        // The name dialog is confirmed unchanged, and a third layout is added.
        SettingsTest.press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(128, controls().get("Big").landscapeLayout.transparency);
        assertEquals("Default", sel.itemsList.getItemAtPosition(0));
        sel.itemsList.performItemClick(null, 1, 1); // [Default, Big, New layout]
        // With Big selected the delete button is enabled, unlike with Default.
        assertTrue(sel.deleteButton.isEnabled());
        shadowOf(sel).clickMenuItem(LayoutSelector.MENU_ITEM_LAYOUT_REMOVE);
        SettingsTest.press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(controls().containsKey("Big"));
        // Removing the selected layout moves the selection back to Default.
        assertEquals("Default", mainPreferences().getString("ControllerName", null));
    }

    @Test
    public void editorSkinsElementsResetAndRotation() {
        // A Default package with no layouts in it, so the editor has to make its layout on start.
        mainPreferences().edit().putString("Controls", "{\"Default\":{}}").commit();
        ActivityController<TouchLayout> tc = Robolectric.buildActivity(TouchLayout.class,
                new Intent(app, TouchLayout.class).putExtra("Profile", "Main").putExtra("screenLayout", "Default")).setup();
        TouchLayout t = tc.get();
        ArrangeableLayoutView l = t.layout;
        int count = elements(l);

        // tap an element, then empty space, then Remove
        View v = element(l, 0);
        touch(l, MotionEvent.ACTION_DOWN, v.getLeft() + 2, v.getTop() + 2);
        touch(l, MotionEvent.ACTION_UP, v.getLeft() + 2, v.getTop() + 2);
        touch(l, MotionEvent.ACTION_DOWN, l.getWidth() - 1, 0);
        menu(t, R.id.menu_remove);
        // Remove takes away exactly one element.
        assertEquals(count - 1, elements(l));

        menu(t, R.id.menu_add);
        ListView choices = TestSupport.find(GameRunner.shown().getWindow().getDecorView(), ElementSelector.class);
        // After that one removal, the add list offers a single element, and picking it brings the
        // count back.
        assertEquals(1, choices.getAdapter().getCount());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        assertEquals(count, elements(l));

        menu(t, R.id.menu_skins);
        String[] names = Settings.getInstance(app).getDefaultControllerSkins().keySet().toArray(new String[0]);
        // Position of "Default" in the key order of the skins map; choose() is given that
        // position.
        int def = java.util.Arrays.asList(names).indexOf("Default");
        SettingsTest.choose(GameRunner.shown(), def);
        // Choosing the Default skin sets the first skin resource on the layout being edited.
        assertEquals(app.getResources().getStringArray(R.array.controller_skin_resources)[0], t.screenlayout.controllerUri);

        menu(t, R.id.menu_reset);
        SettingsTest.press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        // After a reset, the saved landscape layout uses the second skin resource, not the first
        // one chosen above.
        assertEquals(app.getResources().getStringArray(R.array.controller_skin_resources)[1],
                controls().get("Default").landscapeLayout.controllerUri);

        RuntimeEnvironment.setQualifiers("port");
        // Turning to portrait after the reset leaves both orientations stored, the portrait one
        // with the first skin resource.
        tc.configurationChange(app.getResources().getConfiguration());
        ScreenLayoutPackage p = controls().get("Default");
        assertNotNull(p.portraitLayout);
        assertNotNull(p.landscapeLayout);
        assertEquals(app.getResources().getStringArray(R.array.controller_skin_resources)[0], p.portraitLayout.controllerUri);
    }

    static List<String> ids(ScreenLayout s) {
        List<String> l = new ArrayList<>();
        for (ScreenLayoutItem i : s.layoutItems) l.add(i.controllerGraphicElementId);
        return l;
    }

    @Test
    public void defaultCreatorsPlaceEverySkinElementTheyName() throws Exception {
        // Portrait is 480 by 800 and landscape 800 by 480; each item must lie inside those bounds
        // and name an element that the skin's PNG defines.
        ScreenLayout port = new DefaultLayoutCreator(app, 480, 800).create();
        ScreenLayout land = new TransparentLayoutCreator(app, 800, 480).create();
        assertTrue(ids(port).containsAll(java.util.Arrays.asList("dpad", "menu", "start", "select", "babutton", "fastforward")));
        assertTrue(ids(land).containsAll(java.util.Arrays.asList("dpad", "menu", "start", "select", "babutton", "fastforward")));
        for (ScreenLayout s : new ScreenLayout[] {port, land}) {
            // Loads the skin named by the layout so each item's element id can be looked up in it.
            ControllerGraphic g = ControllerGraphic.buildFromPng(app, android.net.Uri.parse(s.controllerUri));
            for (ScreenLayoutItem i : s.layoutItems) {
                assertNotNull(i.controllerGraphicElementId, g.getItemById(i.controllerGraphicElementId));
                assertTrue(i.bounds.left >= 0 && i.bounds.right <= (s == port ? 480 : 800));
                assertTrue(i.bounds.top >= 0 && i.bounds.bottom <= (s == port ? 800 : 480));
            }
        }
    }

    @Test
    public void screenSizeShapes() {
        SoftSurfaceView v = new SoftSurfaceView(app);
        // Worked numbers: type 1 is 256x224; type 2 keeps 256:224 at height 480, 256*480/224 =
        // 548; type 3 fills 800x480; type 4 is 16:9 at width 800, 800*9/16 = 450; type 5 is 4:3 at
        // height 480, 480*4/3 = 640.
        int[][] expect = {{256, 224}, {548, 480}, {800, 480}, {800, 450}, {640, 480}};
        for (int type = 1; type <= 5; type++) {
            v.setScreenSize(type);
            // Raw 800 and 480 used as measure specs have mode bits 0, which is
            // MeasureSpec.UNSPECIFIED with those sizes.
            v.measure(800, 480);
            assertEquals("type " + type, expect[type - 1][0], v.getMeasuredWidth());
            assertEquals("type " + type, expect[type - 1][1], v.getMeasuredHeight());
        }
    }

    @Test // a layout name that is no longer among the layouts shows "Default" selected, which cannot be removed
    public void unknownLayoutNameShowsDefault() {
        mainPreferences().edit().putString("ControllerName", "Gone").commit();
        LayoutSelector sel = Robolectric.buildActivity(LayoutSelector.class, new Intent(app, LayoutSelector.class)).setup().get();
        assertEquals(0, sel.itemsList.getCheckedItemPosition());
        assertFalse(sel.deleteButton.isEnabled());
    }

    @Test // the Slick Motion skin's landscape layout has one menu button
    public void slickMotionLandscapeHasOneMenu() {
        assertEquals(1, java.util.Collections.frequency(ids(new SlickMotionLayoutCreator(app, 800, 480).create()), "menu"));
    }

    @Test // a skin whose text chunk follows the image data, read from a stream that gives fewer than 256 bytes a read
    public void skinCommentReadInShortReads() throws Exception {
        byte[] png = app.getResources().openRawResource(R.raw.skin_default).readAllBytes();
        // A PNG's first chunk after the 8-byte signature is the 25-byte IHDR, so offset 33 holds
        // the next chunk's big-endian data length; 12 adds its length, type and CRC fields. The
        // last 12 bytes are the IEND chunk, which has no data.
        int len = 12 + java.nio.ByteBuffer.wrap(png, 33, 4).getInt(), end = png.length - 12; // the iTXt chunk after IHDR
        java.io.ByteArrayOutputStream moved = new java.io.ByteArrayOutputStream();
        // Rebuilds the file as signature and IHDR, then the chunks after the text chunk up to
        // IEND, then the text chunk, then IEND.
        moved.write(png, 0, 33);
        moved.write(png, 33 + len, end - 33 - len);
        moved.write(png, 33, len);
        moved.write(png, end, 12);
        // The comment as read from the file in its stored order, from one stream with no short
        // reads.
        String comment = PngtEXtReader.ReadComment(new java.io.ByteArrayInputStream(png));
        for (int size : new int[] {153, 160}) // reads that take the fill level past 512 at other values
            assertEquals(comment, PngtEXtReader.ReadComment(new java.io.FilterInputStream(new java.io.ByteArrayInputStream(moved.toByteArray())) {
                // Passes at most size bytes to each read call.
                @Override public int read(byte[] b, int off, int n) throws java.io.IOException { return super.read(b, off, Math.min(n, size)); }
            }));
    }
}
