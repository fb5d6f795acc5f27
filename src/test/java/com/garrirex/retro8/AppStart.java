/*
 * Robolectric test that starts the app as its launcher would. It opens Splash with a launcher
 * intent, follows each activity started in turn, and lets the main looper settle. It then draws
 * the last activity and every dialog still showing into target/screen.png. The visible texts are
 * printed along the way.
 */
package com.garrirex.retro8;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The start command's runner: the host's part of starting the app from its launcher, no more. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front, so the activities find them already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TestSupport.installSignature(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Splash.class);
        Activity top = Robolectric.buildActivity(Splash.class, launch).setup().get();
        Intent next;
        // Each started activity is built and set up in turn, so top ends as the last one. The loop
        // stops when nothing more was started or an intent names no component.
        while ((next = shadowOf(app).getNextStartedActivity()) != null && next.getComponent() != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            top = Robolectric.buildActivity(c, next).setup().get();
        }
        // Runs queued main-looper work, delayed posts included, for up to 5 seconds, so the screen
        // and its dialogs exist before drawing.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        View root = top.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects a zero size, which
        // an unmeasured view can report.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        System.out.println("Screen: " + top.getClass().getSimpleName());
        print(root);
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (android.app.Dialog d : dialogs) {
            // Dialogs shown earlier but since closed are skipped.
            if (!d.isShowing()) continue;
            View v = d.getWindow().getDecorView();
            canvas.save();
            // Centres each dialog on the screen bitmap; a 400-wide dialog on a 480-wide screen
            // shifts right by (480 - 400) / 2 = 40.
            canvas.translate((screen.getWidth() - v.getWidth()) / 2f, (screen.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
            System.out.println("Dialog:");
            print(v);
        }
        // Makes sure the output folder exists before writing; PNG is lossless, so the quality
        // value has no effect.
        new java.io.File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    /**
     * Depth-first print of non-empty texts; a view that is not VISIBLE hides its whole subtree.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
