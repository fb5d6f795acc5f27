/*
 * Sorts a fixed store catalog into purchased-and-installed items and items still available. It
 * checks a saved receipt keyed by each SKU's hash and whether GameProvider finds a game under the
 * item's title. Every getter refreshes first, and the lists it returns are the manager's own,
 * cleared and refilled on the next call. The featured list holds the first catalog entry, added
 * once at construction.
 */
package com.garrirex.retro8;

import android.content.Context;

import java.util.ArrayList;

public class GameCatalogManager {

	public static final GameStoreItem fullCatalog[] = new GameStoreItem[] {

	};
	
	private Context context;
	
	private ArrayList<GameStoreItem> purchasedItems;
	private ArrayList<GameStoreItem> availableItems;
    private ArrayList<GameStoreItem> featuredItems;
	
	GameCatalogManager(Context context)
	{
		this.context = context;
		purchasedItems = new ArrayList<GameStoreItem>();
		availableItems = new ArrayList<GameStoreItem>();
        featuredItems = new ArrayList<GameStoreItem>();
        featuredItems.add(fullCatalog[0]);
    }
	
	/**
	 * Always reports success.
	 */
	boolean UpdateCatalog()
	{
		UpdatePurchasedItems();
		
	    return true;

	}
	
	private void UpdatePurchasedItems()
	{
		Settings settings = Settings.getInstance(context);
		availableItems.clear();
	    purchasedItems.clear();
	    for (int i = 0; i < fullCatalog.length; i++)
	    {
	    	GameStoreItem item = fullCatalog[i];
	    	// Receipts are keyed by skuId.hashCode(), so two SKUs with equal hashes share one
	    	// receipt.
	    	String receipt = settings.getPurchase(item.skuId.hashCode());
	    	
	    	// A receipt stored as the text "false" counts as no purchase.
	    	if (receipt != null && !receipt.equals("false"))
	    	{
    	    	//item is in storage, not installed
    	    	if (GameProvider.fetchByFilePath(item.title) == null)
    			{
                    // isPurchased is set only for paid items that are not installed; installed
                    // ones go to purchasedItems with the flag untouched.
                    item.isPurchased = true;
    				availableItems.add(item);
    			}
    			else
    				purchasedItems.add(item);
	    	}
	    	//no receipt, or the receipt was cleared
	    	else if (receipt == null || receipt.equals("false"))
	    	{
	    		// This branch takes every case the first test rejects.
	    		availableItems.add(item);
	    	}
	    }
	}
	
	
	
	boolean isPurchased(String skuId)
	{
		// True only for items that are both purchased and installed; a paid item that is not
		// installed returns false.
		UpdatePurchasedItems();
		for (int i = 0; i < purchasedItems.size(); i++)
			if (purchasedItems.get(i).skuId.equals(skuId))
				return true;
		
		return false;
	}
	
	
	//purchased and installed
	ArrayList<GameStoreItem> getPurchasedItems()
	{
		UpdatePurchasedItems();
		return purchasedItems;
	}
	
	//available
	ArrayList<GameStoreItem> getAvailableItems()
	{
		UpdatePurchasedItems();
		return availableItems;
	}

    ArrayList<GameStoreItem> getFeaturedItems() {
        UpdatePurchasedItems();
        return featuredItems;
    }
}
