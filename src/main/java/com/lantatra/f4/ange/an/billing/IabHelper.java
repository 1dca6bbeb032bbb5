package com.lantatra.f4.ange.an.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) against the store's billing service.
 *
 * startSetup() binds the service; then one operation at a time: queryInventoryAsync(),
 * launchPurchaseFlow() (which lasts until handleActivityResult() takes its result) or
 * consumeAsync(). Listeners are called on the main thread, after the operation has ended, so a
 * listener may dispose() the helper. Every purchase is checked against the app's public key
 * (SHA1withRSA over the purchase JSON); one that does not verify is never handed out as owned
 * or bought.
 */
public class IabHelper {

	private static final String TAG = "IabHelper";

	// 課金サービス (ストア) 側の値
	public static final int BILLING_API_VERSION = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String VENDING_PACKAGE = "com.android.vending";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

	// このヘルパー自身の結果コード
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/** getSkuDetails takes at most this many SKUs a call */
	private static final int SKU_DETAILS_BATCH = 20;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Another asynchronous operation of this helper is still running. */
	public static class IabAsyncInProgressException extends Exception {
		private static final long serialVersionUID = 1L;

		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/** A failed step inside an operation, carrying the result to report. */
	private static class OperationFailed extends Exception {
		private static final long serialVersionUID = 1L;

		final transient IabResult result;

		OperationFailed(int response, String message) {
			super(message);
			this.result = new IabResult(response, message);
		}
	}

	private final Context context;
	private final String packageName;
	private final String base64PublicKey;

	private boolean debugLog = false;
	private boolean setupStarted = false;
	private boolean setupDone = false;
	private boolean disposed = false;

	private ServiceConnection serviceConnection = null;
	private boolean bound = false;
	private volatile IInAppBillingService service = null;

	private final Object asyncLock = new Object();
	private boolean asyncInProgress = false;
	private String asyncOperation = "";

	// 購入フローの途中 (結果待ち) のとき
	private boolean purchaseFlowActive = false;
	private int purchaseRequestCode;
	private String purchaseItemType;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		Context app = ctx.getApplicationContext();
		this.context = (app != null) ? app : ctx;
		this.packageName = ctx.getPackageName();
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		this.debugLog = enable;
	}

	// ------------------------------------------------------------------ setup

	/**
	 * Binds the store's billing service. The listener hears success when the service supports
	 * in-app items (API 3), a failure at once when there is no such service on the device.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (setupStarted) {
			throw new IllegalStateException("IabHelper: setup was already started.");
		}
		setupStarted = true;

		serviceConnection = new ServiceConnection() {
			private boolean reported = false;

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (disposed || reported) {
					return;
				}
				reported = true;
				logDebug("Billing service connected: " + name);
				IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
				if (connected == null) {
					finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				int response;
				try {
					response = connected.isBillingSupported(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					Log.w(TAG, "isBillingSupported failed", e);
					finishSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				if (response != BILLING_RESPONSE_RESULT_OK) {
					finishSetup(listener, new IabResult(response,
							"In-app billing v3 is not supported (response " + response + ")."));
					return;
				}
				service = connected;
				setupDone = true;
				finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				service = null;
			}
		};

		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(VENDING_PACKAGE);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> services = (pm != null) ? pm.queryIntentServices(intent, 0) : null;
		if (services == null || services.isEmpty()) {
			finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		try {
			bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.w(TAG, "bindService refused", e);
			bound = false;
		}
		if (!bound) {
			finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	private void finishSetup(OnIabSetupFinishedListener listener, IabResult result) {
		logDebug("Setup finished: " + result);
		if (listener != null) {
			listener.onIabSetupFinished(result);
		}
	}

	/** Unbinds the service. The helper is of no further use afterwards. */
	public void dispose() throws IabAsyncInProgressException {
		synchronized (asyncLock) {
			if (asyncInProgress) {
				throw new IabAsyncInProgressException("Can't dispose because an async operation ("
						+ asyncOperation + ") is in progress.");
			}
		}
		if (disposed) {
			return;
		}
		logDebug("Disposing.");
		disposed = true;
		setupDone = false;
		if (bound && serviceConnection != null) {
			try {
				context.unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				// 既に切断されている
				Log.w(TAG, "unbindService: " + e.getMessage());
			}
		}
		bound = false;
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}

	// ------------------------------------------------------------------ inventory

