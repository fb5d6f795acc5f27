// Stand-in for PlayFab's LoginResult: the answer to a login.
package com.playfab;

public class LoginResult {
    public boolean NewlyCreated;
}
