package com.garrirex.retro8;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to Google Play Games for one activity, through the client Settings builds,
 * and tells the activity's GameHelperListener. The first sign-in of a helper is reported as such,
 * later reconnects (after onStop/onStart) are not.
 */
public class GoogleGameHelper implements GoogleApiClient.ConnectionCallbacks {
    private final Activity activity;
    private GameHelperListener listener;
    private GoogleApiClient apiClient;
    private boolean connectOnStart = true;
    private boolean signedInBefore = false;

    public GoogleGameHelper(Activity activity) {
        this.activity = activity;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        apiClient = Settings.getGoogleApiClient(activity).addConnectionCallbacks(this).build();
    }

    public void onStart(Activity activity) {
        if (connectOnStart && !apiClient.isConnected())
            apiClient.connect();
    }

    public void onStop() {
        if (apiClient.isConnected())
            apiClient.disconnect();
    }

    /** Sign-in here never asks the user to resolve anything, so no activity result belongs to it. */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    /** A sign-in the user asked for: it also connects on later starts. */
    public void connect() {
        connectOnStart = true;
        apiClient.connect();
    }

    /** A sign-out the user asked for: no connect on later starts. */
    public void disconnect() {
        connectOnStart = false;
        apiClient.disconnect();
    }

    public boolean isSignedIn() {
        return apiClient != null && apiClient.isConnected();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        boolean firstSignIn = !signedInBefore;
        signedInBefore = true;
        if (listener != null)
            listener.onSignInSucceeded(firstSignIn);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded(boolean firstSignIn);
    }
}
