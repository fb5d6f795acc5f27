package com.garrirex.retro8;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class PlayGame$WebViewDialog$1 extends WebViewClient {
    final PlayGame.WebViewDialog this$1;

    PlayGame$WebViewDialog$1(PlayGame.WebViewDialog this$1) {
        this.this$1 = this$1;
    }

    /**
     * Every link is loaded in this same WebView, and returning true keeps it from going to another
     * app.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
