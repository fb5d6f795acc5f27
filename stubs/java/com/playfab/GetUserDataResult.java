// Stand-in for PlayFab's GetUserDataResult: the user data found, by key.
package com.playfab;

public class GetUserDataResult {
    public java.util.Map<String, String> Data;
}
