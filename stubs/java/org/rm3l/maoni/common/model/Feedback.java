// Stand-in for the Maoni feedback library's Feedback: what the user wrote and the screenshot choice.
package org.rm3l.maoni.common.model;

import android.net.Uri;

public class Feedback {
    public final CharSequence userComment;
    public final boolean includeScreenshot;
    public final Uri screenshotFileUri;

    public Feedback(CharSequence userComment, boolean includeScreenshot, Uri screenshotFileUri) {
        this.userComment = userComment;
        this.includeScreenshot = includeScreenshot;
        this.screenshotFileUri = screenshotFileUri;
    }
}
