/*
 * Preference screen for video settings with a live preview of the chosen renderer. A 256x224
 * bitmap is filled once, from the emulator's screen buffer when launched in game or from a test
 * image otherwise, and a background thread redraws it into the current surface about every 16 ms.
 * Settings are read and written in the SharedPreferences named by the "Profile" extra, or "Main"
 * if none is given. Renderer and shader changes rebuild the surface through restartVideo, which
 * stops and joins the thread first; blending and gamma go straight to the live OpenGL surface.
 */
package com.garrirex.retro8;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garrirex.common.SeekBarPreference;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VideoOptions extends AppCompatPreferenceActivity implements Runnable {
  private SharedPreferences defaultPref;
  private boolean running = true;
  private boolean pause = false;
  private Thread thread;
  private SeekBarPreference gammaPreference;
  private ListPreference blendingPreference;
  private ListPreference shaderPreference;
  private Bitmap bitmap;
  private FrameLayout surfaceFrame;
  private ScreenLayoutPackage screenLayoutPackage;
  private HashMap<String, ScreenLayoutPackage> controllers;
  private SharedPreferences settings;
  private ListPreference screenSize;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);

    String profile = "Main";
    setTitle(R.string.video);
    setContentView(R.layout.videofx);
    // Fixed preview size; the test image is scaled into the same 256x224 rectangle.
    bitmap = Bitmap.createBitmap(256, 224, Config.ARGB_8888);

    Intent startingIntent = getIntent();
    if (startingIntent.getBooleanExtra("InGame", false)) {
      // Copies raw pixels, so the screen buffer must hold at least 256*224 four-byte pixels.
      bitmap.copyPixelsFromBuffer(NativeInterface.GetScreenBuffer());
    } else {
      Bitmap bitmapTest = BitmapFactory.decodeResource(getResources(),
                                                       R.drawable.testscreen);
      Canvas screenCanvas = new Canvas(bitmap);
      screenCanvas.drawBitmap(bitmapTest, null, new Rect(0, 0, 256, 224), null);
      bitmapTest.recycle();
    }

    surfaceFrame = findViewById(R.id.surface);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // defaultPref always reads "Main", whatever profile is selected.
    defaultPref = getSharedPreferences("Main", MODE_PRIVATE);
    String profileName = startingIntent.getStringExtra("Profile");

    if (profileName != null) {
      profile = profileName;
    }
    settings = getSharedPreferences(profile, MODE_PRIVATE);

    PreferenceManager pm = getPreferenceManager();
    // Setting the name before addPreferencesFromResource makes the loaded preferences read and
    // persist in the profile's file, the same one settings points at.
    pm.setSharedPreferencesName(profile);
    addPreferencesFromResource(R.xml.video_pref);

    // Renderer
    ListPreference pref = (ListPreference) pm.findPreference("Renderer");
    pref.setSummary(String.format("OpenGL / %s", getString(R.string.software)));
    pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The listener runs before the new value is stored, so it reads newValue and not settings;
        // value 2 enables the OpenGL-only options.
        int i = Integer.parseInt(newValue.toString());
        setRenderMode(i == 2);
        restartVideo();
        return true;
      }
    });

    // Fragment Shader
    shaderPreference = (ListPreference) pm.findPreference("GLShader");
    shaderPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        restartVideo();
        return true;
      }
    });
    // Shader names are sorted and used as both labels and stored values.
    Map<String, GLShader> shaders = GLShaderManager.getShaders(this);
    Set<String> keys = shaders.keySet();
    String[] glshaders = keys.toArray(new String[keys.size()]);
    Arrays.sort(glshaders);
    shaderPreference.setEntries(glshaders);
    shaderPreference.setEntryValues(glshaders);

    // Blending Mode
    blendingPreference =
        (ListPreference) pm.findPreference("BlendingMode");
    blendingPreference.setOnPreferenceChangeListener(
        new OnPreferenceChangeListener() {
          public boolean onPreferenceChange(Preference preference,
                                            Object newValue) {
            // Applied to the running surface without a restart; this option is enabled only when
            // the renderer value is 2, which builds an OpenGLSurfaceView.
            int i = Integer.parseInt(newValue.toString());
            ((OpenGLSurfaceView) surface).setBlendMode(i);
            return true;
          }
        });

    // Gamma (Brightness)
    gammaPreference = (SeekBarPreference) pm.findPreference("Gamma");
    gammaPreference.setOnPreferenceChangeListener(
        new OnPreferenceChangeListener() {
          public boolean onPreferenceChange(Preference preference,
                                            Object newValue) {
            // The slider maps to a factor of (i + 100) / 100, so 80 gives 1.8 and 0 gives 1.0.
            int i = Integer.parseInt(newValue.toString());
            ((OpenGLSurfaceView) surface).setGamma((i + 100) / 100.0f);
            return true;
          }
        });

    // A default renderer value of 2 means OpenGL when the profile has no setting yet.
    setRenderMode(settings.getInt("Renderer", 2) == 2);
    startVideo();
  }

  final void setRenderMode(boolean opengl) {
    shaderPreference.setEnabled(opengl);
    blendingPreference.setEnabled(opengl);
    gammaPreference.setEnabled(opengl);
  }

  /**
   * Builds a fresh surface from the stored settings: value 1 gives a software surface, and any
   * other value an OpenGL surface with the stored shader, falling back to GLShader.getDefault()
   * when that name is not found. Old views are removed first, so the frame holds one preview
   * surface.
   */
  public void setupRenderMode() {
    surfaceFrame.removeAllViews();

    if (settings.getInt("Renderer", 2) == 1) {
      surface = new SoftSurfaceView(this) {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
          super.surfaceChanged(holder, format, width, height);
        }
      };
      surface.setKeepScreenOn(false);
    } else {
      String name = settings.getString("GLShader", "default");
      GLShader shader = GLShaderManager.getShader(this, name);
      if (shader == null) {
        shader = GLShader.getDefault();
      }
      surface = new OpenGLSurfaceView(this, shader){
          @Override public void surfaceChanged (SurfaceHolder holder, int format, int width, int height){
            super.surfaceChanged(holder, format, width, height);
          }
      };
      ((OpenGLSurfaceView) surface).setGamma(
          (settings.getInt("Gamma", 80) + 100) / 100.0f);
    }
    // The preview sets screenSize to 2 and centres the view at its own wrapped size.
    surface.screenSize=2;
    surface.setLayoutParams(
        new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                     LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    surfaceFrame.addView(surface);
  }

  final void restartVideo() {
    stopVideo();
    // The start is posted 250 ms later on this thread's looper, after the change listener has
    // returned and the new value is stored, so setupRenderMode reads the updated renderer or
    // shader.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        startVideo();
      }
    }, 250);
  }

  GameSurfaceView surface;

  final void startVideo() {
    setupRenderMode();
    running = true;
    pause = false;

    // If a thread still exists, startVideo only swaps the surface and resets the flags, keeping
    // that thread.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   * Clearing running ends the loop, interrupt cuts short a pending sleep, and join waits until the
   * old thread stops drawing before the surface is replaced. An interrupt during join is ignored.
   */
  private void stopVideo() {
    running = false;
    pause = true;
    if (thread != null) {
      thread.interrupt();
      try {
        thread.join();
      } catch (java.lang.InterruptedException e) {
      }
      thread = null;
    }
  }

  @Override
  public void run() {
    // Interrupts during sleep are swallowed, and the loop then rechecks running, which is how
    // stopVideo ends it.
    while (running) {
      if (pause) {
        try {
          Thread.sleep(200);
        } catch (java.lang.InterruptedException ie) {
        }
        continue;
      }
      try {
        Thread.sleep(16);
      } catch (java.lang.InterruptedException e) {
      }
      // Draws into whatever surface is current; the bitmap is not changed after onCreate.
      surface.drawPreview(bitmap);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pausing only makes the thread idle in 200 ms sleeps; it keeps running until onDestroy calls
    // stopVideo.
    pause = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    pause = false;
  }

  @Override
  public void onDestroy() {
    stopVideo();
    super.onDestroy();
  }
}
