package com.garrirex.retro8;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.widget.Toast;

import java.io.File;

class PlayGame$WebViewDialog$2 implements DownloadListener {
    final Context val$context;
    final PlayGame.WebViewDialog this$1;

    PlayGame$WebViewDialog$2(PlayGame.WebViewDialog this$1, Context context) {
        this.this$1 = this$1;
        this.val$context = context;
    }

    /**
     * Downloads go through DownloadManager and are named after the last segment of the URL path.
     */
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Toast.makeText(this.val$context, this.val$context.getString(R.string.downloading) + url, 0).show();
        Uri uri = Uri.parse(url);
        File file = new File(uri.getPath());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // 3 allows both mobile and Wi-Fi (NETWORK_MOBILE | NETWORK_WIFI).
        request.setAllowedNetworkTypes(3);
        request.setTitle(file.getName());
        request.setVisibleInDownloadsUi(false);
        request.setDestinationInExternalFilesDir(this.val$context, this.val$context.getExternalFilesDir(null).getName(), file.getName());
        long downloadId = ((DownloadManager) this.val$context.getSystemService("download")).enqueue(request);
        // The receiver is created and registered only once and keeps the first download's id.
        if (this.this$1.receiver == null) {
            this.this$1.receiver = new PlayGame$WebViewDialog$2$1(this, downloadId);
            this.val$context.registerReceiver(this.this$1.receiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
        }
    }
}
