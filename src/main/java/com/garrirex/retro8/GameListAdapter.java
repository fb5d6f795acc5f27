/*
 * Feeds a RecyclerView with one row per ROM, each a code-built RowLayer of cover image and title,
 * plus an optional trailing search-the-internet row. The roms array stays the full set, while
 * romList holds the shown subset that Filter rebuilds and removeRom trims. Clicks and long clicks
 * go to GameListFragment's static handlers with the host activity cast to SuperGNES. Cover bitmaps
 * are loaded when a row is bound and recycled when it is recycled.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Arrays;

class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private ArrayList<RomInfo> romList;
    GameListFragment fragment;
    private RomInfo roms[];
    private boolean showSearch;
    private Bitmap DefaultCover;

    GameListAdapter(GameListFragment fragment, RomInfo[] roms, boolean showSearch) {
        // The fallback cover is decoded once per adapter and shared by every row without an image.
        DefaultCover = BitmapFactory.decodeResource(fragment.getContext().getResources(), R.drawable.nocover);
        this.fragment = fragment;
        this.roms = roms;
        this.showSearch = showSearch;
        // Copied into an ArrayList because Arrays.asList is fixed-size, and Filter later clears
        // romList in place.
        this.romList = new ArrayList<>(Arrays.asList(roms));
    }

    GameListAdapter(GameListFragment fragment, RomInfo[] roms) {
        this(fragment,roms,false);
    }

    @Override
    public GameListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RowLayer gameEntry = new RowLayer(fragment.getContext());
        gameEntry.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return new GameListAdapter.ViewHolder(gameEntry);
    }

    @Override
    public void onBindViewHolder(GameListAdapter.ViewHolder holder, int position) {
        RowLayer row = (RowLayer) holder.itemView;
        RomInfo rom;
        // the extra last row is the internet search entry
        if (!showSearch || romList.size() != position) {
            // With 5 ROMs and showSearch on, getItemCount is 6 and position 5 falls through to the
            // placeholder below.
            rom = romList.get(position);
        } else {
            rom = new RomInfo();
            rom.Title = rom.RomName = fragment.getContext().getString(R.string.search_internet_for_games);
            // A null Id marks the search row for onClick and keeps onViewRecycled from recycling
            // its image.
            rom.Id = null;
            rom.hasImage = true;
        }
        String title = rom.Title;
        // An empty or missing Title falls back to RomName.
        if (title == null || title.length() == 0)
            title = rom.RomName;

        row.text.setText(title);

        if (rom.hasImage) {
            if (rom.hasImage && rom.Image == null)
                rom.LoadImage();
            // If loading leaves Image null, the icon keeps whatever bitmap the recycled row last
            // showed.
            if (rom.Image != null)
                row.icon.setImageBitmap(rom.Image);
        } else
            row.icon.setImageBitmap(DefaultCover);

        row.rom = rom;
        // Listeners are attached on every bind; the adapter itself reads row.rom when handling the
        // event.
        row.setOnLongClickListener(this);
        row.setOnClickListener(this);
    }

    @Override
    public void onViewRecycled(GameListAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);
        RowLayer layer = (RowLayer)holder.itemView;
        // Only real ROM rows are cleared; Image is nulled afterwards so the next bind reloads it
        // through LoadImage.
        if (layer.rom != null && layer.rom.Id != null && layer.rom.Image != null) {
            // The view lets go of the bitmap before it is recycled, so it never draws a recycled
            // bitmap.
            layer.icon.setImageDrawable(null);
            if (!layer.rom.Image.isRecycled())
                layer.rom.Image.recycle();
            layer.rom.Image = null;
        }
    }

    @Override
    public void onClick(View v) {
        RowLayer row = (RowLayer) v;
        // The search row is recognised by its null Id, and only while showSearch is on.
        if (row.rom.Id == null && showSearch) {
            ((SuperGNES)fragment.getActivity()).search();
            return;
        }
        CastDevice selectedCastDevice = null;
        // Only MainActivity supplies a cast device; from any other host, null is passed.
        if (fragment.getActivity() instanceof MainActivity)
            selectedCastDevice = ((MainActivity)fragment.getActivity()).castDevice;

        GameListFragment.onRomClick ((SuperGNES)fragment.getActivity(), row.rom, selectedCastDevice);
    }

    @Override
    public boolean onLongClick(View v) {
        RowLayer row = (RowLayer) v;
        GameListFragment.onRomLongClick((SuperGNES)fragment.getActivity(), fragment,row.rom);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public int getItemCount() {
        return romList.size() + (showSearch ? 1 : 0);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(RowLayer v) {
            super(v);
        }
    }

    public void removeRom(RomInfo rm) {
        // rm must appear in roms exactly once, compared by reference: removing one of 4 entries
        // fills a 3-slot array.
        RomInfo[] tmp = new RomInfo[roms.length - 1];
        int i = 0;
        for (RomInfo r : roms)
            if (rm != r)
                tmp[i++] = r;
        roms = tmp;
        romList.remove(rm);
        notifyDataSetChanged();
    }

    public void Filter(String filter) {
        if (filter == null) {
            // Equal sizes are taken to mean the list is already unfiltered, so nothing is rebuilt.
            if (romList.size() == roms.length)
                return;
            // A fresh copy, so a later filter's clear() never touches roms.
            romList = new ArrayList<RomInfo>(Arrays.asList(roms));
        }
        else {
            // Case-insensitive substring match on the shown name: Title, or RomName without one.
            String lc_filter = filter.toLowerCase();
            romList.clear();
            for (RomInfo rom : roms) {
                // For example, filter "mario" matches the title "Super Mario World".
                if ((rom.Title == null || rom.Title.length() == 0 ? rom.RomName : rom.Title).toLowerCase().contains(lc_filter))
                    romList.add(rom);
            }
        }
        notifyDataSetChanged();
    }

    class RowLayer extends LinearLayout {
        ImageView icon;
        TextView text;
        RomInfo rom;

        public RowLayer(Context context) {

            super(context);

            this.setOrientation(HORIZONTAL);
            this.setBackgroundResource(R.drawable.cart);
            this.setClickable(true);
            icon = new ImageView(context);
            float scale = context.getResources().getDisplayMetrics().density;
            // Converts 68 dp to pixels with rounding: at density 2.0 that is 136.5, truncated to
            // 136 px.
            int size = (int) (68 * scale + 0.5f);
            icon.setLayoutParams(new LayoutParams(size, size));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

            text = new TextView(context);
            // Padding values are raw pixels, not dp.
            text.setPadding(10, 0, 0, 0);

            this.addView(icon);
            this.addView(text);
        }
    }
}
