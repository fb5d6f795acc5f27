// Stand-in for Google Play services' Achievements API: the app names no real achievement, so an
// unlock is accepted and kept nowhere.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Achievements {
    public void unlock(GoogleApiClient client, String id) {
    }
}
