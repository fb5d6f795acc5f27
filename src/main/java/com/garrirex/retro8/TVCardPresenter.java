/*
 * Builds and fills the leanback image cards shown in the TV browse rows, for both ROM entries and
 * saved-state entries. onCreateViewHolder decodes the fallback cover and reads the two background
 * colors into fields, then creates a card whose selection changes recolor it through
 * updateCardBackgroundColor. onBindViewHolder picks the card size, title and image by item type,
 * loading each item's image lazily and caching it on the item. The fields read during binding and
 * recoloring are only filled in onCreateViewHolder, so they hold their initial values until the
 * first card is created.
 */
package com.garrirex.retro8;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class TVCardPresenter extends Presenter {
    private Drawable mDefaultCardImage;
    /**
     * Starts at -1, which as an ARGB int is opaque white, until onCreateViewHolder reads the real
     * color resources.
     */
    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;
    /**
     * Shared fallback bitmap for every card whose item has no image; replaced each time a new card
     * view is created.
     */
    private Bitmap DefaultCover;

    private View.OnLongClickListener longClickListener;
    private SuperGNES activity;

    public TVCardPresenter(SuperGNES activity, View.OnLongClickListener longClickListener) {
        super();
        this.activity = activity;
        this.longClickListener = longClickListener;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {

        // Decoded again on every card creation, so the field always refers to the most recent
        // decode.
        DefaultCover = BitmapFactory.decodeResource(parent.getResources(), R.drawable.nocover);
        mDefaultBackgroundColor = parent.getContext().getResources().getColor(R.color.supergnes_blue);
        mSelectedBackgroundColor = parent.getContext().getResources().getColor(R.color.buygreen);
        ImageCardView cardView = new ImageCardView(parent.getContext()) {

            @Override
            public void setSelected(boolean selected) {
                // Runs on every selection change, so a focused card takes the selected color and
                // returns to the default color when focus leaves.
                updateCardBackgroundColor(this, selected);
                super.setSelected(selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Sets the initial unselected color, since setSelected has not been called yet on a fresh
        // card.
        updateCardBackgroundColor(cardView, false);
        return new Presenter.ViewHolder(cardView);
    }

    final void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        // Color both the card and its info area.
        view.setBackgroundColor(color);
        // Depends on the card layout containing a view with this id; findViewById returns null
        // otherwise.
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        Resources res = cardView.getResources();
        int cardWidth = res.getDimensionPixelSize(R.dimen.card_width);
        int cardHeight = res.getDimensionPixelSize(R.dimen.card_height);
        // Anything that is not a RomInfo is cast to SavedStateInfo below, so this presenter must
        // only be given those two item types.
        if (item instanceof RomInfo) {
            cardView.setMainImageDimensions(cardWidth, cardHeight);
            RomInfo r = (RomInfo) item;
            String title = r.Title;
            // A null or empty title falls back to the ROM file name, so a card is never left
            // without text when RomName is set.
            if (title == null || title.length() == 0) {
                title = r.RomName;
            }
            cardView.setTitleText(title);
            cardView.setContentText(title);
            cardView.setOnLongClickListener(longClickListener);
            // The image is loaded at most once per item and kept on the RomInfo; if loading still
            // yields null, no main image is set for this bind.
            if (r.hasImage) {
                if (r.Image == null) {
                    r.LoadImage();
                }
                if (r.Image != null)
                    cardView.setMainImage(new BitmapDrawable(res, r.Image));
            } else
                cardView.setMainImage(new BitmapDrawable(res, DefaultCover));
        } else {
            // Width and height are swapped relative to ROM cards, giving saved-state cards the
            // other orientation.
            cardView.setMainImageDimensions(cardHeight, cardWidth);
            SavedStateInfo savegame = (SavedStateInfo) item;
            // The ROM name is looked up in the database only once and cached on the saved state,
            // so later binds of the same item skip the query.
            if (savegame.romName == null) {
                savegame.romName = SuperGNES.database.fetchRomName(savegame.romId);
            }
            // Shows the ROM name and the state name on two lines, for example "Game\nSlot 1".
            cardView.setTitleText(savegame.romName + "\n" + savegame.stateName);
            if (savegame.hasImage) {
                if (savegame.image == null) {
                    savegame.loadImage();
                }
                if (savegame.image != null)
                    cardView.setMainImage(new BitmapDrawable(res, savegame.image));
            } else
                cardView.setMainImage(new BitmapDrawable(res, DefaultCover));
        }

    }

    /**
     * Runs when a card is recycled; only images are cleared, while text and the long-click
     * listener are overwritten by the next bind.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Drop the card's image references
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