	/**
	 * Asks the store, on a background thread, for the owned in-app purchases (only those whose
	 * signature verifies are kept) and the details of their SKUs. The listener gets the
	 * inventory (null on failure) on the main thread.
	 */
	@SuppressWarnings("deprecation")
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new AsyncTask<Void, Void, IabResult>() {
			private Inventory inventory = null;

			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					inventory = queryInventory();
					return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				} catch (OperationFailed e) {
					return e.result;
				} catch (RuntimeException e) {
					Log.e(TAG, "Inventory query failed", e);
					return new IabResult(IABHELPER_UNKNOWN_ERROR, "Error refreshing inventory: " + e);
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				flagEndAsync();
				logDebug("Inventory query finished: " + result);
				if (!disposed && listener != null) {
					listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Inventory queryInventory() throws OperationFailed {
		IInAppBillingService svc = requireService();
		Inventory inventory = new Inventory();
		try {
			// 所有アイテム (続きがあれば continuation token で繰り返す)
			String continuationToken = null;
			do {
				Bundle owned = svc.getPurchases(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
				if (owned == null) {
					throw new OperationFailed(IABHELPER_BAD_RESPONSE, "getPurchases() returned nothing.");
				}
				int response = responseCodeOf(owned);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new OperationFailed(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || dataList == null || signatureList == null
						|| dataList.size() != signatureList.size()) {
					throw new OperationFailed(IABHELPER_BAD_RESPONSE,
							"Bundle returned from getPurchases() lacks the purchase lists.");
				}
				for (int i = 0; i < dataList.size(); i++) {
					String data = dataList.get(i);
					String signature = signatureList.get(i);
					if (!verifySignature(base64PublicKey, data, signature)) {
						Log.w(TAG, "Owned purchase left out: its signature does not verify: " + data);
						continue;
					}
					Purchase purchase;
					try {
						purchase = new Purchase(ITEM_TYPE_INAPP, data, signature);
					} catch (JSONException e) {
						throw new OperationFailed(IABHELPER_BAD_RESPONSE, "Owned purchase data is not JSON.");
					}
					if (TextUtils.isEmpty(purchase.getToken())) {
						Log.w(TAG, "Owned purchase without token: " + data);
					}
					logDebug("Owned: " + purchase.getSku());
					inventory.addPurchase(purchase);
				}
				continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continuationToken));

			// 所有アイテムの SKU 詳細 (価格など)
			List<String> skus = inventory.getAllOwnedSkus();
			for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
				ArrayList<String> batch = new ArrayList<String>(
						skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH)));
				Bundle query = new Bundle();
				query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);
				Bundle details = svc.getSkuDetails(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				if (details == null) {
					throw new OperationFailed(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned nothing.");
				}
				ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
				if (detailsList == null) {
					int response = responseCodeOf(details);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						throw new OperationFailed(response, "Error refreshing inventory (querying SKU details).");
					}
					throw new OperationFailed(IABHELPER_BAD_RESPONSE, "getSkuDetails() gave no DETAILS_LIST.");
				}
				for (String json : detailsList) {
					try {
						inventory.addSkuDetails(new SkuDetails(json));
					} catch (JSONException e) {
						throw new OperationFailed(IABHELPER_BAD_RESPONSE, "SKU details are not JSON.");
					}
				}
			}
		} catch (RemoteException e) {
			Log.w(TAG, "Inventory query failed", e);
			throw new OperationFailed(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		}
		return inventory;
	}

	// ------------------------------------------------------------------ purchase

