package com.garrirex.retro8;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import example.servers.GameWebServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the state an installed package has, small ROM files, the screen's views and texts, the web servers. */
final class TestSupport {
    private TestSupport() {}

    /** The app's static state from an earlier test's process: a new install starts without it. */
    static void forgetLastRun() {
        if (SuperGNES.database != null) SuperGNES.database.close();
        for (String[] f : new String[][] {{"SuperGNES", "database"}, {"SuperGNES", "serviceClient"},
                {"Settings", "ourInstance"}, {"Settings", "supergnes_dir"}, {"GameProvider", "gameProvider"}})
            org.robolectric.util.ReflectionHelpers.setStaticField(org.robolectric.util.ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(), "com.garrirex.retro8." + f[0]), f[1], null);
    }

    /** An installed package always carries its signing certificate; this build's is no market one. */
    static void installSignature(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
    }

    /** Writes an iNES ROM (one 16 KiB PRG bank, one 8 KiB CHR bank) whose bytes differ with seed. */
    static File writeRom(File dir, String name, int seed) throws IOException {
        dir.mkdirs();
        byte[] rom = new byte[16 + 16384 + 8192];
        rom[0] = 'N'; rom[1] = 'E'; rom[2] = 'S'; rom[3] = 0x1A; rom[4] = 1; rom[5] = 1;
        for (int i = 16; i < rom.length; i++) rom[i] = (byte) (i * 31 + seed * 97);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(rom);
        }
        return f;
    }

    /** The library's checksum of an iNES image without trainer: the SHA-1, in hex, of what follows the 16-byte header. */
    static String sha1AfterHeader(byte[] image) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(image, 16, image.length)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The "Main" preferences: the default profile and the app-wide settings. */
    static SharedPreferences mainPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Main", 0);
    }

    /** The settings as a first start writes them (Settings keeps one instance per process). */
    static Application withDefaultSettings(Application app) {
        Settings.ourInstance = null;
        Settings.getInstance(app).setupDefaultPreferences();
        return app;
    }

    /** The views of the given type under root (root included), depth first. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The first view of the given type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        List<T> found = views(root, type);
        if (found.isEmpty()) throw new AssertionError("no " + type.getSimpleName());
        return found.get(0);
    }

    /** The texts a user sees under v: those of its visible text views (buttons included), in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The game's web servers on 127.0.0.1:80, where the tests' hosts file sends their host names; stopped when the test ends. */
    static final class WebServer extends ExternalResource {
        private Runnable stopper;

        /** Serves the data folder as the game's servers do (see GameWebServer). */
        void serve(File dataDir) throws IOException {
            GameWebServer server = new GameWebServer(dataDir);
            server.start(80);
            stopper = server::stop;
        }

        /** Answers every request with the handler, for replies no game server gives. */
        void serve(HttpHandler handler) throws IOException {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", handler);
            server.start();
            stopper = () -> server.stop(0);
        }

        void stop() {
            if (stopper != null) stopper.run();
            stopper = null;
        }

        @Override
        protected void after() {
            stop();
        }
    }
}
