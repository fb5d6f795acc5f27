package com.garrirex.retro8;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v17.leanback.app.q;
import android.support.v17.leanback.widget.ak;
import android.support.v17.leanback.widget.al;
import android.support.v17.leanback.widget.bb;
import android.support.v17.leanback.widget.bc;
import android.support.v17.leanback.widget.bg;
import android.support.v17.leanback.widget.bj;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Arrays;

/**
 * Browse screen with rows for games, saves, favorites and options. It acts as its own click,
 * selection and long-click listener.
 */
@TargetApi(17)
public class TVMainFragment extends q implements android.support.v17.leanback.widget.l, android.support.v17.leanback.widget.m, View.OnLongClickListener{

    private android.support.v17.leanback.widget.a_2 mCategoryRowAdapter;

    private android.support.v17.leanback.app.b mBackgroundManager;
    private Drawable mDefaultBackground;

    private android.support.v17.leanback.widget.a_2 gamesAdapter;
    private android.support.v17.leanback.widget.a_2 savesAdapter;
    private android.support.v17.leanback.widget.a_2 favoritesAdapter;

    private Object selectedItem = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupUIElements();

        prepareBackgroundManager();

        // This is paired with startEntranceTransition at the end of setData.
        prepareEntranceTransition();

        mCategoryRowAdapter = new android.support.v17.leanback.widget.a_2(new al());

        setAdapter(mCategoryRowAdapter);

        setData();

