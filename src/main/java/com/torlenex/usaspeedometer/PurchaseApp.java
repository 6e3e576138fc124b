/*
 * Screen for a one-time in-app purchase through the Play Billing library. onCreate opens a
 * BillingClient connection, with this activity listening for purchase updates, connection state
 * and acknowledgements. When setup succeeds, it checks existing purchases and loads the details of
 * one product, which sets productReady. The buy button starts the billing flow only once those
 * details exist; otherwise it shows a wait or error dialog, chosen by time since the last connect
 * attempt. A purchased state found by query or by update stores appIsPurchased in "purchase_pref"
 * and, 1300 ms later, switches the screen to its purchased look.
 */
package com.torlenex.usaspeedometer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.AcknowledgePurchaseParams;
import billing.AcknowledgePurchaseResponseListener;
import billing.BillingClientStateListener;
import billing.ProductDetailsResponseListener;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.QueryPurchasesParams;

public class PurchaseApp extends androidx.appcompat.app.AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, BillingClientStateListener {
	
	private SharedPreferences prefs;
	/**
	 * Replaced by every startBillingConnection call, including the reconnect after the disconnect
	 * dialog; null before onCreate.
	 */
	private BillingClient billingClient;
	/**
	 * elapsedRealtime of the latest connect attempt; onUpgradeAppButtonClicked measures how long
	 * it has waited from here.
	 */
	private long lastConnectTime;

	/**
	 * Created in onCreate; it runs the delayed purchased-state view changes on the main thread.
	 */
	private Handler handler;
	private ProductDetails productDetails;
	/**
	 * Set to true only in the product details callback, at the same moment productDetails is
	 * assigned.
	 */
	private boolean productReady = false;


	/**
	 * Only a purchased, not yet acknowledged purchase is acknowledged, stored and shown. Already
	 * acknowledged purchases change nothing here, and pending or unspecified states are ignored.
	 */
	private void handlePurchase(Purchase purchase) {
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

			if (!purchase.isAcknowledged()) {
				 AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
				 // The acknowledgement result goes to onAcknowledgePurchaseResponse, and the flag
				 // below is written without waiting for it.
				 billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);

				 getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).edit().putBoolean("appIsPurchased", true).commit();

