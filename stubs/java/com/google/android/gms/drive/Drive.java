// Stand-in for Google Play services' Drive entry point: only the API and app-folder scope names a
// client is built with (the snapshots themselves live in the Games stand-in's folder).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
}
