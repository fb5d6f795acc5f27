/*
 * Persists saved connections in a private SharedPreferences file, one entry per index under the
 * key "zp.lc." plus the index. Each entry joins the connection's name and URL with '|', with any
 * '\' or '|' inside either part escaped by a backslash. getConnection splits on the first
 * unescaped '|' and rebuilds the connection through the application's connection factory. An
 * enabled flag is stored alongside, and getInstance caches one storage object per Context.
 */
package com.ixrilia.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;


import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class PreferenceConnectorStorage implements ConnectionRegistry {

    public final Connection getConnection(int index) {
        String url = prefs.getString((new StringBuilder()).append("zp.lc.").append(index).toString(), null);
        if (url == null)
            return null;
        // For each '|' the loop counts the backslashes directly before it, and an even count marks
        // a real separator. For example, "a\|b|u" skips the '|' after one backslash and splits at
        // the next one, giving name "a|b" and url "u".
        for (int i = url.indexOf('|'); i != -1; i = url.indexOf('|', i + 1))
        {
            String name;
            // The separator is escaped only by an odd run of backslashes before it.
            int k = i;
            while (k > 0 && url.charAt(k - 1) == '\\')
                k--;
            if ((i - k) % 2 == 0 && i < url.length())
            {
                name = unescape(url.substring(0, i));
                url = unescape(url.substring(i + 1));
                return AppGlobals.getConnectionFactory().createConnection(name, url);
            }
        }

        // With no unescaped separator the entry cannot be split, so no connection is made.
        return null;
    }

    /**
     * Returns a new empty Vector on every call; saved entries are reachable only by index.
     */
    public final Vector listConnections() {
        return new Vector();
    }

    public final boolean isEnabled() {
        // Defaults to true when the flag was never stored.
        return prefs.getBoolean("zc-ac-enabled", true);
    }

    public final void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("zc-ac-enabled", enabled).commit();
    }

    public final void setConnection(int index, Connection connection) {
        String key = (new StringBuilder()).append("zp.lc.").append(index).toString();
        // A null connection deletes the saved entry for that index.
        if (connection == null) {
            prefs.edit().remove(key).commit();
            return;
        }
        try {
            String sn = escape(connection.getName());
            String url = escape(connection.getUrl());
            StringBuffer record = new StringBuffer();
            record.append(sn);
            record.append('|');
            record.append(url);
            prefs.edit().putString(key, record.toString()).commit();
        } catch (RuntimeException ioexception) {
            Log.e("AndroidApplicationStorage", "Error occurred while retrieving URI from connector", ioexception);
        }
    }

    /**
     * Drops each backslash and keeps the character after it literally, reversing escape, so a\|b
     * becomes a|b. A backslash as the last character makes charAt throw; escape never produces
     * one.
     */
    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\')
                ch = s.charAt(++i);
            sb.append(ch);
        }

        return sb.toString();
    }

    /**
     * Puts a backslash before every backslash and '|', so the stored separator stays unambiguous.
     */
    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' || ch == '|')
                sb.append('\\');
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Instances are cached in a static Hashtable keyed by Context, so a repeated Context gets the
     * cached object back.
     */
    public static ConnectionRegistry getInstance(Context ctx) {
        if (!instances.containsKey(ctx)) {
            PreferenceConnectorStorage pref = new PreferenceConnectorStorage(ctx);
            instances.put(ctx, pref);
        }
        return (ConnectionRegistry) instances.get(ctx);
    }

    private PreferenceConnectorStorage(Context ctx) {
        prefs = ctx.getSharedPreferences("com.ixrilia.zc.lzp", Context.MODE_PRIVATE);
    }

    private final SharedPreferences prefs;
    private static final Hashtable instances = new Hashtable();

}
