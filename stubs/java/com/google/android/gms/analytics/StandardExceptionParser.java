// Stand-in for Google Analytics' StandardExceptionParser: describes an exception in one line.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public final class StandardExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        return t.getClass().getSimpleName() + " (@" + threadName + "): " + t.getMessage();
    }
}
