// Stand-in for Google Play services' ConnectionResult: the outcome of a GoogleApiClient connect.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }
}
