// Stand-in for PlayFab's LinkAndroidDeviceIDRequest: an Android device to link to the logged-in account.
package com.playfab;

public class LinkAndroidDeviceIDRequest {
    public String AndroidDevice;
    public String AndroidDeviceId;
    public String OS;
}
