// Stand-in for Google Cast's CastDevice: the receiver a media route stands for, carried in the
// route's extras and in intents. The receivers on offer are the platform's presentation displays.
package com.google.android.gms.cast;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

public final class CastDevice implements Parcelable {
    static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private final String deviceId;
    private final String friendlyName;

    private CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /** One receiver per presentation display the platform reports; its id is the display's id. */
    public static List<CastDevice> getDevices(Context context) {
        // Cast's CastDevice has no such list; its devices come from media routes found on the
        // network.
        List<CastDevice> devices = new ArrayList<>();
        for (Display d : ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
            devices.add(new CastDevice(Integer.toString(d.getDisplayId()), d.getName()));
        return devices;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null)
            return null;
        extras.setClassLoader(CastDevice.class.getClassLoader());
        return extras.getParcelable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle extras) {
        extras.putParcelable(EXTRA_CAST_DEVICE, this);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceId);
        out.writeString(friendlyName);
    }

    public static final Creator<CastDevice> CREATOR = new Creator<CastDevice>() {
        @Override
        public CastDevice createFromParcel(Parcel in) {
            return new CastDevice(in.readString(), in.readString());
        }

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };
}
