// Stand-in for PlayFab's error type: the error code a refused call reports.
package com.playfab;

public class PlayFabError {
    /** The code the stand-in server answers every call with: the request is not authorised. */
    static final int NOT_AUTHORIZED = 1003;
    public int PlayFabError;

    static PlayFabError refused() {
        PlayFabError error = new PlayFabError();
        error.PlayFabError = NOT_AUTHORIZED;
        return error;
    }
}
