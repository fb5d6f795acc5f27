/*
 * Drives a start on a television. The device gets the television qualifier, the television UI mode
 * and the leanback feature, and then Splash, started from a leanback launcher intent, must hand
 * over to TVMainActivity. The browse content is checked for its row headers and the ROM's name.
 * Clicks are then traced to what they open: the multiplayer sync entry opens a scan dialog,
 * settings opens SettingsActivity, and the game card opens PlayGame with that ROM's id. find()
 * walks the view tree for a text view with an exact text.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v17.leanback.widget.ImageCardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** the television browse screen. */
@RunWith(RobolectricTestRunner.class)
public class TVScreenTest {
    @Test
    public void tvStartShowsRowsAndCardStartsGame() throws Exception {
        Application app = ScanTest.freshApp();
        // Qualifier, UI mode and leanback feature are all set, so whichever of them the app checks
        // reports a television.
        RuntimeEnvironment.setQualifiers("+television");
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // The database is loaded before the ROM is added through GameProvider.
        SuperGNES.loadDatabase(app);
        File rom = TestSupport.writeRom(new File(app.getExternalFilesDir(null), "roms"), "Delta.nes", 10);
        GameProvider.getInstance(app).addRom(rom);

        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).setup();
        // Takes the intent Splash started, which must name TVMainActivity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TVMainActivity.class.getName(), next.getComponent().getClassName());
        Activity tv = Robolectric.buildActivity(TVMainActivity.class, next).setup().get();
        // Runs work posted to the main thread so the rows are filled before their texts are read.
        ShadowLooper.idleMainLooper();

        View content = tv.findViewById(R.id.tv_content);
        List<String> shown = TestSupport.texts(content);
        for (int row : new int[] {R.string.nav_games, R.string.nav_saves, R.string.favorite, R.string.options})
            assertTrue(shown.toString(), shown.contains(app.getString(row)));
        assertTrue(shown.toString(), shown.contains("Delta.nes"));

        // find returns null when no view has the text, so a missing entry fails here with a
        // NullPointerException.
        find(content, app.getString(R.string.multiplayer_sync)).performClick();
        ScanTest.dialogTitled(app.getString(R.string.scan_for_games));
        find(content, app.getString(R.string.settings)).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // This is the card's text view; the loop climbs from it to the enclosing ImageCardView,
        // and a click on that card starts the game.
        View card = find(content, "Delta.nes");
        while (!(card instanceof ImageCardView)) card = (View) card.getParent();
        card.performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayGame.class.getName(), play.getComponent().getClassName());
        // The extra carries the id as a string, the same id the provider gives for the ROM's path.
        assertEquals(GameProvider.fetchByFilePath(rom.getPath()).Id, play.getStringExtra("RomId"));
    }

    /**
     * Searches depth first, checking the root before its children, and returns the first TextView
     * whose whole text equals text, or null if there is none.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