	/**
	 * Asks the store for a buy intent for sku and starts it for requestCode. The operation lasts
	 * until handleActivityResult() takes the result; a refusal reaches the listener at once.
	 */
	@SuppressWarnings("deprecation")
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		IInAppBillingService svc = service;
		if (svc == null) {
			flagEndAsync();
			notifyPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected."), null);
			return;
		}
		try {
			logDebug("Buy intent for " + sku);
			Bundle buy = svc.getBuyIntent(BILLING_API_VERSION, packageName, sku, ITEM_TYPE_INAPP, developerPayload);
			int response = (buy == null) ? IABHELPER_BAD_RESPONSE : responseCodeOf(buy);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				notifyPurchase(listener, new IabResult(response, "Unable to buy item " + sku + "."), null);
				return;
			}
			Object pending = buy.getParcelable(RESPONSE_BUY_INTENT);
			if (!(pending instanceof PendingIntent)) {
				flagEndAsync();
				notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for " + sku + "."), null);
				return;
			}
			// 結果が直ちに返っても受け取れるよう、先に記録しておく
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			purchaseItemType = ITEM_TYPE_INAPP;
			purchaseFlowActive = true;
			activity.startIntentSenderForResult(((PendingIntent) pending).getIntentSender(), requestCode,
					new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.w(TAG, "Buy intent could not be sent", e);
			endPurchaseFlow();
			notifyPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send buy intent."), null);
		} catch (RemoteException e) {
			Log.w(TAG, "getBuyIntent failed", e);
			endPurchaseFlow();
			notifyPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Takes the store's answer to launchPurchaseFlow(). Returns false when requestCode is not the
	 * one of a flow this helper launched (the result is someone else's), true otherwise.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (!purchaseFlowActive || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		String itemType = purchaseItemType;
		endPurchaseFlow();

		if (resultCode == Activity.RESULT_CANCELED) {
			notifyPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
			return true;
		}
		if (resultCode != Activity.RESULT_OK) {
			notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase result code " + resultCode + "."), null);
			return true;
		}

		int response = responseCodeOf(data.getExtras());
		if (response != BILLING_RESPONSE_RESULT_OK) {
			notifyPurchase(listener, new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (purchaseData == null || signature == null) {
			notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_ERROR,
					"The store returned no purchase data or no signature."), null);
			return true;
		}
		// 署名を確かめられない購入は受け付けない
		if (!verifySignature(base64PublicKey, purchaseData, signature)) {
			Log.w(TAG, "Purchase signature verification FAILED: " + purchaseData);
			notifyPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed."), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(itemType, purchaseData, signature);
		} catch (JSONException e) {
			notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data is not JSON."), null);
			return true;
		}
		logDebug("Purchase successful: " + purchase.getSku());
		notifyPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	private void endPurchaseFlow() {
		purchaseFlowActive = false;
		purchaseListener = null;
		purchaseItemType = null;
		flagEndAsync();
	}

	private void notifyPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
		logDebug("Purchase finished: " + result);
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	// ------------------------------------------------------------------ consume

	/** Consumes purchase on a background thread; the listener hears on the main thread. */
	@SuppressWarnings("deprecation")
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					return consume(purchase);
				} catch (OperationFailed e) {
					return e.result;
				} catch (RuntimeException e) {
					Log.e(TAG, "Consume failed", e);
					return new IabResult(IABHELPER_UNKNOWN_ERROR, "Error consuming: " + e);
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				flagEndAsync();
				logDebug("Consume finished: " + result);
				if (!disposed && listener != null) {
					listener.onConsumeFinished(purchase, result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private IabResult consume(Purchase purchase) throws OperationFailed {
		IInAppBillingService svc = requireService();
		String token = (purchase != null) ? purchase.getToken() : null;
		String sku = (purchase != null) ? purchase.getSku() : null;
		if (TextUtils.isEmpty(token)) {
			throw new OperationFailed(IABHELPER_MISSING_TOKEN, "Purchase is missing its token (sku " + sku + ").");
		}
		try {
			int response = svc.consumePurchase(BILLING_API_VERSION, packageName, token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error consuming sku " + sku + ".");
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku + ".");
		} catch (RemoteException e) {
			Log.w(TAG, "consumePurchase failed", e);
			throw new OperationFailed(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + sku + ".");
		}
	}

	// ------------------------------------------------------------------ helpers

	private IInAppBillingService requireService() throws OperationFailed {
		IInAppBillingService svc = service;
		if (svc == null) {
			throw new OperationFailed(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected.");
		}
		return svc;
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("IabHelper is not set up. Can't perform operation: " + operation);
		}
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		synchronized (asyncLock) {
			if (asyncInProgress) {
				throw new IabAsyncInProgressException("Can't start async operation (" + operation
						+ ") because another async operation (" + asyncOperation + ") is in progress.");
			}
			asyncInProgress = true;
			asyncOperation = operation;
		}
		logDebug("Starting async operation: " + operation);
	}

	private void flagEndAsync() {
		synchronized (asyncLock) {
			logDebug("Ending async operation: " + asyncOperation);
			asyncInProgress = false;
			asyncOperation = "";
		}
	}

	/** RESPONSE_CODE of a store bundle: absent means OK; Integer or Long. */
	@SuppressWarnings("deprecation")
	private static int responseCodeOf(Bundle bundle) {
		Object code = (bundle != null) ? bundle.get(RESPONSE_CODE) : null;
		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		if (code instanceof Integer) {
			return (Integer) code;
		}
		if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		}
		Log.w(TAG, "Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * True when signature (base64) is the SHA1withRSA signature of signedData under the X.509
	 * public key base64PublicKey (base64). Anything missing or malformed does not verify.
	 */
	private static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			// base64 として読めない
			Log.w(TAG, "Signature or key is not base64.");
			return false;
		} catch (GeneralSecurityException e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (debugLog) {
			Log.d(TAG, msg);
		}
	}
}