        setOnItemViewClickedListener$359f2004(this);
        setOnItemViewSelectedListener$e2945c2(this);
    }

    @Override
    public void onDestroy() {
        mBackgroundManager = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        mBackgroundManager.c();
    }

    @Override
    public void onStart() {
        super.onStart();
        android.support.v17.leanback.app.b bm = mBackgroundManager;
        Drawable defaultDrawable = mDefaultBackground;
        // Reapplies the default background on each start. It is pushed immediately only when bm.j
        // is set, and a null default falls back to bm.a().
        android.support.v17.leanback.app.b.a_2 layer = bm.d;
        layer.a = defaultDrawable;
        bm.g_2 = defaultDrawable;

        if ( bm.j != null) {
            if (defaultDrawable == null) {
                bm.a(bm.a());
            } else {
                bm.a(defaultDrawable);
            }
        }
    }

    private void prepareBackgroundManager() {
        try {
            mBackgroundManager = android.support.v17.leanback.app.b.a(getActivity());

            android.support.v17.leanback.app.b bm = mBackgroundManager;
            View v = (View)getActivity().getWindow().getDecorView();
            // Attaching twice throws. Any exception here is caught below, which leaves
            // mDefaultBackground unset.
            if (bm.h)
            {
                throw new IllegalStateException((new StringBuilder("Already attached to ")).append(bm.c).toString());
            }
            else
            {
                bm.c = v;
                bm.h = true;
                android.support.v17.leanback.app.b.a_2 layer = bm.d;
                Drawable drawable = layer.a;
                bm.f = 0;
                Drawable drawable1;
                if (drawable == null)
                    drawable1 = null;
                else
                    drawable1 = drawable.getConstantState().newDrawable().mutate();
                bm.g_2 = drawable1;
                bm.e();
            }

            mDefaultBackground = android.support.v4.content.a_2.getDrawable(getActivity(), R.drawable.background);
        }
        catch(Exception e){

        }
    }

    private void setupUIElements() {
        setBadgeDrawable(android.support.v4.content.a_2.getDrawable(
                getActivity(), R.drawable.splash_large));
        setTitle(getString(R.string.app_name));
        setHeadersState(1);
        setHeadersTransitionOnBackEnabled(true);

        // set fastLane (or headers) background color
        setBrandColor(getActivity().getResources().getColor(R.color.supergnes_blue));
        // set search icon color
        setSearchAffordanceColor(getActivity().getResources().getColor(R.color.supergnes_blue));


        // Every header row gets its own icon header presenter.
        setHeaderPresenterSelector(new bc() {
            @Override
            public bb getPresenter(Object o) {
                        return new TVIconHeaderItem();
            }
        });
    }

    public void setData() {
        // Existing rows are cleared first, so calling setData again does not duplicate them.
        mCategoryRowAdapter.a();

        // Each data row has its own presenter, with this fragment passed as the long-click
        // listener.
        gamesAdapter = new android.support.v17.leanback.widget.a_2(new TVCardPresenter( (SuperGNES) getActivity(), this));
        gamesAdapter.a(0, Arrays.asList(GameProvider.fetchRoms(true)));
        mCategoryRowAdapter.a(new ak(new android.support.a.a_2.g(getString(R.string.nav_games)), gamesAdapter));

        savesAdapter = new android.support.v17.leanback.widget.a_2(new TVCardPresenter( (SuperGNES) getActivity(), this));
        savesAdapter.a(0, Arrays.asList(SavedStateInfo.fetchSavedStates()));
        mCategoryRowAdapter.a(new ak(new android.support.a.a_2.g(getString(R.string.nav_saves)), savesAdapter));

        favoritesAdapter = new android.support.v17.leanback.widget.a_2(new TVCardPresenter( (SuperGNES) getActivity(), this));
        favoritesAdapter.a(0, Arrays.asList(GameProvider.fetchFavoriteRoms(true)));
        mCategoryRowAdapter.a(new ak(new android.support.a.a_2.g(getString(R.string.favorite)), favoritesAdapter));

        // Additional Row
        android.support.v17.leanback.widget.a_2 listRowAdapter = new android.support.v17.leanback.widget.a_2(new GridItemPresenter(this));
        // Option items are plain strings. onItemClicked matches them against the same string
        // resources, so both places must use the same resources.
        listRowAdapter.a(getString(R.string.multiplayer_sync));
        listRowAdapter.a(getString(R.string.settings));

        mCategoryRowAdapter.a(new ak(new android.support.a.a_2.g(getString(R.string.options)), listRowAdapter));

        startEntranceTransition();

    }

    /**
     * Replaces the contents of the three data rows in place and leaves the options row untouched.
     * setData must have run first, or the adapters are null.
     */
    public void refresh(){
        gamesAdapter.a();
        gamesAdapter.a(0, Arrays.asList(GameProvider.fetchRoms(true)));
        savesAdapter.a();
        savesAdapter.a(0, Arrays.asList(SavedStateInfo.fetchSavedStates()));
        favoritesAdapter.a();
        favoritesAdapter.a(0,  Arrays.asList(GameProvider.fetchFavoriteRoms(true)));
    }

    @Override
    public void onItemClicked(bb.a_2 ViewHolder, Object item,
                              bj.b rowViewHolder, bg row)
    {
        if(item instanceof RomInfo)
        {
            RomInfo rom = (RomInfo) item;
            GameListFragment.onRomClick((SuperGNES) getActivity(), rom, null);
        }
        else if( item instanceof SavedStateInfo){
            SavedStateInfo state = (SavedStateInfo) item;
            String checkSum ="";
            String romName ="";
            // If the lookup fails or returns null, the saved-state name is used and the checksum
            // stays empty.
            try{
                RomInfo rom = GameProvider.fetchById(state.romId);
                checkSum = rom.CheckSum;
                romName = rom.RomName;
            }
            catch (Exception ex){
                romName = state.romName;
            }
            // Without a purchase, only states with slot -1 open. Any other slot shows the purchase
            // dialog and stops here.
            if( !SuperGNES.Purchased && state.slot!=-1) {
                SuperGNES.ShowPurchaseDialog((BaseActivity) getActivity(), getString(R.string.loading_state_unavailable_in_lite_version), romName, new InAppPurchaser.CompleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                    }
                });
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("RomId", state.romId);
            bundle.putInt("slot", state.slot);

            ((BaseActivity) getActivity()).getTracker().send(new HitBuilders.EventBuilder("UI", "LaunchState").setLabel(romName + "-" + checkSum).build());

            Intent i = new Intent(getActivity(), PlayGame.class);
            i.putExtras(bundle);
            getActivity().startActivity(i);
        }
        else if( item instanceof String){
            if( item.toString().equals(getString(R.string.multiplayer_sync)))
            {
                ((SuperGNES) getActivity()).doAlertForScan(false);
            }
            else if(item.toString().equals(getString(R.string.settings))) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        }
    }

    @Override
    public void onItemSelected(bb.a_2 ViewHolder, Object item,
                               bj.b rowViewHolder, bg row)
    {
        // The selection is remembered because onLongClick receives only the View, not the item.
        selectedItem = item;
    }


    @Override
    public boolean onLongClick(View v) {
        // Only ROM cards handle a long press. Returning false leaves other items to default
        // handling.
        if( selectedItem!=null && selectedItem instanceof RomInfo){
            GameListFragment.onRomLongClick((SuperGNES)getActivity(), this, (RomInfo)selectedItem);
            return true;
        }

        return false;
    }

    /**
     * Fixed-size text tiles for the options row.
     */
    public class GridItemPresenter extends bb {
        private final TVMainFragment mainFragment;
        public GridItemPresenter(TVMainFragment mainFragment) {
            this.mainFragment = mainFragment;
        }

        @Override
        public bb.a_2 onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            Resources res = parent.getResources();
            int width = res.getDimensionPixelSize(R.dimen.grid_item_width);
            int height = res.getDimensionPixelSize(R.dimen.grid_item_height);
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));

            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.supergnes_blue));
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            return new bb.a_2(view);
        }

        @Override
        public void onBindViewHolder(bb.a_2 viewHolder, Object item) {
            ((TextView) viewHolder.h).setText((String) item);
        }

        @Override
        public void onUnbindViewHolder(bb.a_2 viewHolder) {
        }
    }
}