				 showPurchasedState(true);
			}
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE){
		}
	}


	/*
	 * Establishes the connection to the billing client.
	 */
	public void startBillingConnection () {
		// This activity is set as the listener, so every purchase update from a launched flow
		// reaches onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		BillingClientStateListener listener = this;
		billingClient.startConnection(listener);
		// elapsedRealtime is monotonic, so the waiting time measured from it is not affected by
		// changes to the wall clock.
		lastConnectTime = SystemClock.elapsedRealtime();
	}
	
	
	/**
	 * Checks owned in-app products asynchronously. It is called from onResume and again after
	 * billing setup succeeds, and returns without action while no client exists.
	 */
	public void queryPurchases () {
		if (billingClient == null) {
			return;
		}

		PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {

			@Override
			public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
				if (result == null) {
					return;
				}

				if (purchases == null || purchases.size() == 0) {
					return;
				}

				for (Purchase p : purchases) {
					if (p == null) {
						continue;
					}

					if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).edit().putBoolean("appIsPurchased", true).commit();

						showPurchasedState(true);
						// The first purchased entry is enough to mark the app as bought, so the
						// loop stops there.
						break;
					}
				}
			}
		};

		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
		billingClient.queryPurchasesAsync(params, purchasesResponseListener);
	}
	
	
	public void showDisconnectedDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name).setMessage(R.string.disconnected_from_billing).setPositiveButton(R.string.ok, 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog disconnectDialog = builder.create();
		// However the dialog is closed, dismissal opens a fresh billing connection and resets
		// lastConnectTime.
		disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				startBillingConnection();
			}
		});
		disconnectDialog.show();
	}
	
	
	public void showBillingErrorDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name).setMessage(R.string.problem_with_billing).setPositiveButton(R.string.ok, 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	
	public void showConnectingDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name).setMessage(R.string.connecting_to_billing_wait).setPositiveButton(R.string.ok, 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_app_layout);

		handler = new Handler();

		// Setup is asynchronous; onBillingSetupFinished queries purchases and loads product
		// details once the connection is ready.
		startBillingConnection();

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billingClient != null) {
			billingClient.endConnection();
		}
	}
	
	
	@Override
	public void onResume() {
		// This runs on every resume, so a purchase completed elsewhere is picked up when the user
		// returns to this screen.
		queryPurchases();
		
		super.onResume();
	}
	
	
	public void onUpgradeAppButtonClicked (View view) {

		if (billingClient == null) {
			return;
		}



		// connectDelay starts as the current time and becomes milliseconds since lastConnectTime
		// only in the two not-ready branches.
		long connectDelay = SystemClock.elapsedRealtime();

		if (!productReady) {

			connectDelay -= lastConnectTime;

			// Within 3000 ms of connecting, a click does nothing. From 3000 up to 8000 ms it shows
			// the connecting dialog, and at 8000 ms or more it ends the connection and shows the
			// error dialog. For example, a click at 5000 ms waits, but a click at 9000 ms ends the
			// connection.
			if (connectDelay > 3000) {
				if ((connectDelay) > 3000 && (connectDelay) < 8000) {
					try {
						showConnectingDialog();
					} catch (Exception e) {}

				} else {

					if (billingClient != null) {
						billingClient.endConnection();
					}

					try {
						showBillingErrorDialog();
					} catch (Exception e) {}
				}
			}
			return;
		}


		// productDetails is assigned together with productReady, and this branch applies the same
		// timing rule as the one above.
		if (productDetails == null) {

			connectDelay -= lastConnectTime;

			if (connectDelay > 3000) {
				if ((connectDelay) > 3000 && (connectDelay) < 8000) {
					try {
						showConnectingDialog();
					} catch (Exception e) {}

				} else {

					if (billingClient != null) {
						billingClient.endConnection();
					}

					try {
						showBillingErrorDialog();
					} catch (Exception e) {}
				}
			}
			return;
		}



		
		List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
		productList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(productDetails)
				.build());


		List<BillingFlowParams.ProductDetailsParams> finalProductList = Collections.unmodifiableList(productList);
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(finalProductList)
				.build();


		// The purchase outcome arrives later in onPurchasesUpdated; this result only reports
		// whether the flow could be started.
		BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);

		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			try {
				showBillingErrorDialog();
			} catch (Exception e) {}
		}
	}	
	
	
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		 // Purchases are processed only for OK with a non-null list. A user cancel shows a toast,
		 // and every other response code shows an error toast.
		 if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			 for (Purchase purchase: purchases) {
				 if (purchase == null) {
					 continue;
				 }
				 handlePurchase(purchase);
			 }
		 
		 } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			 Toast.makeText(this, R.string.cancelled, Toast.LENGTH_LONG).show();
		 } else {
			 Toast.makeText(this, R.string.purchasing_error, Toast.LENGTH_LONG).show();
		 }
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

	}

	@Override
	public void onBillingServiceDisconnected() {
		// Connection lost, attempt to reconnect

		try {
			showDisconnectedDialog();
		} catch (Exception e) {}
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// If setup does not succeed, productReady stays false, so the buy button only ever reaches
		// the timed dialogs.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			queryPurchases();

			List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
			productList.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId("trip_master_speedo_86154.846.36")
					.setProductType("inapp")
					.build());
			List<QueryProductDetailsParams.Product> finalProductList = Collections.unmodifiableList(productList);

			QueryProductDetailsParams queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
							.setProductList(finalProductList)
							.build();

			billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
				@Override
				public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
					// A null or empty list leaves productReady false; the response code itself is
					// not checked.
					if (productDetailsList != null && productDetailsList.size() > 0) {
						productDetails = productDetailsList.get(0);
						productReady = true;
					}
				}
			});
		}
	}
		
		
	/**
	 * Only a true argument schedules the view change; false does nothing.
	 */
	public void showPurchasedState (boolean countDown) {
		if (countDown) {
			Runnable purchasedStateTask = new Runnable() {
			@Override
			public void run() {
				Button button = (Button) findViewById(R.id.buy_button);
				button.setText(PurchaseApp.this.getString(R.string.purchased));
				
				TextView msg = (TextView) findViewById(R.id.description);
				msg.setVisibility(ViewGroup.GONE);
				
				ViewGroup layout = (ViewGroup) findViewById(R.id.purchase_layout);
				layout.setBackgroundColor(Color.parseColor("#009f18"));
				
				TextView thanksView = (TextView) findViewById(R.id.thanks);
				thanksView.setVisibility(ViewGroup.VISIBLE);
				
			}
			};
			// The views are looked up when the task runs 1300 ms later, not at the moment the
			// purchase is found.
			handler.postDelayed(purchasedStateTask, 1300);
		}
	}
}
