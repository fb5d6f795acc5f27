package com.garrirex.retro8;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CheatsTest {
    @Rule public final TestSupport.WebServer web = new TestSupport.WebServer();

    @After
    public void stopGames() throws InterruptedException {
        GameRunner.stopGames();
    }

    /** The cheat server's answer file for a game, in the web servers' data folder. */
    private void serve(Application app, String name, String body) throws Exception {
        File dir = new File(app.getFilesDir(), "web");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), body.getBytes("UTF-8"));
        web.serve(dir);
    }

    private static CheatsView list(PlayGame game) {
        return TestSupport.find(game.cheatsDialog.getWindow().getDecorView(), CheatsView.class);
    }

    private static Cheat byName(String romId, String name) {
        for (Cheat c : Cheat.getCachedCheats(romId)) if (c.description.equals(name)) return c;
        return null;
    }

    /** the old cache is filled from the cheat server; toggle, add, delete; the core gets them on Done. */
    @Test
    public void cheatsFromServerToggleAddDeleteApply() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 1);
        serve(app, "cheats-" + rom.CheckSum + ".txt", "1|SXIOPO|Infinite lives|0\n2|ZZZZ:11|Broken|0\n3|AEKPGZ|Start on level 2|0\n");
        PlayGame game = GameRunner.launch(app, rom, null).get();

        GameRunner.menu(game, PlayGame.MENU_ITEM_CHEATS);
        GameRunner.waitFor(() -> game.cheatsDialog != null && game.cheatsDialog.isShowing(), 10000);
        assertTrue(TestSupport.texts(list(game)).containsAll(List.of("Infinite lives", "SXIOPO", "Broken", "Start on level 2")));

        // toggling writes `active`
        List<CheckBox> boxes = TestSupport.views(list(game), CheckBox.class);
        boxes.get(0).performClick();
        assertEquals(1, byName(rom.Id, "Infinite lives").active);

        // add: the code box keeps Game Genie letters only; a description is needed
        list(game).addButton.performClick();
        View add = game.dialog.findViewById(R.id.layout_root);
        EditText code = add.findViewById(R.id.editCode);
        code.setText("pe-nk9tz");
        assertEquals("PENKTZ", code.getText().toString());
        add.findViewById(R.id.addBttn).performClick();
        assertEquals(app.getString(R.string.enter_cheat_description), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.editDesc)).setText("Big jump");
        add.findViewById(R.id.addBttn).performClick();
        GameRunner.idle();
        assertEquals("PENKTZ", byName(rom.Id, "Big jump").code);
        assertTrue(game.cheatsDialog.isShowing());
        assertTrue(TestSupport.texts(list(game)).contains("Big jump"));

        // delete mode: the trash button of "Start on level 2"
        list(game).editButton.performClick();
        Cheat level = byName(rom.Id, "Start on level 2");
        for (ImageButton b : TestSupport.views(list(game), ImageButton.class))
            if (b.getId() == Integer.parseInt(level.id)) b.performClick();
        assertNull(byName(rom.Id, "Start on level 2"));

        // Done: the core takes the active codes; it refuses the broken one, which is switched off
        list(game).editButton.performClick();
        for (CheckBox b : TestSupport.views(list(game), CheckBox.class))
            if (b.getId() == Integer.parseInt(byName(rom.Id, "Broken").id)) b.performClick();
        ((android.support.v7.app.AlertDialog) game.cheatsDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        GameRunner.idle();
        assertFalse(game.cheatsDialog.isShowing());
        assertTrue(TestSupport.texts(GameRunner.shown().getWindow().getDecorView()).contains("Invalid cheat code: ZZZZ:11"));
        assertEquals(0, byName(rom.Id, "Broken").active);
        assertEquals(1, byName(rom.Id, "Infinite lives").active);
    }

    /** The server's answer: lines of id|code|description|type; shorter lines and "0" give no cheat; no server throws. */
    @Test
    public void cheatServerAnswerParsing() throws Exception {
        Application app = GameRunner.app();
        serve(app, "cheats-111.txt", "1|SXIOPO|Lives|0\nnot a cheat\n2|0075:09|Time|1\n");
        List<String[]> got = Cheat.query("111", "game");
        assertEquals(2, got.size());
        assertArrayEquals(new String[] {"2", "0075:09", "Time", "1"}, got.get(1));
        assertTrue(Cheat.query("222", "other").isEmpty()); // the server answers "0"
        web.stop();
        try {
            Cheat.query("111", "game");
            fail();
        } catch (Exception expected) {
        }
    }

    /** A failed fetch reports the error and still opens the (empty) list; the add dialog refuses codes that are no Game Genie codes. */
    @Test
    public void failedFetchThenCodeFilter() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 2);
        web.serve(ex -> ex.close()); // the cheat server drops the connection unanswered
        PlayGame game = GameRunner.launch(app, rom, null).get();
        GameRunner.menu(game, PlayGame.MENU_ITEM_CHEATS);
        GameRunner.waitFor(() -> game.cheatsDialog != null && game.cheatsDialog.isShowing(), 15000);
        assertEquals(app.getString(R.string.error_getting_cheats), ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.texts(list(game)).contains(app.getString(R.string.no_cheats_found)));

        list(game).addButton.performClick();
        View add = game.dialog.findViewById(R.id.layout_root);
        EditText code = add.findViewById(R.id.editCode);
        EditText name = add.findViewById(R.id.editDesc);
        name.setText("Short");
        code.setText("SXIOP"); // five letters
        name.onEditorAction(6); // Done on the keyboard presses Add
        assertEquals(app.getString(R.string.bad_cheat), ShadowToast.getTextOfLatestToast());
        code.setText("SXIOPO APZLGI");
        name.onEditorAction(6); // a second Done does nothing
        assertEquals(0, Cheat.getCachedCheats(rom.Id).length);
        add.findViewById(R.id.addBttn).performClick();
        assertEquals("SXIOPO APZLGI", byName(rom.Id, "Short").code);
    }
}
