/*
 * TV version of the main activity that hosts the leanback browse fragment and forwards list
 * refreshes and launch-by-id requests to shared game code.
 */
package com.garrirex.retro8;

import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class TVMainActivity extends SuperGNES {
    TVMainFragment fragment;

    void onCreateViewSetup(Bundle savedInstanceState)
    {
        // The theme is set before setContentView so the inflated layout picks up the leanback
        // styling.
        setTheme(R.style.Theme_Leanback);
        setContentView(R.layout.tv_browser);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        fragment = new TVMainFragment();
        transaction.add(R.id.tv_content, fragment).commit();
    }

    void RefreshGamesList(){
        // Refreshes only while the fragment is attached; a call before the transaction runs or
        // after removal is ignored.
        if(fragment.isAdded())
            fragment.refresh();
    }

    void launchRomById(String romId){
        RomInfo rom = GameProvider.fetchById(romId);
        // An id with no matching ROM does nothing.
        if( rom != null){
            GameListFragment.onRomClick(this, rom, null);
        }
    }
}
