// Stand-in for PlayFab's LoginWithPlayFabRequest: a login by user name and password.
package com.playfab;

public class LoginWithPlayFabRequest {
    public String Username;
    public String Password;
}
