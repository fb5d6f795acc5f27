/*
 * Turns Bluetooth devices into list rows, each made in code as a phone icon followed by the device
 * name in large text.
 */
package com.garrirex.retro8;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class BluetoothDevicesAdapter extends ArrayAdapter<BluetoothDevice> {
    public BluetoothDevicesAdapter(Context context, int textViewResourceId, List<BluetoothDevice> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BluetoothDevice remoteDevice = this.getItem(position);
        TextView nameView;
        LinearLayout row;

        // A row is built only when the list offers no recycled view; otherwise the recycled row is
        // reused.
        if (convertView == null) {
            ImageView imageview = new ImageView(this.getContext());
            nameView = new TextView(this.getContext());
            nameView.setTextAppearance(this.getContext(), android.R.style.TextAppearance_Large);

            row = new LinearLayout(getContext());
            row.setPadding(10, 10, 10, 10);
            // The fixed id 1 is how a recycled row finds its name view again below.
            nameView.setId(1);

            imageview.setImageResource(R.drawable.bluetooth_phone);
            imageview.setPadding(10, 0, 10, 0);
            row.addView(imageview);
            row.addView(nameView);
        } else {
            row = (LinearLayout) convertView;
            nameView = row.findViewById(1);
        }
        // A device whose name is unknown returns null here, and the row then shows empty text.
        nameView.setText(remoteDevice.getName());
        return row;
    }
}
