package com.garrirex.retro8;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.regex.Pattern;

class PlayGame$44 implements View.OnClickListener {
    final PlayGame this$0;
    final EditText val$codeTextBox;
    final EditText val$descTextBox;

    PlayGame$44(PlayGame playgame, EditText editText, EditText editText2) {
        this.this$0 = playgame;
        this.val$codeTextBox = editText;
        this.val$descTextBox = editText2;
    }

    /**
     * Needs a code made of one or more groups of 6 to 8 allowed letters, separated by single
     * spaces, plus a non-empty description.
     */
    public void onClick(View arg0) {
        String code = this.val$codeTextBox.getText().toString().toUpperCase().trim();
        // Writes the uppercased, trimmed code back, so the box shows exactly what was checked.
        this.val$codeTextBox.setText(code);
        String name = this.val$descTextBox.getText().toString();
        if (Pattern.compile("^[APZLGITYEOXUKSVN]{6,8}( [APZLGITYEOXUKSVN]{6,8})*").matcher(code).find()) {
            if (name.length() == 0) {
                this.val$descTextBox.requestFocus();
                Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.enter_cheat_description), 0).show();
                return;
            }
            // The dialog is dismissed before saving, and the list is then rebuilt from the cache.
            this.this$0.dialog.dismiss();
            this.this$0.getTracker().send(new HitBuilders.EventBuilder("UI", "Add").setLabel("Cheats").build());
            SuperGNES.database.addCheat(this.this$0.rom.Id, code, name.trim(), 0);
            this.this$0.cheats = Cheat.getCachedCheats(this.this$0.rom.Id);
            this.this$0.showCheatsList();
            if (android.provider.Settings.Secure.getString(this.this$0.getContentResolver(), "android_id") == null) {
                this.this$0.getBaseContext();
            }
            return;
        }
        // On a bad code, focus goes back to the code box and a toast explains why.
        this.val$codeTextBox.requestFocus();
        Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.bad_cheat), 0).show();
    }
}
