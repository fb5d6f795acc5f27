// Stand-in for the Maoni feedback library's Maoni: the settings of one feedback screen, read by the
// app when it opens MaoniActivity, and the callbacks that screen reports to.
package org.rm3l.maoni;

import org.rm3l.maoni.common.contract.Handler;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the feedback screen's settings as plain final fields; this stub's Builder only keeps a few
 * fields and has no build or start step, unlike the library's Builder, which builds a Maoni that
 * then opens the feedback screen.
 */
public class Maoni {
    public final CharSequence windowTitle;
    public final CharSequence windowSubTitle;
    public final Integer toolbarTitleTextColor;
    public final Integer toolbarSubtitleTextColor;
    public final CharSequence message;
    public final CharSequence contentErrorMessage;
    public final CharSequence feedbackContentHint;
    public final CharSequence screenshotHint;
    public final Integer header;
    public final CharSequence includeLogsText;
    public final CharSequence includeScreenshotText;
    public final CharSequence touchToPreviewScreenshotText;
    public final Integer extraLayout;
    public final Integer theme;
    public final String fileProviderAuthority;
    public final File maoniWorkingDir;
    /** Set once the screen was started: one Maoni opens one screen. */
    public final AtomicBoolean mUsed = new AtomicBoolean(false);

    public Maoni(String fileProviderAuthority, File maoniWorkingDir, CharSequence windowTitle,
            CharSequence windowSubTitle, Integer toolbarTitleTextColor, Integer toolbarSubtitleTextColor,
            Integer theme, Integer header, CharSequence message, CharSequence feedbackContentHint,
            CharSequence contentErrorMessage, Integer extraLayout, CharSequence includeLogsText,
            CharSequence includeScreenshotText, CharSequence touchToPreviewScreenshotText,
            CharSequence screenshotHint) {
        this.fileProviderAuthority = fileProviderAuthority;
        this.maoniWorkingDir = maoniWorkingDir;
        this.windowTitle = windowTitle;
        this.windowSubTitle = windowSubTitle;
        this.toolbarTitleTextColor = toolbarTitleTextColor;
        this.toolbarSubtitleTextColor = toolbarSubtitleTextColor;
        this.theme = theme;
        this.header = header;
        this.message = message;
        this.feedbackContentHint = feedbackContentHint;
        this.contentErrorMessage = contentErrorMessage;
        this.extraLayout = extraLayout;
        this.includeLogsText = includeLogsText;
        this.includeScreenshotText = includeScreenshotText;
        this.touchToPreviewScreenshotText = touchToPreviewScreenshotText;
        this.screenshotHint = screenshotHint;
    }

    public static class Builder {
        public final String fileProviderAuthority;
        public CharSequence windowTitle;
        public CharSequence windowSubTitle;
        public CharSequence feedbackContentHint;
        public Integer header;
        public Integer extraLayout;

        public Builder(String fileProviderAuthority) {
            this.fileProviderAuthority = fileProviderAuthority;
        }
    }

    /** The callbacks the feedback screen calls: form check, form events, and the send. */
    public static final class CallbacksConfiguration {
        private static final CallbacksConfiguration INSTANCE = new CallbacksConfiguration();
        public Handler validator;
        public Handler listener;
        public Handler uiListener;

        public static CallbacksConfiguration getInstance() {
            return INSTANCE;
        }
    }
}
