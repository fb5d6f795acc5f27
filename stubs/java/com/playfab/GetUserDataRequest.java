// Stand-in for PlayFab's GetUserDataRequest: the keys of the user data asked for.
package com.playfab;

public class GetUserDataRequest {
    public String[] Keys;
}
