// Stand-in for Google Cast's CastDevice: the receiver a media route stands for, carried in the
// route's extras and in intents. The stand-in media router finds no receivers, so none is made here.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class CastDevice implements Parcelable {
    static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private final String deviceId;

    private CastDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null)
            return null;
        extras.setClassLoader(CastDevice.class.getClassLoader());
        return extras.getParcelable(EXTRA_CAST_DEVICE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceId);
    }

    public static final Creator<CastDevice> CREATOR = new Creator<CastDevice>() {
        @Override
        public CastDevice createFromParcel(Parcel in) {
            return new CastDevice(in.readString());
        }

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };
}
