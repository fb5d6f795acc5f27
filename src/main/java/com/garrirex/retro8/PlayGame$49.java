package com.garrirex.retro8;

import android.os.Handler;
import android.os.Message;
import android.support.v7.app.l;
import android.widget.Toast;

import java.io.IOException;

class PlayGame$49 extends Handler {
    final PlayGame this$0;

    PlayGame$49(PlayGame playgame) {
        this.this$0 = playgame;
    }

    public void handleMessage(Message msg) {
        // 1001 and 1002 close any open dialog and show the cheats list; 1002 also reports the
        // failure and resumes.
        if (msg.what == 1001) {
            if (this.this$0.dialog != null) {
                this.this$0.dialog.dismiss();
            }
            this.this$0.showCheatsList();
        } else if (msg.what == 1002) {
            if (this.this$0.dialog != null) {
                this.this$0.dialog.dismiss();
            }
            this.this$0.showCheatsList();
            Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.error_getting_cheats), 1).show();
            this.this$0.pause_network(false);
        } else if (msg.what == 2001) {
            // obj must be an Exception; its message is shown, and OK resumes through
            // pause_network(false).
            l build = new l.a_2(this.this$0, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_info_details).setTitle(R.string.save_state).setPositiveButton(this.this$0.getString(R.string.ok), new PlayGame$49$1(this)).setMessage(((Exception) msg.obj).getMessage()).create();
            this.this$0.dialog = build;
            build.show();
        } else if (msg.what == 2002) {
            // Skipped while finishing; dismissing this dialog finishes the activity.
            if (!this.this$0.isFinishing()) {
                Exception e = (Exception) msg.obj;
                l.a_2 builder = new l.a_2(this.this$0, R.style.Theme_Retro8_Dialog);
                builder.setIcon(android.R.drawable.ic_menu_info_details);
                builder.setTitle(R.string.error);
                builder.setPositiveButton(this.this$0.getString(R.string.ok), null);
                builder.setMessage(e.getMessage());
                l dialog = builder.create();
                this.this$0.dialog = dialog;
                dialog.setOnDismissListener(new PlayGame$49$2(this));
            }
        } else if (msg.what == 1) {
            // Connected: any waiting dialog is closed and cleared before the toast.
            if (this.this$0.dialog != null) {
                this.this$0.dialog.dismiss();
                this.this$0.dialog = null;
            }
            Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.connected), 1).show();
            // A failure in Cheat(null, 0) is ignored, so the connection steps still run.
            try {
                NativeInterface.Cheat(null, 0);
            } catch (Exception e2) {
            }
            // Only the server sends its save state and resumes; the client waits for message 4.
            if (this.this$0.network.isServer()) {
                this.this$0.sendSaveState();
                this.this$0.pause(false);
            }
        } else if (msg.what == 2) {
            Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.peer_disconnected), 1).show();
            // Resumes only if the game was running when the peer left.
            if (this.this$0.running) {
                NativeInterface.Settings("run", "");
                this.this$0.pause(false);
            }
        } else if (msg.what == 3) {
            // Pause, wait 100 ms, then reset; an interrupted sleep just resets sooner.
            this.this$0.pause(true);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e3) {
            }
            NativeInterface.Reset();
            Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.reset_complete), 0).show();
            this.this$0.pause(false);
        } else if (msg.what == 4) {
            try {
                // obj must be a byte[]; on IOException pause(false) is skipped and the error is
                // shown as a toast.
                this.this$0.receiveSaveState((byte[]) msg.obj);
                this.this$0.pause(false);
            } catch (IOException e4) {
                Toast.makeText(this.this$0.getApplicationContext(), e4.toString(), 1).show();
            }
        } else if (msg.what == 5) {
            // Connection failed: close any dialog and resume locally.
            if (this.this$0.dialog != null) {
                this.this$0.dialog.dismiss();
            }
            this.this$0.pause(false);
            Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.connection_failed), 1).show();
        } else if (msg.what == 6) {
            // Resume first, then report the checksum failure; messages 6 and 7 differ only in
            // their text.
            this.this$0.pause(false);
            this.this$0.dialog = new l.a_2(this.this$0, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_info_details).setTitle(this.this$0.getString(R.string.rom_error)).setPositiveButton(this.this$0.getString(R.string.ok), null).setMessage(this.this$0.getString(R.string.multiplayer_checksum_failure)).create();
            this.this$0.dialog.show();
        } else if (msg.what == 7) {
            this.this$0.pause(false);
            this.this$0.dialog = new l.a_2(this.this$0, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_info_details).setTitle(this.this$0.getString(R.string.rom_error)).setPositiveButton(this.this$0.getString(R.string.ok), null).setMessage(this.this$0.getString(R.string.multiplayer_version_mismatch)).create();
            this.this$0.dialog.show();
        } else if (msg.what == 8) {
            // 8 and 9 pause and resume on request; 10 only calls Settings("run", "").
            this.this$0.pause(true);
        } else if (msg.what == 9) {
            this.this$0.pause(false);
        } else if (msg.what == 10) {
            NativeInterface.Settings("run", "");
        }
    }
}
