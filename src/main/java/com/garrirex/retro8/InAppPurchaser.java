/*
 * Runs one Google Play in-app purchase for a single SKU and reports the outcome through
 * CompleteCallback. startInAppPurchase creates the billing helper shared in
 * SuperGNES.googleBilling on first use and waits for its asynchronous setup, or goes straight on
 * if setup is already done. continueInAppPurchase shows a non-cancelable spinner and launches the
 * purchase flow. Its listener dismisses the spinner, rejects purchases whose order ID fails a
 * length check, and on success records the purchase in Settings and the global Purchased flag,
 * logging the order to PlayFab when that session is authenticated.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.playfab.UpdateUserDataRequest;

import java.util.HashMap;

class InAppPurchaser {
	static final String ORDERID_PREFIX = "00000000000000000000";
	Activity context;
	CompleteCallback completeCallback;
	int skuCode;
	ProgressDialog dialogProgress;
	private String skuName;
	private Tracker mTracker;

	public InAppPurchaser(Activity context, CompleteCallback completeCallback, String sku, int skuCode) {
		this.context = context;
		this.completeCallback = completeCallback;
		this.skuName = sku;
		this.skuCode = skuCode;
	}

	public void startInAppPurchase() {
		if (SuperGNES.googleBilling == null) {
			SuperGNES.googleBilling = new IabHelper(context);
			SuperGNES.googleBilling.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Retro8_Dialog);
						builder.setMessage(context.getString(R.string.purchase_button_text) + " " + context.getString(R.string.error) + "\n" + result.toString());
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(R.string.error);
						builder.setNeutralButton(R.string.ok, null);
						builder.create().show();
						return;
					}

					// This runs later, so the static field is checked again before
					// continueInAppPurchase dereferences it.
					if (SuperGNES.googleBilling == null)
						return;

					continueInAppPurchase();
				}
			});
			// Setup finishes asynchronously; the purchase continues from the listener above, not
			// here.
			return;
		}

		if (SuperGNES.googleBilling.ismSetupDone()) {
			continueInAppPurchase();
			return;
		}

		// Reached when the shared helper exists but reports setup not done; only an error dialog
		// is shown and completeCallback is not invoked.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Retro8_Dialog);
		builder.setMessage(context.getString(R.string.purchase_button_text) + " " + context.getString(R.string.error));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.error);
		builder.setNeutralButton(R.string.ok, null);
		builder.create().show();
	}

	final void continueInAppPurchase() {
		getTracker().send(new HitBuilders.EventBuilder("UI", "Dialog").setLabel("InAppPurchase").build());

		dialogProgress = new ProgressDialog(context, R.style.Theme_Retro8_Dialog);
		dialogProgress.setIcon(android.R.drawable.ic_dialog_info);
		dialogProgress.setTitle(R.string.app_name);
		dialogProgress.setMessage(context.getString(R.string.please_wait));
		dialogProgress.setCancelable(false);

		dialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogProgress.show();

		try {
			SuperGNES.googleBilling.launchPurchaseFlow(context, skuName, 11, new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					// Tells the helper its asynchronous operation is over so later purchase flows
					// can start.
					SuperGNES.googleBilling.flagEndAsync();

					// The dialog may already be gone, and dismissing can throw once its window is
					// detached, so any failure is ignored.
					if ((dialogProgress != null) && (dialogProgress.isShowing())) {
						try {
							dialogProgress.dismiss();
						} catch (Exception error) {
						}
						dialogProgress = null;
					}

					// A purchase whose order ID is 37 characters long without ORDERID_PREFIX, or
					// 20 characters or fewer, is reported as failed even when result says success;
					// a 40-character ID passes this check.
					if (purchase != null && ((purchase.getOrderId().length() == 37 && !purchase.getOrderId().startsWith(ORDERID_PREFIX)) || purchase.getOrderId().length() <= 20)) {
						getTracker().send(new HitBuilders.EventBuilder("UI", "Dialog").setLabel("PurchaseFailed").build());

						AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Retro8_Dialog);
						builder.setMessage(context.getString(R.string.purchase_button_text) + " " + context.getString(R.string.error));
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(R.string.error);
						builder.setNeutralButton(R.string.ok, null);
						builder.create().show();

						if (completeCallback != null)
							completeCallback.onComplete(false);

						return;
					}

					// A successful result with a null purchase still counts as bought; only the
					// analytics label differs, and logOrder returns at its null check.
					if ((result != null) && (result.isSuccess())) {
						if (purchase != null)
							getTracker().send(new HitBuilders.EventBuilder("App", "Purchase").setLabel("SuccessfulPurchase " + purchase.getSku()).build());
						else
							getTracker().send(new HitBuilders.EventBuilder("App", "Purchase").setLabel("SuccessfulPurchase no sku info").build());

						// Save purchase
						Settings prefmanager = Settings.getInstance();
						// The flag is stored as the string "true" keyed by skuCode, and the global
						// Purchased flag is set, before the callback sees true.
						prefmanager.setPurchase(skuCode, "true");
						SuperGNES.Purchased = true;

						if (prefmanager.playfab.isAuthenticated()) {
							logOrder(purchase);
						}

						if (completeCallback != null)
							completeCallback.onComplete(true);
					} else {
						// The billing response code becomes the event value; it stays 0 when
						// result is null.
						long value = 0;
						if (result != null)
							value = result.getResponse();

						if (purchase != null)
							getTracker().send(new HitBuilders.EventBuilder("UI", "Dialog").setLabel("PurchaseFailed " + purchase.getSku()).setValue(value).build());
						else
							getTracker().send(new HitBuilders.EventBuilder("UI", "Dialog").setLabel("PurchaseFailed no sku info").setValue(value).build());

						AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Retro8_Dialog);
						builder.setMessage(context.getString(R.string.purchase_button_text) + " " + context.getString(R.string.error) + "\n" + result.toString());
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(R.string.error);
						builder.setNeutralButton(R.string.ok, null);
						builder.create().show();

						if (completeCallback != null)
							completeCallback.onComplete(false);
					}
				}
			});
		} catch (IllegalStateException error) {
			// The helper throws IllegalStateException when another async operation is in progress;
			// the flag is cleared so a later attempt can start, and no callback is invoked here.
			SuperGNES.googleBilling.flagEndAsync();
		}
	}

	/**
	 * Saves the purchase's original JSON into PlayFab user data keyed by its order ID; the null
	 * callback means the request's outcome is not checked.
	 */
	final void logOrder(Purchase purchase) {
		if (purchase == null)
			return;

		UpdateUserDataRequest request = new UpdateUserDataRequest();
		request.Data = new HashMap<>();
		request.Data.put(purchase.getOrderId(), purchase.getOriginalJson());
		Settings prefmanager = Settings.getInstance();
		prefmanager.playfab.UpdateUserData(request, null);
	}

	/**
	 * Creates the tracker once from the ga_trackingId string; synchronized so concurrent first
	 * calls share one instance.
	 */
	final synchronized Tracker getTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			mTracker = analytics.newTracker(context.getString(R.string.ga_trackingId));
		}
		return mTracker;
	}

	/**
	 * Receives true only after a successful result that passes the order-ID check, and false after
	 * a rejected or failed purchase; it is not called when setup fails or launching the flow
	 * throws.
	 */
	interface CompleteCallback {
		void onComplete(boolean purchased);
	}
}
