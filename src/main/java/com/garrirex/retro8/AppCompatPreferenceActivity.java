/*
 * Preference screen that gains AppCompat features by routing content views, the action bar, menus
 * and lifecycle calls through an AppCompatDelegate, which is created lazily. On each start it
 * sends a screen-view hit to Google Analytics, named after the concrete subclass. Subclasses that
 * call setupGoogleGames get a GoogleGameHelper. Start, stop and activity results are forwarded to
 * the helper, but only after it exists. Every forward checks for null, because the helper is never
 * created otherwise.
 */
package com.garrirex.retro8;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity implements GoogleGameHelper.GameHelperListener {

    private AppCompatDelegate mDelegate;
    private Tracker mTracker;
    private GoogleGameHelper googleApiHelper;

    protected void onCreate(Bundle savedInstanceState) {
        // AppCompat needs its view factory installed before super.onCreate, so that views inflated
        // during creation get their compat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * Synchronized so that concurrent first calls create only one Tracker, which is then reused.
     */
    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }

    public void onStart() {
        super.onStart();
        Tracker t = getTracker();
        // The runtime subclass name is used, so each settings screen is reported separately.
        t.setScreenName(this.getClass().getSimpleName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Call setupGoogleGames before onStart, or this start is not passed to the helper.
        if(googleApiHelper != null) {
            googleApiHelper.onStart(this);
        }
    }

    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
        if(googleApiHelper != null) {
            googleApiHelper.onStop();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // Passing null as the callback means the delegate reports no action-mode events back.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    /**
     * Creates a new helper on each call, replacing any earlier one. setConnectOnStart is applied
     * before setup.
     */
    public void setupGoogleGames(boolean connectOnStart) {
        googleApiHelper = new GoogleGameHelper(this);
        googleApiHelper.setConnectOnStart(connectOnStart);
        googleApiHelper.setup(this);
    }

    public void onSignInFailed() {
        // The isFinishing check stops a dialog from being shown from an activity that is being
        // torn down.
        if (!isFinishing()) {
            new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
                    .setIcon(R.drawable.games_controller_grey)
                    .setTitle(getString(R.string.google_games_login))
                    .setMessage(R.string.common_google_play_services_unknown_issue)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Empty by default; subclasses override it to act on sign-in.
     */
    public void onSignInSucceeded(boolean recreateRequested) {}

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if(googleApiHelper != null) {
            googleApiHelper.onActivityResult(requestCode, responseCode, intent);
        }
    }

    public GoogleGameHelper getGoogleApiHelper() {
        return googleApiHelper;
    }
}
