// Stand-in for the PlayFab client API the app talks to (a licence and purchase server). There is no
// such server here: every call is refused through its error callback, so no login, account or
// purchase record is ever granted.
package com.playfab;

import android.content.Context;

public class ClientAPI {
    public ClientAPI(Context context) {
    }

    /** No login ever succeeds. */
    public boolean isAuthenticated() {
        return false;
    }

    public void GetUserData(GetUserDataRequest request, GetUserData callback) {
        callback.OnError(PlayFabError.refused());
    }

    public void UpdateUserData(UpdateUserDataRequest request, UpdateUserData callback) {
        if (callback != null)
            callback.OnError(PlayFabError.refused());
    }

    public void LoginWithPlayFab(LoginWithPlayFabRequest request, LoginWithPlayFab callback) {
        callback.OnError(PlayFabError.refused());
    }

    public void LoginWithAndroidDeviceID(LoginWithAndroidDeviceIDRequest request, LoginWithAndroidDeviceID callback) {
        callback.OnError(PlayFabError.refused());
    }

    public void RegisterPlayFabUser(RegisterPlayFabUserRequest request, RegisterPlayFabUser callback) {
        callback.OnError(PlayFabError.refused());
    }

    public void LinkAndroidDeviceID(LinkAndroidDeviceIDRequest request, LinkAndroidDeviceID callback) {
        callback.OnError(PlayFabError.refused());
    }

    public interface GetUserData {
        void OnResult(GetUserDataResult result);

        void OnError(PlayFabError error);
    }

    public interface UpdateUserData {
        void OnResult(UpdateUserDataResult result);

        void OnError(PlayFabError error);
    }

    public interface LoginWithPlayFab {
        void OnResult(LoginResult result);

        void OnError(PlayFabError error);
    }

    public interface LoginWithAndroidDeviceID {
        void OnResult(LoginResult result);

        void OnError(PlayFabError error);
    }

    public interface RegisterPlayFabUser {
        void OnResult(RegisterPlayFabUserResult result);

        void OnError(PlayFabError error);
    }

    public interface LinkAndroidDeviceID {
        void OnResult(LinkAndroidDeviceIDResult result);

        void OnError(PlayFabError error);
    }
}
