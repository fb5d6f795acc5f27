/*
 * Turns a list of directory names into rows inflated from file_row, each showing the name beside a
 * folder icon. The special entry ".." gets the back-folder icon and empty text, so it reads as the
 * parent link. Recycled rows are reused, and both text and icon are reset for every non-null
 * entry.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class DirectoryAdapter extends ArrayAdapter<String> {
    private ArrayList<String> items;

    public DirectoryAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the row's root layout params from XML are not applied.
            v = vi.inflate(R.layout.file_row, null);
        }
        String o = items.get(position);
        // A null entry skips all updates, so a recycled row keeps whatever it last showed.
        if (o != null) {
            TextView tt = v.findViewById(R.id.toptext);
            if (tt != null) {
                // The icon is only looked up once the text view is found.
                ImageView iv = v.findViewById(R.id.icond);
                // Only the exact string ".." is treated as the parent entry.
                if (o.compareTo("..") == 0) {
                    tt.setText("");
                    iv.setImageResource(com.garrirex.retro8.R.drawable.folderback);
                }
                else {
                    tt.setText(o);
                    iv.setImageResource(com.garrirex.retro8.R.drawable.folder);
                }
            }
        }
        return v;
    }
}
