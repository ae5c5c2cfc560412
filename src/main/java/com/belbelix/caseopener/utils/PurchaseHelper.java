/*
 * Wraps an activity-scoped Checkout for in-app products: it loads which SKUs are owned and runs
 * buy or consume requests. The constructor starts the checkout, registers itself as the
 * purchase-flow listener and loads the inventory. The loaded inventory arrives in onLoaded and
 * goes to the loaded listener as the ids of owned SKUs. A success, or an already-owned error,
 * reloads the inventory before the purchase listener is told, so ownership is refreshed. stop
 * clears both listeners, after which callbacks reach no listener.
 */
package com.belbelix.caseopener.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.belbelix.caseopener.CasesApp;

import java.util.ArrayList;
import java.util.List;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

public class PurchaseHelper implements RequestListener<Purchase>, Inventory.Listener {
	private final String TAG = "TAG_" + getClass().getSimpleName();

	public interface IPurchaseLoadedListener {
		void purchasedList(List<String> skuIdList, Inventory.Product product);

		void errorBillingNotSupported();
	}

	public interface IPurchaseListener extends RequestListener<Purchase> {
		void alreadyPurchased();
	}

	private final ActivityCheckout checkout;
	private IPurchaseListener purchaseListener;
	private IPurchaseLoadedListener loadedListener;
	private Inventory inventory;

	public PurchaseHelper(Activity activity, IPurchaseLoadedListener loadedListener, IPurchaseListener purchaseListener) {
		this.loadedListener = loadedListener;
		this.purchaseListener = purchaseListener;
		this.checkout = Checkout.forActivity(activity, CasesApp.getCheckout());
		checkout.start();
		checkout.createPurchaseFlow(this);
		inventory = checkout.loadInventory();
		inventory.whenLoaded(this);
	}

	/**
	 * Must be forwarded from the activity's onActivityResult so that a purchase flow started by
	 * purchase can complete.
	 */
	public void onResultActivity(int requestCode, int resultCode, Intent data) {
		checkout.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finds the SKU among in-app products. If the inventory already holds a purchased copy, that
	 * copy is consumed instead of bought again, and a successful consume is reported to onSuccess
	 * with a null purchase.
	 */
	public void purchase(final String skuId) {
		if (checkout == null || inventory == null) {
			Log.i(TAG, "Error. Checkout not init!");
			return;
		}

		final Inventory.Product product = inventory.getProducts().get(ProductTypes.IN_APP);
		if (!product.supported) {
			Log.i(TAG, "Error. Billing not supported!");
			return;
		}
		Sku sku = null;
		for (Sku s : product.getSkus()) {
			Log.i(TAG, "Sku " + s.id);
			if (skuId.equals(s.id)) {
				sku = s;
				break;
			}
		}

		if (sku == null) {
			Log.i(TAG, "Error. Sku not found!");
			return;
		}

		final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
		Log.i(TAG, "purchase is null " + (purchase == null));

		final Sku finalSku = sku;
		// The request runs only once the checkout is ready, so purchase and sku are captured as
		// final values for the callback.
		checkout.whenReady(new Checkout.ListenerAdapter() {
			@Override
			public void onReady(BillingRequests requests) {
				if (purchase == null)
					requests.purchase(finalSku, null, checkout.getPurchaseFlow());
				else
					requests.consume(purchase.token, new RequestListener<Object>() {
						@Override
						public void onSuccess(Object result) {
							PurchaseHelper.this.onSuccess(null);
						}

						@Override
						public void onError(int response, Exception e) {
							PurchaseHelper.this.onError(response, e);
						}
					});
			}
		});
	}

	/**
	 * Callbacks arriving after this find null listeners and notify no one.
	 */
	public void stop() {
		purchaseListener = null;
		loadedListener = null;
		checkout.stop();
	}

	/**
	 * Reloads the inventory and sends the fresh products to onLoaded.
	 */
	private void purchased() {
		inventory.load().whenLoaded(this);
	}

	@Override
	public void onSuccess(Purchase purchase) {
		Log.i(TAG, "PurchaseListener.onSuccess");
		purchased();
		if (purchaseListener != null)
			purchaseListener.onSuccess(purchase);
	}

	@Override
	public void onError(int response, Exception e) {
		Log.i(TAG, "PurchaseListener.onError " + response);
		e.printStackTrace();
		// An already-owned SKU still refreshes ownership, and calls alreadyPurchased instead of
		// onError.
		if (response == ResponseCodes.ITEM_ALREADY_OWNED) {
			purchased();
			if (purchaseListener != null)
				purchaseListener.alreadyPurchased();
		} else {
			if (purchaseListener != null)
				purchaseListener.onError(response, e);
		}
	}

	//    InventoryLoadedListener
	@Override
	public void onLoaded(Inventory.Products products) {
		Log.i(TAG, "InventoryLoadedListener.onLoaded");
		// Returns early after stop; otherwise collects the id of every SKU that has a purchase in
		// the PURCHASED state and passes the list along with the product.
		if (loadedListener == null)
			return;
		Inventory.Product product = products.get(ProductTypes.IN_APP);
		if (!product.supported) {
			Log.i(TAG, "Error. Billing not supported!");
			loadedListener.errorBillingNotSupported();
			return;
		}
		List<String> purchaseList = new ArrayList<>();
		for (Sku sku : product.getSkus()) {
			Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
			Log.i(TAG, "Purchase is exist: " + (purchase != null) + " for sku.id: " + sku.id);
			if (purchase != null)
				purchaseList.add(sku.id);
		}
		loadedListener.purchasedList(purchaseList, product);
	}
}
