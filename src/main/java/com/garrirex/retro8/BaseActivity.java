/*
 * Serves as the base screen for the app's activities. It sends an analytics screen view on each
 * start, can optionally run a Google Play Games helper, resolves the user's Google account name
 * and opens a support feedback form that leaves as an email. The games helper exists only after
 * setupGoogleGames, and onStart, onStop and onActivityResult forward to it only when it is
 * non-null, so it must be created before onStart for start-up work to reach it. getAccounts either
 * answers at once or launches an account picker whose result comes back through onActivityResult,
 * which stores the name and hands it to the waiting callback.
 */
package com.garrirex.retro8;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.arch.a.a.c;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.AccountPicker;
import com.garrirex.common.LocaleHelper;

import java.io.File;
import java.io.Serializable;

import org.rm3l.maoni.Maoni;
import org.rm3l.maoni.common.contract.Handler;
import org.rm3l.maoni.common.model.Feedback;
import org.rm3l.maoni.ui.MaoniActivity;

public class BaseActivity extends AppCompatActivity implements GoogleGameHelper.GameHelperListener {

    /**
     * Created lazily by getTracker; the method is synchronized so concurrent first calls still
     * build one tracker.
     */
    private Tracker mTracker;
    /**
     * Stays null until setupGoogleGames runs, and every use checks for null, so activities that
     * never call it skip the games helper entirely.
     */
    private GoogleGameHelper googleApiHelper;
    /**
     * Separates account-picker results from every other request code, which onActivityResult
     * passes on to the games helper.
     */
    final int REQUEST_CODE_EMAIL = 11232;
    /**
     * Set by getAccounts only when it launches the picker, and cleared after onActivityResult
     * invokes it once.
     */
    private AccountsCallback accountCallBack = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Android TV the action bar is hidden entirely.
        if (Settings.isAndroidTV(this)) {
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();
        }

        // Makes the hardware volume keys adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    /**
     * Each call replaces any earlier helper; it must run before onStart for the helper to receive
     * the onStart forward.
     */
    public void setupGoogleGames(boolean autoConnect) {
        googleApiHelper = new GoogleGameHelper(this);
        googleApiHelper.setConnectOnStart(autoConnect);
        googleApiHelper.setup(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the screen name.
        getTracker().setScreenName(this.getClass().getSimpleName());

        // Send a screen view.
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());

        if (googleApiHelper != null) {
            googleApiHelper.onStart(this);
        }
    }

    /**
     * Not a lifecycle callback: callers invoke it to report the screen under a chosen name instead
     * of the class name, and it calls super.onStart() and forwards to the helper just as the
     * override does.
     */
    public void onStart(String screenName) {
        super.onStart();

        // Set the screen name.
        getTracker().setScreenName(screenName);

        // Send a screen view.
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());

        if (googleApiHelper != null) {
            googleApiHelper.onStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (googleApiHelper != null)
            googleApiHelper.onStop();
    }

    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home arrow closes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty so subclasses decide what a successful sign-in does.
     */
    @Override
    public void onSignInSucceeded(boolean invitationAutoAccepted) {
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // Picker results are consumed here and never reach the games helper.
        if (requestCode == REQUEST_CODE_EMAIL) {
            String accountName = null;

            // A cancelled picker or a missing intent leaves accountName null, and a failed extra
            // read is ignored the same way.
            if (responseCode == RESULT_OK && intent != null) {
                try {
                    accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                } catch (Exception e) {
                }
            }
            // The callback always gets an array: empty when nothing was chosen, one element
            // otherwise.
            String[] account = new String[0];
            if (accountName != null) {
                // Saving the name under "Account" in the "Main" preferences lets later getAccounts
                // calls answer without showing the picker.
                SharedPreferences settings = getSharedPreferences("Main", Context.MODE_PRIVATE);
                settings.edit().putString("Account", accountName).apply();

                account = new String[]{accountName};
            }

            // Clearing the callback after one use stops a later result with the same request code
            // from calling it again.
            if (accountCallBack != null) {
                accountCallBack.Account(account);
                accountCallBack = null;
            }

        } else if (googleApiHelper != null)
            googleApiHelper.onActivityResult(requestCode, responseCode, intent);
    }

    public GoogleGameHelper getGoogleApiHelper() {
        return googleApiHelper;
    }

