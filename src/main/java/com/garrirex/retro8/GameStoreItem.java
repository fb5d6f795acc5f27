/*
 * Holds one store entry's catalog data: its raw ROM resource, cover drawable, texts, gallery
 * entries and purchase state.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class GameStoreItem {	
	public int resourceId;
	public int coverArt;
	public String publisher;
	public String description;
	public String title;
	public String[] gameImages;
	
	public boolean forPurchase;
	public String skuId;
	
	/**
	 * Starts false and is read by GameStoreDialog to pick install or buy.
	 */
	boolean isPurchased = false;
	
	Bitmap LoadImage(Context context) {

		return BitmapFactory.decodeResource(context.getResources(), coverArt);
	}
}
