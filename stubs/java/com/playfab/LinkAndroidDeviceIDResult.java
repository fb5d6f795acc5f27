// Stand-in for PlayFab's LinkAndroidDeviceIDResult: the answer to a device link (carries nothing the app reads).
package com.playfab;

public class LinkAndroidDeviceIDResult {
}
