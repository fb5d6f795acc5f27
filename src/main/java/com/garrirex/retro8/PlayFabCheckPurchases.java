/*
 * Reads the player's PlayFab user data for every known SKU name and records locally any SKU found
 * there that has no local purchase yet. The request runs asynchronously. Its result or failure
 * ends in the complete callback, with a retry dialog in between when retryOnError is set; on
 * cancel the cancel callback is preferred.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.content.DialogInterface;

import com.playfab.ClientAPI;
import com.playfab.GetUserDataRequest;
import com.playfab.GetUserDataResult;
import com.playfab.PlayFabError;

class PlayFabCheckPurchases {
	/**
	 * Status codes for onComplete; every path in this class reports UNKNOWN.
	 */
	static final int PURCHASED = 0;
	static final int REMOVE = 1;
	static final int UNKNOWN = 2;

	CompleteCallback completeCallback;
    CancelCallback cancelCallback;
    boolean retryOnError = false;
	Activity context;
	Settings settings;

	public PlayFabCheckPurchases(Activity context) {
		this.context = context;
		this.settings = Settings.getInstance(context);
	}

    public void setOnCompleteListener(CompleteCallback callback) {
        this.completeCallback = callback;
    }

    public void setOnCancelListener (CancelCallback callback)
    {
        this.cancelCallback = callback;
    }

    public void setRetryOnError (boolean retry)
    {
        this.retryOnError = retry;
    }

	/**
	 * The accounts argument is not sent in the request; it is only passed along when a retry calls
	 * this method again.
	 */
	public void checkPlayFabPurchases(final String[] accounts) {
     	GetUserDataRequest request = new GetUserDataRequest();
        request.Keys = Settings.SKU_NAMES;
        settings.playfab.GetUserData(request, new ClientAPI.GetUserData() {
            @Override
            public void OnResult(GetUserDataResult result) {
                if (result.Data != null) {
                    // Settings.SKU_NAMES and Settings.SKU_CODES are read at the same index, so
                    // both arrays must keep the same order and length.
                    for (int i=0;i < Settings.SKU_NAMES.length;i++) {
                        String skuName = Settings.SKU_NAMES[i];
                        // The key only has to be present in the returned data; its value is not
                        // read.
                        if (result.Data.get(skuName) != null) {
                    	    // Only fills in a missing local purchase; an existing one is not
                    	    // overwritten and nothing is cleared.
                    	    if (settings.getPurchase(Settings.SKU_CODES[i]) == null) {
                    	    	settings.setPurchase(Settings.SKU_CODES[i], "true");
							}
                        }
                    }
                }
                // Reached even when Data is null, so after a successful request the caller always
                // hears back.
                if (completeCallback != null) {
                    completeCallback.onComplete (UNKNOWN);
                }
            }
            @Override
            public void OnError(PlayFabError error) {
                // Retry reruns the whole request; cancel fires the cancel callback, else
                // onComplete.
                if (retryOnError) {
                    PlayFabAccountProcessor.retryRegisterUserDialog(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkPlayFabPurchases (accounts);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelCallback != null) {
                                cancelCallback.onCancel();
                            } else if (completeCallback != null) {
                                completeCallback.onComplete(UNKNOWN);
                            }
                        }
                    });
                } else {
                    if (completeCallback != null) {
                        completeCallback.onComplete (UNKNOWN);
                    }
                }
            }
        });
	}

	interface CompleteCallback
	{
		void onComplete (int inController);
	}

    interface CancelCallback {
        void onCancel();
    }
}