    @Override
    public void onSignInFailed() {
        // A dialog is shown only while the activity is not finishing, since a closing window
        // cannot host it.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog);
            builder.setIcon(R.drawable.games_controller_grey)
                    .setTitle(getString(R.string.google_games_login))
                    .setMessage(R.string.common_google_play_services_unknown_issue)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Receives account names; every path in this class passes a non-null array, possibly empty.
     */
    public interface AccountsCallback {
        void Account(String[] accounts);
    }

    /**
     * Tries three sources in order: the saved name (answered synchronously), then the account
     * picker (answered later through onActivityResult), then a direct AccountManager listing if
     * the picker cannot start or the API level is below 14. For example, on a current device with
     * nothing saved, the method returns at once and the callback fires only after the user picks.
     */
    protected void getAccounts(AccountsCallback callback) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            String storedAccount = getSharedPreferences("Main", Context.MODE_PRIVATE).getString("Account", null);
            if (storedAccount != null) {
                callback.Account(new String[]{storedAccount});
                return;
            }
            // Stored before the picker starts so onActivityResult can find it.
            accountCallBack = callback;

            try {
                Intent i = AccountPicker.newChooseAccountIntent(null, null,
                        new String[]{
                                "com.google"
                        },
                        false, null, null, null, null);
                startActivityForResult(i, REQUEST_CODE_EMAIL);
                // Returning here leaves the answer to onActivityResult; an exception while
                // building or starting the intent falls through to the direct listing.
                return;
            } catch (Exception e) {
            }
        }
        Account[] accountDetails;
        try {
            // Any exception from the listing yields an empty array instead of propagating.
            accountDetails = AccountManager.get(this).getAccountsByType("com.google");
        } catch (Exception e) {
            callback.Account(new String[0]);
            return;
        }
        // Names are copied in the order AccountManager returns the accounts.
        String[] accounts = new String[accountDetails.length];
        for (int i = 0; i < accountDetails.length; i++)
            accounts[i] = accountDetails[i].name;
        callback.Account(accounts);
    }

    /**
     * Logs a UI/Help/Support analytics event, then assembles the feedback screen by hand: settings
     * on a builder, a handler for the form, a Maoni instance and an intent carrying every setting
     * to MaoniActivity.
     */
    void contactSupport() {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Help")
                .setLabel("Support")
                .build());

        Maoni.Builder builder = new Maoni.Builder("com.garrirex.retro8.fileprovider");
        builder.windowTitle = getString(R.string.contact_support);
        builder.windowSubTitle = getString(R.string.contact_support);
        builder.feedbackContentHint = getString(R.string.maoni_feedback_content_hint);
        builder.header = R.drawable.star_background;
        builder.extraLayout = R.layout.feedback;

        // validateForm always passes, so sending is never blocked; onCreate preselects the feature
        // option, and onSendButtonClicked turns the form into an email.
        Handler callback = new Handler() {
            RadioGroup group;

            int radio = 0;

            @Override
            public boolean validateForm(View wholeFeedbackForm) {
                return true;
            }

            @Override
            public void onCreate(View wholeFeedbackForm, Bundle savedInstanceState) {
                // The radio group is captured here and read when sending, so onCreate must run
                // before onSendButtonClicked.
                group = wholeFeedbackForm.findViewById(R.id.feedback_type);
                group.check(R.id.feedback_button_feature);
                radio = 0;
            }

            @Override
            public void onDismiss() {

            }

            @Override
            public boolean onSendButtonClicked(Feedback feedbackContent) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@support.example"});

                // Appended after the user's comment, for example "My device is : <manufacturer>
                // <model> v<sdk level>".
                String deviceInfo = String.format("\nMy device is : %s %s v%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);

                String subject;
                // When the checked id matches none of the three buttons, including -1 for no
                // selection, the subject word is empty.
                int selectedId = group.getCheckedRadioButtonId();
                if (selectedId == R.id.feedback_button_feature) {
                    subject = "Feature";
                } else if (selectedId == R.id.feedback_button_bug) {
                    subject = "Bug";
                } else if (selectedId == R.id.feedback_button_account) {
                    subject = "Account";
                } else {
                    subject = "";
                }

                // Builds "Retro8 <type> <version>"; for example, a bug report gives "Retro8 Bug
                // 1.1.15".
                if (SuperGNES.Purchased)
                    subject = "Retro8 " + subject + " " + BuildConfig.VERSION_NAME;
                else
                    subject = "Retro8 " + subject + " " + BuildConfig.VERSION_NAME;

                // An unpurchased copy gets a trailing '0', so that same report becomes "Retro8 Bug
                // 1.1.150".
                if (!SuperGNES.Purchased)
                    subject += '0';

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, feedbackContent.userComment + "\n\n" + deviceInfo);
                // The screenshot is attached only when the user left the include option on.
                if (feedbackContent.includeScreenshot) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, feedbackContent.screenshotFileUri);
                }
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));

                return true;
            }
        };

        // The same callback object is registered in all three slots of the shared configuration
        Maoni.CallbacksConfiguration.getInstance().listener = callback;
        Maoni.CallbacksConfiguration.getInstance().validator = callback;
        Maoni.CallbacksConfiguration.getInstance().uiListener = callback;

        // The arguments are positional, so the nulls stand for options this screen does not set.
        Maoni maoni = new Maoni(builder.fileProviderAuthority, null, builder.windowTitle, builder.windowSubTitle, null, null, null, builder.header, null, builder.feedbackContentHint,
                null, builder.extraLayout, null, null, null, null);
        // getAndSet flips the used flag on the first call; if it was already set, the shared
        // callback slots are emptied before throwing so they do not keep this handler.
        if (maoni.mUsed.getAndSet(true)) {
            Maoni.CallbacksConfiguration.getInstance().listener = null;
            Maoni.CallbacksConfiguration.getInstance().uiListener = null;
            Maoni.CallbacksConfiguration.getInstance().validator = null;
            throw new UnsupportedOperationException("Maoni instance cannot be reused to start a new activity. Please build a new Maoni instance.");
        }

        // Each setting travels to MaoniActivity as an intent extra, and optional values are added
        // only when non-null.
        Intent intent = new Intent(this, MaoniActivity.class);
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            try {
                // If package info cannot be read, the three version extras are left out and the
                // stack trace is printed.
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                if (packageInfo != null) {
                    intent.putExtra("APPLICATION_INFO_VERSION_CODE", packageInfo.versionCode);
                    intent.putExtra("APPLICATION_INFO_VERSION_NAME", packageInfo.versionName);
                    intent.putExtra("APPLICATION_INFO_PACKAGE_NAME", packageInfo.packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // DEBUG is forwarded only when the result is a Boolean, while FLAVOR and BUILD_TYPE are
        // forwarded as strings whenever non-null.
        Object debugValue = c.b(this, "DEBUG");
        if (debugValue != null && debugValue instanceof Boolean) {
            intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_DEBUG", (Boolean) debugValue);
        }
        Object flavorValue = c.b(this, "FLAVOR");
        if (flavorValue != null) {
            intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_FLAVOR", flavorValue.toString());
        }
        Object buildTypeValue = c.b(this, "BUILD_TYPE");
        if (buildTypeValue != null) {
            intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_BUILD_TYPE", buildTypeValue.toString());
        }
        intent.putExtra("FILE_PROVIDER_AUTHORITY", maoni.fileProviderAuthority);
        // Without a configured working directory, the app cache directory path is used, matching
        // the screenshot location below.
        intent.putExtra("WORKING_DIR",
                maoni.maoniWorkingDir != null ? (Serializable) maoni.maoniWorkingDir : (Serializable) getCacheDir().getAbsolutePath());

        // Capture the current window as the feedback screenshot
        File screenshotFile = new File(maoni.maoniWorkingDir != null ? maoni.maoniWorkingDir : getCacheDir(), "maoni_feedback_screenshot.png");
        org.rm3l.maoni.utils.ViewUtils.exportViewToFile(this, getWindow().getDecorView(), screenshotFile);
        intent.putExtra("SCREENSHOT_FILE", screenshotFile.getAbsolutePath());
        // Names the concrete subclass that opened the form.
        intent.putExtra("CALLER_ACTIVITY", getClass().getCanonicalName());
        if (maoni.theme != null) {
            intent.putExtra("THEME", maoni.theme);
        }
        if (maoni.windowTitle != null) {
            intent.putExtra("WINDOW_TITLE", maoni.windowTitle);
        }
        if (maoni.windowSubTitle != null) {
            intent.putExtra("WINDOW_SUBTITLE", maoni.windowSubTitle);
        }
        if (maoni.toolbarTitleTextColor != null) {
            intent.putExtra("TOOLBAR_TITLE_TEXT_COLOR", maoni.toolbarTitleTextColor);
        }
        if (maoni.toolbarSubtitleTextColor != null) {
            intent.putExtra("TOOLBAR_SUBTITLE_TEXT_COLOR", maoni.toolbarSubtitleTextColor);
        }
        if (maoni.message != null) {
            intent.putExtra("MESSAGE", maoni.message);
        }
        if (maoni.header != null) {
            intent.putExtra("HEADER", maoni.header);
        }
        if (maoni.extraLayout != null) {
            intent.putExtra("EXTRA_LAYOUT", maoni.extraLayout);
        }
        if (maoni.feedbackContentHint != null) {
            intent.putExtra("CONTENT_HINT", maoni.feedbackContentHint);
        }
        if (maoni.contentErrorMessage != null) {
            intent.putExtra("CONTENT_ERROR_TEXT", maoni.contentErrorMessage);
        }
        if (maoni.screenshotHint != null) {
            intent.putExtra("SCREENSHOT_HINT", maoni.screenshotHint);
        }
        if (maoni.includeScreenshotText != null) {
            intent.putExtra("INCLUDE_SCREENSHOT_TEXT", maoni.includeScreenshotText);
        }
        if (maoni.includeLogsText != null) {
            intent.putExtra("INCLUDE_LOGS_TEXT", maoni.includeLogsText);
        }
        if (maoni.touchToPreviewScreenshotText != null) {
            intent.putExtra("SCREENSHOT_PREVIEW_HINT", maoni.touchToPreviewScreenshotText);
        }
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved "lang" setting is applied before the base context is attached, so every
        // resource lookup in the activity uses that locale; a null value is passed on when none is
        // saved.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, Settings.getInstance(newBase).getString("lang", null)));
    }

    /**
     * Resolves a string resource by name at run time; getIdentifier returns 0 for an unknown name,
     * so the fallback id is used instead, e.g. a missing "level_3" shows the fallback text.
     */
    public String getStringResourceByName(String aString, int fallback) {
        int id = getResources().getIdentifier(aString, "string", getPackageName());
        if(id == 0) {
            id = fallback;
        }
        return getString(id);
    }
}
