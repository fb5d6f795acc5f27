// Stand-in for the Maoni feedback library's MaoniActivity: a plain feedback form (header, the app's
// extra layout, a comment box, a screenshot choice and a send button) that reports to the callbacks
// registered in Maoni.CallbacksConfiguration.
package org.rm3l.maoni.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.rm3l.maoni.Maoni;
import org.rm3l.maoni.common.model.Feedback;

import java.io.File;

/**
 * Builds the form in code and reads only the title, header, extra layout, content hint, screenshot
 * text, screenshot file and file provider authority from the intent extras; unlike the library's
 * screen, this stub skips the theme, subtitle, message, log option and screenshot preview.
 */
public class MaoniActivity extends Activity {
    private LinearLayout form;
    private EditText comment;
    private CheckBox includeScreenshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        setTitle(extras.getCharSequence("WINDOW_TITLE", getTitle()));
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        if (extras.containsKey("HEADER")) {
            ImageView header = new ImageView(this);
            header.setImageResource(extras.getInt("HEADER"));
            form.addView(header);
        }
        if (extras.containsKey("EXTRA_LAYOUT"))
            getLayoutInflater().inflate(extras.getInt("EXTRA_LAYOUT"), form, true);
        comment = new EditText(this);
        comment.setHint(extras.getCharSequence("CONTENT_HINT"));
        form.addView(comment);
        includeScreenshot = new CheckBox(this);
        includeScreenshot.setText(extras.getCharSequence("INCLUDE_SCREENSHOT_TEXT", "Include screenshot"));
        includeScreenshot.setChecked(true);
        form.addView(includeScreenshot);
        Button send = new Button(this);
        send.setText(android.R.string.ok);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        form.addView(send);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
        Maoni.CallbacksConfiguration callbacks = Maoni.CallbacksConfiguration.getInstance();
        if (callbacks.uiListener != null)
            callbacks.uiListener.onCreate(form, savedInstanceState);
    }

    void send() {
        Maoni.CallbacksConfiguration callbacks = Maoni.CallbacksConfiguration.getInstance();
        if (callbacks.validator != null && !callbacks.validator.validateForm(form))
            return;
        String path = getIntent().getStringExtra("SCREENSHOT_FILE");
        Uri screenshot = null;
        if (includeScreenshot.isChecked() && path != null && new File(path).exists())
            screenshot = FileProvider.getUriForFile(this, getIntent().getStringExtra("FILE_PROVIDER_AUTHORITY"), new File(path));
        if (callbacks.listener == null
                || callbacks.listener.onSendButtonClicked(new Feedback(comment.getText(), screenshot != null, screenshot)))
            finish();
    }

    @Override
    protected void onDestroy() {
        Maoni.CallbacksConfiguration callbacks = Maoni.CallbacksConfiguration.getInstance();
        if (callbacks.uiListener != null)
            callbacks.uiListener.onDismiss();
        super.onDestroy();
    }
}
