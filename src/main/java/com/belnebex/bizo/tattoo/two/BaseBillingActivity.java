package com.belnebex.bizo.tattoo.two;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belnebex.bizo.tattoo.two.util.IabHelper;
import com.belnebex.bizo.tattoo.two.util.IabResult;
import com.belnebex.bizo.tattoo.two.util.Inventory;
import com.belnebex.bizo.tattoo.two.util.Purchase;

/**
 * Abstract superclass for activities that want to support in-app billing.
 * 
 * 
 */
public abstract class BaseBillingActivity extends BaseActivity {

	private static final String TAG = "BaseBillingActivity";
	/**
	 * This request code is passed to the purchase flow. handleActivityResult uses it to recognise
	 * results that belong to billing.
	 */
	protected static final int BILLING_REQUEST_CODE = 10000;

	// this will be set to true after the service is fully connected and the
	// environment is ready to accept purchases
	protected boolean billingSupported = false;
	protected IabHelper mHelper;

	/**
	 * Called when requested billing item is not supported at the time of purchase request.
	 */
	protected void onBillingNotSupported() {
		Toast.makeText(getApplicationContext(), R.string.billing_notSupported, Toast.LENGTH_LONG).show();
	}

	/**
	 * Called when a purchase request fails.
	 */
	protected void onRequestPurchaseFailure() {
		Toast.makeText(getApplicationContext(), R.string.billing_requestFailure, Toast.LENGTH_LONG).show();
	}

	/**
	 * Called when a purchase is successful.
	 * 
	 * @param restored
	 *            True if the purchase was found in the inventory, false if it was just made
	 */
	protected void onSuccessfulPurchase(boolean restored) {
		if (!restored) {
			Toast.makeText(this, R.string.billing_successMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that the helper does not handle are passed on to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/*	
	 * Unlocks the pro version after a successful purchase
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (!result.isSuccess()) {
				Log.d(TAG, "result=failure");
			} else {
				// Only the pro-version SKU unlocks anything. A successful purchase of any other
				// SKU is ignored.
				if (purchase.getSku().equals(Consts.proVersionBuyID)) {
					Consts.setProVersionAvailable(BaseBillingActivity.this, true);
					onSuccessfulPurchase(false);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The public key comes from Consts and is passed unchanged to the helper.
		mHelper = new IabHelper(this, Consts.base64EncodedPublicKey);

		mHelper.enableDebugLogging(BuildConfig.DEBUG);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					billingSupported = false;
				} else {
					billingSupported = true;
					// The inventory query runs only after setup succeeds. An earlier pro purchase
					// is restored this way and reported with restored set to true, so no success
					// toast is shown.
					mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {

							if (!result.isSuccess()) {
								Log.d(TAG, "Failed to query inventory: " + result);
							} else {
								if (inv.hasPurchase(Consts.proVersionBuyID)) {
									Consts.setProVersionAvailable(BaseBillingActivity.this, true);
									onSuccessfulPurchase(true);
								}
							}
						}
					});
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "Destroying helper.");
		// mHelper is null only if onCreate did not reach its assignment.
		if (mHelper != null)
			mHelper.dispose();
		super.onDestroy();
	}

	protected void launchProVersionPurchase() {
		if (billingSupported) {
			mHelper.launchPurchaseFlow(this, Consts.proVersionBuyID, BILLING_REQUEST_CODE, purchaseFinishedListener);
		} else {
			onBillingNotSupported();
		}
	}

}
