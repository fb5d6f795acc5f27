// Stand-in for PlayFab's UpdateUserDataRequest: the user data to store, by key.
package com.playfab;

public class UpdateUserDataRequest {
    public java.util.Map<String, String> Data;
}
