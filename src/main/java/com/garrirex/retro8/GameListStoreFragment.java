/*
 * Lists the catalog's available store items in an auto-fitting grid and sends each tap to a
 * purchase flow, a store dialog or an install. onCreateView loads the items array from a
 * GameCatalogManager and gives it to the inner adapter. The adapter reads that same fragment field
 * on every call, so replacing the array and calling notifyDataSetChanged refreshes the grid.
 * Results from the dialog, from InAppPurchaser through onComplete, and from direct installs all
 * end in onBuyCompleteHandler, which re-reads the catalog. purchasedItem carries the chosen item
 * from the buy click to the purchase callback.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.SkuDetails;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

public class GameListStoreFragment extends GameListFragment
        implements GameListFragment.OnStoreStatusChangedHandler, GameStoreDialog.OnBuyCompleteHandler,
        InAppPurchaser.CompleteCallback {

    /**
     * Shared by the fragment, its click listener and the adapter. It stays null until getItems
     * runs in onCreateView, so none of them can be used before the view is built.
     */
    GameStoreItem[] items = null;
    GameCatalogManager gameCatalogManager;
    GameStoreTabListAdapter adapter = null;
    GridView view;
    /**
     * Set when an in-app purchase starts and cleared for the full-version link. onComplete
     * releases this item when the purchase succeeds.
     */
    GameStoreItem purchasedItem;

    /**
     * Assigns a new array instead of changing the old one. The adapter still sees the new contents
     * because it reads the field each time.
     */
    protected void getItems() {
        ArrayList<GameStoreItem> availableItems = gameCatalogManager
                .getAvailableItems();
        items = availableItems.toArray(new GameStoreItem[availableItems.size()]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Writes highlightStore as true to the "Main" preferences every time the view is built.
        // commit writes synchronously before the grid is set up.
        SharedPreferences.Editor editor = activity.getSharedPreferences(
                "Main", Context.MODE_PRIVATE).edit();
        editor.putBoolean("highlightStore", true);
        editor.commit();
        // A new catalog manager is made on each view build, so detaching and re-attaching the
        // fragment reloads the catalog from scratch.
        gameCatalogManager = new GameCatalogManager(activity);
        getItems();

        view = new GridView(activity);
        view.setNumColumns(GridView.AUTO_FIT);

        // Converts 260 dp to pixels, adding 0.5 so the int cast rounds. At density 2.0 this is
        // 520.5, stored as 520.
        view.setColumnWidth((int) ((260 * getResources()
                .getDisplayMetrics().density) + 0.5f));

        view.setFastScrollEnabled(true);

        adapter = new GameStoreTabListAdapter(this.activity, items);
        view.setAdapter(adapter);
        view.setOnItemClickListener(storeClickListener);

        // The header is added only when there is at least one item and the platform string is not
        // "INTEL". In every other case the bare grid is returned.
        if (items.length > 0 && !NativeInterface.getPlatform().equals("INTEL")) {
            RelativeLayout rl = new RelativeLayout(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            View groupView = LayoutInflater.from(activity).inflate(
                    R.layout.expandable_list_group_view, null, false);

            // The grid's BELOW rule below refers to this id, so the two values must stay equal.
            groupView.setId(321);

            TextView headerTitleText = (TextView) groupView
                    .findViewById(R.id.groupHeader);

            ImageView buyAllButton = (ImageView) groupView
                    .findViewById(R.id.expandableIcon);

            // The group view's icon is hidden, leaving the header as a plain title.
            buyAllButton.setVisibility(View.GONE);

            headerTitleText.setText(activity.getString(R.string.store));

            params.addRule(RelativeLayout.BELOW, 321);

            rl.addView(groupView);

            rl.addView(view, params);
            return rl;
        }

        return view;
    }

    AdapterView.OnItemClickListener storeClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // position indexes the current items array directly; the adapter reports the same
            // positions.
            final GameStoreItem item = items[position];

            // The full-version entry is found by comparing its localized title, not by a flag. It
            // opens the purchase dialog instead of the per-item dialog.
            if (item.title.equals(activity
                    .getString(R.string.get_full_version))) {
                SuperGNES.ShowPurchaseDialog(
                        (BaseActivity) GameListStoreFragment.this.activity, "",
                        "Store", GameListStoreFragment.this);
            } else {
                GameStoreDialog dialog = new GameStoreDialog(activity, item);

                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));

                dialog.show();

                // The handler is attached after show(). The dialog later calls
                // onBuyCompleteHandler with itself, so that method can dismiss it.
                dialog.setOnBuyHandler(GameListStoreFragment.this);
            }
        }

    };

    /**
     * A false result does nothing. On success the fragment reloads, redraws, dismisses any dialog
     * and launches the given game, if one was passed.
     */
    @Override
    public void onBuyCompleteHandler(boolean success,
                                     RomInfo nextLaunchGame, GameStoreDialog dialog) {
        if (success) {
            // The order matters. The catalog must update before getItems re-reads it, and
            // notifyDataSetChanged must come last so the grid counts against the new array.
            gameCatalogManager.UpdateCatalog();
            getItems();
            adapter.notifyDataSetChanged();

            if (dialog != null) {
                dialog.dismiss();
            }

            if (nextLaunchGame != null) {
                // Uses the base fragment's launcher with the game's Id and no second argument.
                super.LaunchRom(nextLaunchGame.Id, null);
            }
        }
    }

    // Detaches and re-attaches this fragment so its view is rebuilt
    @Override
    public void onStoreStatusChangedHandler() {
        final FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.detach(this);
        transaction.attach(this).commit();
    }

    @Override
    public void onComplete(boolean result) {
        // A successful purchase of a remembered item releases that game first, then refreshes.
        // Success with no remembered item only refreshes. Failure passes false, which changes
        // nothing.
        if (purchasedItem != null && result) {
            // Game was purchased
            GameStoreDialog.releaseGame(purchasedItem, activity, null, null);
            onBuyCompleteHandler(true, null, null);
        } else if (result) {
            onBuyCompleteHandler(true, null, null);
        } else {
            onBuyCompleteHandler(false, null, null);
        }
    }

    class GameStoreTabListAdapter extends BaseAdapter {
        /**
         * Decoded once per adapter and shared by every row whose item has no cover art.
         */
        private Bitmap DefaultCover;

        /**
         * The items argument is not stored. getCount and getView read the fragment's field.
         */
        GameStoreTabListAdapter(Context context, GameStoreItem[] items) {
            DefaultCover = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.nocover);
        }

        public int getCount() {
            return items.length;
        }

        public Object getItem(int position) {
            // Returns the position as a boxed Integer, not the store item.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Copies every entry except the given one, comparing by reference, into an array one
         * shorter. The item must appear in items exactly once. For example, removing one of 5
         * entries leaves 4.
         */
        public void removeItem(GameStoreItem item) {
            GameStoreItem[] tmp = new GameStoreItem[items.length - 1];
            int i = 0;
            for (GameStoreItem currentItem : items) {
                if (currentItem != item) {
                    tmp[i++] = currentItem;
                }
            }

            items = tmp;
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final GameStoreItem item = items[position];
            // The grid passes back a recycled row here. Rows are only ever created as RowLayer
            // below, so the cast holds.
            RowLayer layer = (RowLayer) convertView;
            if (layer == null) {
                layer = new RowLayer(parent.getContext());
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                layer.setLayoutParams(lp);
            }

            String Title = item.title;
            // Null and empty titles both end up as "", so setText never receives null.
            if (Title == null || Title.length() == 0) {
                Title = "";
            }

            layer.text.setText(Title);

            // Purchased or free items show Install. Paid items show the inventory's price. If the
            // inventory or the SKU details are not loaded, the generic purchase text is shown
            // instead.
            if (item.isPurchased || !item.forPurchase) {
                layer.buyButton.setText(R.string.install);
            } else if (item.forPurchase
                    || item.title.equals(activity
                    .getString(R.string.get_full_version))) {
                String price = null;

                if (SuperGNES.purchaseInventory != null) {
                    SkuDetails skuDetails = SuperGNES.purchaseInventory
                            .getSkuDetails(item.skuId);

                    if (skuDetails != null) {
                        price = skuDetails.getPrice();
                    }
                }

                if (price != null) {
                    layer.buyButton.setText(price);
                } else {
                    layer.buyButton.setText(activity
                            .getString(R.string.purchase_button_text));
                }
            }

            // The "more in the store" entry hides its button. Every other row gets a new listener
            // bound to this position's item, because recycled rows keep their old listener.
            if (item.title
                    .equals(activity.getString(R.string.more_in_the_store))) {
                layer.buyButton.setVisibility(View.GONE);
            } else {
                layer.buyButton.setVisibility(View.VISIBLE);
                layer.buyButton.setOnClickListener(new android.view.View.OnClickListener() {

                    public void onClick(View v) {
                        if (item.title.equals(activity
                                .getString(R.string.get_full_version))) {
                            ((BaseActivity) activity).getTracker().send(
                                    new HitBuilders.EventBuilder("App",
                                            "Retro8 Main Store Button")
                                            .setLabel("purchase unlock")
                                            .build());
                            // Cleared so that a later onComplete cannot release an item left from
                            // an earlier purchase. The full-version entry opens the market link
                            // instead of billing.
                            purchasedItem = null;
                            ((BaseActivity) activity).getTracker().send(
                                    new HitBuilders.EventBuilder("UI", "Help")
                                            .setLabel("MarketLink").build());
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    SuperGNES.getMarketLink(activity, "Market")));
                        } else if (item.forPurchase && !item.isPurchased) {
                            ((BaseActivity) activity).getTracker().send(
                                    new HitBuilders.EventBuilder("App",
                                            "Retro8 Main Store Button")
                                            .setLabel("purchase " + item.skuId)
                                            .build());

                            // Stored before the purchase starts so onComplete can release this
                            // item once billing reports success.
                            purchasedItem = item;
                            try {
                                // The purchase is recorded under the SKU's hash, so each SKU
                                // always uses the same key.
                                new InAppPurchaser(activity,
                                        GameListStoreFragment.this, item.skuId,
                                        item.skuId.hashCode())
                                        .startInAppPurchase();
                            } catch (IllegalStateException e) {
                                // If starting the purchase throws IllegalStateException,
                                // flagEndAsync is called on the shared googleBilling object.
                                SuperGNES.googleBilling.flagEndAsync();
                            }
                        } else {
                            ((BaseActivity) activity).getTracker().send(
                                    new HitBuilders.EventBuilder("App",
                                            "Retro8 Main Store Button")
                                            .setLabel("install " + item.skuId)
                                            .build());

                            // Free or already-bought items are released straight away. The list is
                            // then refreshed the same way as after a successful purchase.
                            GameStoreDialog.releaseGame(item, activity, null,
                                    null);
                            onBuyCompleteHandler(true, null, null);
                        }

                    }

                });
            }

            // A focusable button inside a grid row stops the row from receiving item clicks, so
            // the button is made non-focusable.
            layer.buyButton.setFocusable(false);

            // A coverArt of 0 selects the default cover. A nonzero value whose image fails to load
            // leaves the icon unchanged, so a recycled row keeps its earlier image.
            if (item.coverArt != 0) {
                Bitmap itemCoverArt = item.LoadImage(parent.getContext());
                if (itemCoverArt != null) {
                    layer.icon.setImageBitmap(itemCoverArt);
                }
            } else {
                layer.icon.setImageBitmap(DefaultCover);
            }

            return layer;
        }

        /**
         * One grid cell, with a background drawable. The cover sits top-left, the title is padded
         * 110 dp to clear the 100 dp cover, and the buy button is pinned to the right edge.
         */
        class RowLayer extends RelativeLayout {
            ImageView icon;
            TextView text;
            Button buyButton;

            public RowLayer(Context context) {
                super(context);
                this.setBackgroundResource(R.drawable.cartback);

                icon = new ImageView(context);
                Resources r = context.getResources();
                float density = r.getDisplayMetrics().density;
                // The cover is 100 by 68 dp, rounded to pixels the same way as the column width.
                icon.setLayoutParams(new LinearLayout.LayoutParams(
                        (int) ((100 * density) + 0.5f), (int) ((68 * density) + 0.5f)));
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                text = new TextView(context);
                text.setPadding((int) ((110 * density) + 0.5f), 0, 0, 0);
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.ALIGN_RIGHT);

                buyButton = new Button(context);
                // setMinWidth takes pixels, so unlike the other sizes here, 100 is not scaled by
                // density.
                buyButton.setMinWidth(100);
                buyButton.setTextColor(Color.WHITE);
                buyButton.setBackgroundColor(Color.parseColor("#0acc1a"));

                // The button height is 40 dp in pixels, for example 60 at density 1.5. The same
                // params object is passed to addView below.
                final ViewGroup.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        (int) ((40 * density) + 0.5f));
                ((RelativeLayout.LayoutParams) buttonParams).setMargins(0, 0,
                        0, 0);

                ((RelativeLayout.LayoutParams) buttonParams)
                        .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                buyButton.setLayoutParams(buttonParams);

                addView(icon);
                addView(text);
                addView(buyButton, buttonParams);
            }

        }
    }

}
