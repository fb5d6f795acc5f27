/*
 * Lists the subfolders of one folder at a time and lets the user walk the tree before saving the
 * current folder. onCreate starts at the stored ROM folder, falling back to external storage, and
 * browse refills the shared items list that both the adapter and onItemClick read by position.
 */
package com.garrirex.retro8;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder picker used when the system folder picker is missing. A tap opens a folder, ".." goes
 * up, and OK stores the folder shown as "romsdir" in the "Main" preferences.
 */
public class DirectoryBrowser extends BaseActivity implements AdapterView.OnItemClickListener
{
    static final int MENU_ITEM_OK = 1;
    File current;
    ArrayList<String> items = new ArrayList<String>();
    DirectoryAdapter adapter;
    SharedPreferences defaultPref;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        defaultPref = Settings.getInstance(this).getPreference("Main");
        adapter = new DirectoryAdapter(this, R.layout.file_row, items);
        ListView lv = new ListView(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        setContentView(lv);
        // The stored path is checked with isDirectory, so a folder removed or unmounted since it
        // was saved opens external storage instead.
        File dir = new File(defaultPref.getString(Settings.PREF_ROMSDIR, Environment.getExternalStorageDirectory().getPath()));
        browse(dir.isDirectory() ? dir : Environment.getExternalStorageDirectory());
    }

    void browse(File dir)
    {
        current = dir;
        setTitle(dir.getPath());
        items.clear();
        File[] files = dir.listFiles();
        // listFiles returns null when the folder cannot be read, leaving at most the ".." entry to
        // go back with.
        if(files != null)
            for(File f : files)
                if(f.isDirectory() && !f.isHidden())
                    items.add(f.getName());
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
        // ".." is inserted after sorting so it stays at position 0; at the file-system root
        // getParentFile is null and no way up is offered.
        if(dir.getParentFile() != null)
            items.add(0, "..");
        adapter.notifyDataSetChanged();
    }

    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        String name = items.get(pos);
        // Positions line up with items because browse is the code that changes the list and it
        // notifies the adapter after each refill.
        browse(name.equals("..") ? current.getParentFile() : new File(current, name));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_ITEM_OK, Menu.NONE, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case MENU_ITEM_OK:
                SharedPreferences.Editor editor = defaultPref.edit();
                editor.putString(Settings.PREF_ROMSDIR, current.getPath());
                // commit writes synchronously, so the folder is stored before the activity
                // finishes.
                editor.commit();
                Toast.makeText(this, String.format(getString(R.string.rom_directory_set_to_), current.getPath()), Toast.LENGTH_SHORT).show();
                // falls through: close once the folder is stored
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
