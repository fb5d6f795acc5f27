/*
 * A game list limited to the favorite ROMs from GameProvider, with the internet search row turned
 * off.
 */
package com.garrirex.retro8;

public class GameListFavoriteFragment extends GameListFragment {
        @Override
        protected void getRoms() {
            showSearch = false;
            roms = GameProvider.fetchFavoriteRoms(true);
        }

    }
