// Stand-in for PlayFab's RegisterPlayFabUserRequest: a new account to register.
package com.playfab;

public class RegisterPlayFabUserRequest {
    public String Email;
    public String Origination;
    public String Username;
    public String Password;
}
