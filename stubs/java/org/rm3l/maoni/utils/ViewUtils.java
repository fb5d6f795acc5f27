// Stand-in for the Maoni feedback library's ViewUtils: saves a picture of a view as a PNG file.
package org.rm3l.maoni.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ViewUtils {
    public static void exportViewToFile(Activity activity, View view, File file) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ignored) {
        }
    }
}
