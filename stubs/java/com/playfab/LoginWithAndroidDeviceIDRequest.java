// Stand-in for PlayFab's LoginWithAndroidDeviceIDRequest: a login by Android device id.
package com.playfab;

public class LoginWithAndroidDeviceIDRequest {
    public String AndroidDevice;
    public String AndroidDeviceId;
    public String OS;
    public boolean CreateAccount;
}
