/*
 * Shows a store page for one game in a dialog sized to the screen, filled with the game's texts
 * and a horizontal gallery of screenshots and video thumbnails, with one button that either
 * installs or buys. For a paid game not yet owned, the button first shows the price fetched from
 * the billing inventory, and a click starts an in-app purchase whose result comes back through
 * onComplete. Free or owned games, and successful purchases, go through releaseGame. It loads the
 * ROM from a raw resource, registers it with its cover in the game provider, logs an analytics
 * event and reports to the OnBuyCompleteHandler. Gallery images load on background tasks through a
 * file cache in the app's cache directory.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.SkuDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class GameStoreDialog extends Dialog implements View.OnClickListener, InAppPurchaser.CompleteCallback {
	Activity activity;
	GameStoreItem game;
	TextView description;
	Button buyButton;
	
	/**
	 * May stay null; releaseGame and onComplete check it before calling.
	 */
	OnBuyCompleteHandler handler;

	/**
	 * rom is the newly registered game with its Id filled in on success, and null when the
	 * purchase failed.
	 */
	interface OnBuyCompleteHandler {		
		void onBuyCompleteHandler(boolean result, RomInfo rom, GameStoreDialog storeDialog);
	}

	public void setOnBuyHandler(OnBuyCompleteHandler handler) {	
		this.handler = handler;
	}

	public GameStoreDialog(Activity context, GameStoreItem game) {
		super(context);
				
		this.activity = context;
		this.game = game;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.store_game);
		
		int width;
		int height;
		
		// Portrait uses 90% of the display width and landscape 65%; e.g. a 1080 px portrait
		// display gives 972 and a 1920 px landscape one gives 1248.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.90f);
		}
		else {
			width = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.65f);
		}
		
		// Height is 90% of the display height in either orientation.
		height = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.90f);
		
		this.getWindow().setLayout(width, height);
		
		TextView t = (TextView)findViewById(R.id.store_title);		
		t.setText(game.title);
		
		// Gallery tile width is half the dialog width: 972 gives 486, while 1248 gives 624 and is
		// clamped to 512.
		int iw = width / 2;
		if (iw > 512) iw = 512; //lets make iw no more than 512px
		
		description = (TextView) findViewById(R.id.store_description);
		description.setText(game.description);
		
		t = (TextView)findViewById(R.id.store_developer);		
		t.setText(game.publisher);

		HorizontalScrollView sv = (HorizontalScrollView)findViewById(R.id.store_gallery);		
		sv.addView(
				new GameImages(activity,game.gameImages,iw)
				);	
		
		buyButton = (Button)findViewById(R.id.store_button);
		// Free games and owned ones get the install label; only a paid, unowned game reaches the
		// price query, so the inner forPurchase test always holds there.
		if (game.isPurchased || game.forPurchase == false) {
			buyButton.setText(R.string.install);
		} else {
			if (game.forPurchase) {
				List<String > skuList = new ArrayList<String>();
				skuList.add(game.skuId);
				// If starting the query throws, the error is dropped and the button keeps its
				// layout text.
				try {
					// Requests details for this one sku; the listener swaps the button label for
					// the store's formatted price, and leaves it unchanged if the inventory or the
					// details are missing.
					SuperGNES.googleBilling.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							// Clears the billing helper's in-progress flag first, so a later async
							// billing call can start.
							SuperGNES.googleBilling.flagEndAsync();

							if (inventory != null && inventory.hasDetails(game.skuId)) {
								SkuDetails sdItem = inventory.getSkuDetails(game.skuId);
								String price = sdItem.getPrice();
								if (price != null) {
									buyButton.setText(price);
								}
							}
						}
					});		
				} catch (Exception ex) {

				}
			} 
		}
		
		// Both the install and the buy path run through onClick below.
		buyButton.setOnClickListener(this);		
	}	
	
	@Override
	public void onClick(View v) {
		
		// Same condition as in onCreate. The purchase is recorded under the sku's hashCode.
		if (game.forPurchase && !game.isPurchased) {
			// This dialog is the completion callback, so the outcome arrives in onComplete.
			InAppPurchaser iap = new InAppPurchaser(activity,this,game.skuId,game.skuId.hashCode());
			iap.startInAppPurchase();				
		} else	{
			// Free or already owned games skip billing and are added at once.
			releaseGame(game,activity,handler,this);			
		}
	}
	
	/**
	 * Shared by the install path and a successful purchase; the dialog is passed only to hand it
	 * back to the handler. activity must be a BaseActivity, since its tracker is used.
	 */
	static void releaseGame(GameStoreItem g, Activity activity, OnBuyCompleteHandler handler,GameStoreDialog storeDialog) {
		
		// Free games are marked as purchased under the sku's hashCode, the same number passed to
		// InAppPurchaser in onClick.
		if (!g.forPurchase) {
			Settings settings = Settings.getInstance(activity);
			settings.setPurchase(g.skuId.hashCode(),"true");			
		}
		
		GameProvider gp = GameProvider.getInstance(activity);
		
		RomInfo n = new RomInfo();
		
		InputStream is = activity.getResources().openRawResource(g.resourceId);
		
		try {	
			// The whole raw resource is read, with available() taken as its length; if loading
			// throws, the method returns without adding the game or calling the handler.
			n.loadFromResourceInputStream(is, is.available(),g.title);
		} catch (Exception ex) {
			return;
		}
		
		Bitmap b = BitmapFactory.decodeResource(activity.getResources(), g.coverArt);
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The cover is stored as PNG bytes; PNG is lossless, so the quality value of 100 has no
		// effect.
		b.compress(Bitmap.CompressFormat.PNG, 100, stream);		

		// The provider returns the new row id, which becomes the RomInfo's Id as a string for the
		// handler.
		int rid = gp.addRom(n.FilePath,n.Title,n.RomName,n.CheckSum,"", stream.toByteArray());

		n.Id = Integer.toString(rid);			
		
		Tracker t = ((BaseActivity)activity).getTracker();

		t.send(new HitBuilders.EventBuilder("App", "Retro8 Store Dialog")
			.setLabel("install " + g.skuId)
			.build());
		
		if (handler != null) {
			handler.onBuyCompleteHandler(true,n,storeDialog);
		}	
	}
		
	@Override
	public void onComplete(boolean result) {
		// On failure the handler gets false and no rom.
		if (result) {
			releaseGame(game,activity,handler,this);
		} else {
			if (handler != null) {
				handler.onBuyCompleteHandler(false,null,this);
			}				
		}
	}
			
	
	class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	    /**
	     * Weak so that a pending download does not keep the ImageView, and through it the dialog's
	     * views, from being collected.
	     */
	    private final WeakReference imageViewReference;
	    
		public ImageDownloaderTask(ImageView imageView) {
	        imageViewReference = new WeakReference(imageView);
	    }

	    @Override
	    // Actual download method, run in the task thread
	    protected Bitmap doInBackground(String... params) {
	        // params comes from the execute() call: params[0] is the url.
	        return downloadBitmap(params[0]);
	    }

	    @Override
	    // Once the image is downloaded, associates it to the imageView
	    protected void onPostExecute(Bitmap bitmap) {
	        // A cancelled task's result is treated as a failed download.
	        if (isCancelled()) {
	            bitmap = null;
	        }

	        // The view may be gone by the time the download ends; the result is then dropped.
	        if (imageViewReference != null) {
	            ImageView imageView = (ImageView) imageViewReference.get();
	            if (imageView != null) {
	                if (bitmap != null) {
	                    imageView.setImageBitmap(bitmap);
	                } else {
	                    imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), android.R.drawable.ic_dialog_alert));
	                    // The alert icon is centered rather than stretched, since the tile uses
	                    // FIT_XY.
	                    imageView.setScaleType(ImageView.ScaleType.CENTER);
	                }
	            }
	        }
	    }
	}
	
	// Loads the image from the cache directory, downloading it there first if needed
	Bitmap downloadBitmap(String url) {
	    Bitmap bm = null;
		
	    // The cache name is "i" plus the URL's hashCode, which can be negative, e.g. "i-1234".
	    File file = new File(activity.getCacheDir(),"i" + Integer.toString(url.hashCode()));
		
		// An empty file counts as absent; if reading the cache throws, the code falls through to a
		// fresh download.
		if (file.exists() && file.length() != 0) {
				try {
					FileInputStream fin = new FileInputStream(file);
	    		
					bm = BitmapFactory.decodeStream(fin);
	    		
					fin.close();
	    		
					return bm;
				} catch (Exception ignore) {

				}
		}	
		
	    AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
	    InputStream input = null;

		HttpGet request = new HttpGet(url);
		HttpResponse response;

		try {	
			response = client.execute(request);
			
			// Any status other than 200 gives null; the outer finally still closes the client.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;

			HttpEntity entity = response.getEntity();              
	               
			if (entity != null) {
				try {
					input = entity.getContent();  	

					// The body is written to the cache file in 512-byte chunks and then decoded
					// from that file, so the next call for this URL reads the cache.
					FileOutputStream fout = new FileOutputStream(file);
	                       
					int chunk = 512;

					byte[] buffer = new byte[chunk];

					while (true) {                    	  
						int len = input.read(buffer);                    	                    	  
	                           
						// read returns -1 at the end of the stream, which ends the loop.
						if (len <= 0)
							break;

						fout.write(buffer, 0, len); 
					}

					fout.close();
	                       
					FileInputStream fin = new FileInputStream(file);
	                       
					bm = BitmapFactory.decodeStream(fin);

					fin.close();

				} finally {
					if (input != null) {		                    	   
						input.close();
					}
					// Consumes the rest of the entity so the connection is released even after a
					// failure.
					entity.consumeContent();	
				}
			} 

		} catch (final Exception e) {
			// Any error aborts the request and yields null, which onPostExecute shows as the alert
			// icon.
			request.abort();
	            
			return null;
	           
		} finally {      
			if (client != null) {
				client.close();
			}            	            
		}
		// Null if the response had no entity or the file did not decode.
		return bm;
	}		
	
	/**
	 * One horizontal row with one tile per entry, each loading its image through its own
	 * ImageDownloaderTask.
	 */
	class GameImages extends LinearLayout implements View.OnClickListener {
		GameImages(Context con, String[] entries,final int iw) {
			super(con);
			this.con = con;
			setPadding(0, 0, 0, 0);			
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			setOrientation(LinearLayout.HORIZONTAL);
			
			for (int i = 0 ; i < entries.length;i++) {
				String url = entries[i];
				ImageView im = new ImageView(con);
			
				// Tiles are at least iw wide and 0.875 iw high; iw 512 gives 512 by 448.
				im.setMinimumWidth(iw);
				im.setMinimumHeight((int)(iw * 0.875f));
				im.setScaleType(ImageView.ScaleType.FIT_XY);			
				// A clock icon, looked up by resource name, is shown until the download ends.
				im.setImageResource(getResources().getIdentifier("android:drawable/ic_dialog_time", null, null));			
				
				im.setBackgroundResource(android.R.drawable.picture_frame);			
				im.setPadding(5,5,10,10);
	            
				// entries without "http" are video ids: show the thumbnail with a play overlay
				if (entries[i].contains("http") == false) {
					// Each video entry overwrites the fields, so after construction they hold the
					// last video; onClick resets them from the clicked tile's tag first.
					setVideoId(entries[i]);
					url = "http://img.youtube.com/vi/" + entries[i] + "/default.jpg";
						
					RelativeLayout videoTile = new RelativeLayout(con);
					videoTile.addView(im);
					
					// The play icon is a square half the tile width, centered over the thumbnail:
					// iw 512 gives 256 by 256.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iw/2,iw/2);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					
					ImageView playIcon = new ImageView(con);
					playIcon.setImageResource(android.R.drawable.ic_media_play);
					playIcon.setLayoutParams(lp);					
					
					videoTile.addView(playIcon);
					videoTile.setOnClickListener(this);
					// The tag carries the id that onClick reads back.
					videoTile.setTag(entries[i]);
					this.addView(videoTile);
					
				} else this.addView(im);
				
				// The download targets the ImageView inside either kind of tile, using the built
				// thumbnail URL for videos.
				ImageDownloaderTask task = new ImageDownloaderTask(im);
				task.execute(url);
			}    		
		}

		/**
		 * onClick sets these through setVideoId from the id of the tile clicked.
		 */
		String video_id = null;
		String full_video_path = null;

		Context con = null;

		/**
		 * A null id is ignored, so the previous values stay in place.
		 */
		private void setVideoId(String str) {

			if (str == null)
				return;

			video_id = str;

			// the web page of the same video, for devices without the video app
			full_video_path = "https://youtu.be/" + video_id;
		}
		
		@Override
		public void onClick(View v) {
	        setVideoId((String) v.getTag());
	        // Tries the video app first through its own URI scheme; if no activity handles it,
	        // falls back to the web page, and if that also fails shows the error message as a
	        // toast.
	        Uri uri = Uri.parse("vnd.youtube://" + video_id);
	        
	        if (uri != null && con != null) {
		        try {
		            Intent i = new Intent(Intent.ACTION_VIEW, uri);
		            con.startActivity(i);
		        	
		        } catch (ActivityNotFoundException ex) {
		        	uri = Uri.parse(full_video_path);
			        
		            Intent i = new Intent(Intent.ACTION_VIEW, uri);
		        	try {
		                con.startActivity(i);
		            } catch (ActivityNotFoundException ex2) {
		                Toast.makeText(con, ex2.getMessage(), Toast.LENGTH_SHORT).show();
		            }
		        }
	        }
		}										
	}	
}
