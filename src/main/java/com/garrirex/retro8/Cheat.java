/*
 * Holds one cheat row from the local database and moves cheats between that database, the screen
 * and two HTTP services. getCachedCheats reads every stored cheat for a ROM through loadByCursor.
 * query fetches candidate cheats for a checksum and name as four-field string arrays. logCheat
 * reports a cheat on a background thread and does not wait for a result.
 */
package com.garrirex.retro8;

import android.database.Cursor;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class Cheat
{
    String id;
    String romId;
    String code;
    String description;
    int active;
    int type;

    final static int TYPE_GAMEGENIE    = 0;
    final static int TYPE_ACTIONREPLAY = 1;

    /**
     * Returns an empty array rather than null when the cursor is null or has no rows, so callers
     * can loop over the result without checks.
     */
    public static Cheat[] getCachedCheats(String romId) {
        Cheat[] cheats = new Cheat[0];
        Cursor cursor = SuperGNES.database.fetchAllCheats(romId);
        if (cursor == null)
            return cheats;

        int numRows = cursor.getCount();
        if (numRows > 0) {
            cheats = new Cheat[numRows];
            int i = 0;
            while (cursor.moveToNext()) {
                Cheat cheat = new Cheat();
                cheat.loadByCursor(cursor);
                cheats[i++] = cheat;
            }
        }
        cursor.close();
        return cheats;
    }

    /**
     * The cursor must already sit on a row, and its columns must be in this order: id, ROM id,
     * code, description, active flag, type.
     */
    public void loadByCursor(Cursor cursor) {
        id          = cursor.getString(0);
        romId       = cursor.getString(1);
        code        = cursor.getString(2);
        description = cursor.getString(3);
        active      = cursor.getInt(4);
        type        = cursor.getInt(5);
    }

    /**
     * Splits on single spaces, so "AAAA BBBB" yields two codes, while a double space would add an
     * empty entry between them.
     */
    public String[] getCheatStrings() {
        return code.split(" ");
    }

    /**
     * Throws on a non-200 status or a network failure. On success, each response line a|b|c|d|e
     * becomes {a,b,c,d}, and lines with fewer than four fields are skipped.
     */
    public static ArrayList<String[]> query(String checkSum, String name) throws Exception {
        ArrayList<String[]> cheats = new ArrayList<String[]>();
        HttpGet httpget = new HttpGet(new URI("http://cheats.example/cover/cheats.php?sum=" + URLEncoder.encode(checkSum, "UTF-8")  + "&name=" + URLEncoder.encode(name, "UTF-8")));
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams httpParameters = client.getParams();
        // The same 10000 ms limit applies both to opening the connection and to waiting for data.
        Integer timeout = 10000;
        httpParameters.setParameter("http.connection.timeout", timeout);
        client.getParams().setParameter("http.socket.timeout", timeout);
        httpget.addHeader("User-Agent", "retro8");
        HttpResponse response = client.execute(httpget);
        if (response.getStatusLine().getStatusCode() == 200) {
            String data = EntityUtils.toString(response.getEntity());
            data = data.trim();
            if (data != "0" && data.length()!=0) {
                String lines[] = data.split("\\n");
                for(int j=0; j<lines.length; j++) {
                    final String fields[] = lines[j].split("\\|");
                    if (fields.length >= 4) {
                        cheats.add(
                                new String[] {
                                        fields[0],
                                        fields[1],
                                        fields[2],
                                        fields[3],
                                });
                    }
                }
            }
        } else {
            throw new Exception("Network error");
        }
        return cheats;
    }

    /**
     * Runs on a new thread so the caller never blocks. The response is never read, an encoding
     * failure only prints a stack trace, and request failures are ignored.
     */
    static void logCheat(final String uid, final String romCheckSum, final String cheatname, final String cheat, final int codeFormatId) {
        Thread InsertACheat =
                new Thread(){
                    @Override
                    public final void run(){
                        HttpGet httpget;
                        try {
                            httpget = new HttpGet(new URI("http://api.cheatlog.example/cover/logcheats.php?i=" + URLEncoder.encode(uid, "UTF-8") + "&r=" + URLEncoder.encode(romCheckSum, "UTF-8") + "&n=" + URLEncoder.encode(cheatname, "UTF-8") + "&c=" + URLEncoder.encode(cheat, "UTF-8") + "&t=" + URLEncoder.encode(Integer.toString(codeFormatId), "UTF-8")));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        DefaultHttpClient client = new DefaultHttpClient();
                        httpget.addHeader("User-Agent", "sgnes");
                        try {
                            client.execute(httpget);
                        } catch (Exception e) {
                        }
                    }
                };
        InsertACheat.start();
    }
}
