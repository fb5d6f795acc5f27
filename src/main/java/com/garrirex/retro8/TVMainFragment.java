/*
 * Leanback browse screen for TV with four rows: games, saved states, favorites and an options row
 * of text tiles. onActivityCreated sets branding and header style, attaches the background
 * manager, prepares the entrance transition, installs an empty row adapter and lets setData fill
 * it, then registers the fragment for click and selection events. setData builds the rows and
 * keeps the three content adapters in fields so refresh can reload them in place, which means
 * refresh relies on setData having run. Clicks are dispatched by item type, and long clicks act on
 * the item last reported by onItemSelected, because the card listener receives only the view.
 */
package com.garrirex.retro8;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.PresenterSelector;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class TVMainFragment extends BrowseFragment implements android.support.v17.leanback.widget.OnItemViewClickedListener, android.support.v17.leanback.widget.OnItemViewSelectedListener, View.OnLongClickListener{

    /**
     * Holds one ListRow per category, in the order setData adds them.
     */
    private android.support.v17.leanback.widget.ArrayObjectAdapter mCategoryRowAdapter;

    private android.support.v17.leanback.app.BackgroundManager mBackgroundManager;
    private Drawable mDefaultBackground;

    /**
     * Kept so refresh can refill the games row without rebuilding the rows.
     */
    private android.support.v17.leanback.widget.ArrayObjectAdapter gamesAdapter;
    private android.support.v17.leanback.widget.ArrayObjectAdapter savesAdapter;
    private android.support.v17.leanback.widget.ArrayObjectAdapter favoritesAdapter;

    /**
     * Last item reported as selected; onLongClick reads it to know which card was long-pressed.
     */
    private Object selectedItem = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupUIElements();

        prepareBackgroundManager();

        // Paired with the startEntranceTransition call at the end of setData, so the rows animate
        // in once they are filled.
        prepareEntranceTransition();

        mCategoryRowAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(new ListRowPresenter());

        // The adapter is attached while still empty; rows show up as setData adds them.
        setAdapter(mCategoryRowAdapter);

        setData();

        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);
    }

    @Override
    public void onDestroy() {
        mBackgroundManager = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the manager's drawables while stopped; onStart applies the default background
        // again.
        mBackgroundManager.release();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the default background on each start. It is pushed immediately only while the manager
        // shows a background, and a null default falls back to the manager's default drawable.
        mBackgroundManager.setDrawable(mDefaultBackground);
    }

    private void prepareBackgroundManager() {
        try {
            // One BackgroundManager per activity, attached to that activity's window.
            mBackgroundManager = android.support.v17.leanback.app.BackgroundManager.getInstance(getActivity());

            mBackgroundManager.attach(getActivity().getWindow());

            mDefaultBackground = android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.background);
        }
        catch(Exception e){

        }
    }

    private void setupUIElements() {
        setBadgeDrawable(android.support.v4.content.ContextCompat.getDrawable(
                getActivity(), R.drawable.splash_large));
        setTitle(getString(R.string.app_name));
        // 1 matches BrowseFragment.HEADERS_ENABLED, showing the header column.
        setHeadersState(1);
        // Pressing back while in a row returns focus to the headers.
        setHeadersTransitionOnBackEnabled(true);

        // set fastLane (or headers) background color
        setBrandColor(getActivity().getResources().getColor(R.color.supergnes_blue));
        // set search icon color
        setSearchAffordanceColor(getActivity().getResources().getColor(R.color.supergnes_blue));


        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object o) {
                        // Every header gets the same icon-and-label presenter, whatever the row.
                        return new TVIconHeaderItem();
            }
        });
    }

    public void setData() {
        // Clearing first makes a second call rebuild the four rows instead of appending
        // duplicates.
        mCategoryRowAdapter.clear();

        // Each content row gets its own card presenter, with this fragment as the cards'
        // long-click listener.
        gamesAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(new TVCardPresenter( (SuperGNES) getActivity(), this));
        // The fetched array is inserted in the order returned; Arrays.asList needs a non-null
        // array.
        gamesAdapter.addAll(0, Arrays.asList(GameProvider.fetchRoms(true)));
        mCategoryRowAdapter.add(new ListRow(new android.support.v17.leanback.widget.HeaderItem(getString(R.string.nav_games)), gamesAdapter));

        savesAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(new TVCardPresenter( (SuperGNES) getActivity(), this));
        savesAdapter.addAll(0, Arrays.asList(SavedStateInfo.fetchSavedStates()));
        mCategoryRowAdapter.add(new ListRow(new android.support.v17.leanback.widget.HeaderItem(getString(R.string.nav_saves)), savesAdapter));

        favoritesAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(new TVCardPresenter( (SuperGNES) getActivity(), this));
        favoritesAdapter.addAll(0, Arrays.asList(GameProvider.fetchFavoriteRoms(true)));
        mCategoryRowAdapter.add(new ListRow(new android.support.v17.leanback.widget.HeaderItem(getString(R.string.favorite)), favoritesAdapter));

        // Additional Row
        android.support.v17.leanback.widget.ArrayObjectAdapter listRowAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(new GridItemPresenter(this));
        // The options row holds plain strings that onItemClicked matches by text, so the two
        // labels must differ.
        listRowAdapter.add(getString(R.string.multiplayer_sync));
        listRowAdapter.add(getString(R.string.settings));

        mCategoryRowAdapter.add(new ListRow(new android.support.v17.leanback.widget.HeaderItem(getString(R.string.options)), listRowAdapter));

        startEntranceTransition();

    }

    /**
     * Reloads the three content rows in place, keeping their headers and positions; the options
     * row is left as it is.
     */
    public void refresh(){
        gamesAdapter.clear();
        gamesAdapter.addAll(0, Arrays.asList(GameProvider.fetchRoms(true)));
        savesAdapter.clear();
        savesAdapter.addAll(0, Arrays.asList(SavedStateInfo.fetchSavedStates()));
        favoritesAdapter.clear();
        favoritesAdapter.addAll(0,  Arrays.asList(GameProvider.fetchFavoriteRoms(true)));
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder ViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row)
    {
        // ROMs go through the same click handler as the game list, with null as the third
        // argument.
        if(item instanceof RomInfo)
        {
            RomInfo rom = (RomInfo) item;
            GameListFragment.onRomClick((SuperGNES) getActivity(), rom, null);
        }
        else if( item instanceof SavedStateInfo){
            SavedStateInfo state = (SavedStateInfo) item;
            // Empty defaults stay in use for the analytics label when the ROM lookup fails.
            String checkSum ="";
            String romName ="";
            // If the ROM is missing, whether by a thrown exception or by a null result failing on
            // the field read, the name cached on the saved state is used and the checksum stays
            // empty.
            try{
                RomInfo rom = GameProvider.fetchById(state.romId);
                checkSum = rom.CheckSum;
                romName = rom.RomName;
            }
            catch (Exception ex){
                romName = state.romName;
            }
            // Without a purchase only states with slot -1 can be loaded; any other slot shows the
            // purchase dialog, whose callback does nothing, and stops here.
            if( !SuperGNES.Purchased && state.slot!=-1) {
                SuperGNES.ShowPurchaseDialog((BaseActivity) getActivity(), getString(R.string.loading_state_unavailable_in_lite_version), romName, new InAppPurchaser.CompleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                    }
                });
                return;
            }
            // The ROM id and slot are passed to PlayGame as extras.
            Bundle bundle = new Bundle();
            bundle.putString("RomId", state.romId);
            bundle.putInt("slot", state.slot);

            ((BaseActivity) getActivity()).getTracker().send(new HitBuilders.EventBuilder("UI", "LaunchState").setLabel(romName + "-" + checkSum).build());

            Intent i = new Intent(getActivity(), PlayGame.class);
            i.putExtras(bundle);
            getActivity().startActivity(i);
        }
        else if( item instanceof String){
            // Options are matched against the localized label strings used to build the row.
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
    public void onItemSelected(Presenter.ViewHolder ViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row)
    {
        selectedItem = item;
    }


    @Override
    public boolean onLongClick(View v) {
        // Only a selected ROM is handled and the event is consumed; otherwise false lets the long
        // click go on to other handlers.
        if( selectedItem!=null && selectedItem instanceof RomInfo){
            GameListFragment.onRomLongClick((SuperGNES)getActivity(), this, (RomInfo)selectedItem);
            return true;
        }

        return false;
    }

    /**
     * Draws the options row as fixed-size blue tiles with centered white text.
     */
    public class GridItemPresenter extends Presenter {
        private final TVMainFragment mainFragment;
        public GridItemPresenter(TVMainFragment mainFragment) {
            this.mainFragment = mainFragment;
        }

        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            Resources res = parent.getResources();
            int width = res.getDimensionPixelSize(R.dimen.grid_item_width);
            int height = res.getDimensionPixelSize(R.dimen.grid_item_height);
            // Tile size comes from dimension resources, so every option tile is the same size.
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));

            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.supergnes_blue));
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            return new Presenter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText((String) item);
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        }
    }
}
