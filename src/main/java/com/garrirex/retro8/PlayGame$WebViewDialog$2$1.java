package com.garrirex.retro8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

class PlayGame$WebViewDialog$2$1 extends BroadcastReceiver {
    final long val$downloadId;
    final PlayGame$WebViewDialog$2 this$2;

    PlayGame$WebViewDialog$2$1(PlayGame$WebViewDialog$2 this$2, long j) {
        this.this$2 = this$2;
        this.val$downloadId = j;
    }

    /**
     * Reacts only to completion of the download it was made for, by comparing download ids.
     */
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction()) && this.val$downloadId == intent.getLongExtra("extra_download_id", 0)) {
            Toast.makeText(context, context.getString(R.string.done), 0).show();
        }
    }
}
