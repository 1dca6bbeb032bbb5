/*
 * Wraps the store's In-app Billing v3 service for one-time "inapp" items. startSetup binds the
 * service and keeps it only when isBillingSupported answers OK. After that, queryInventoryAsync,
 * launchPurchaseFlow (completed by handleActivityResult) and consumeAsync each claim the single
 * asyncOperation slot through startAsync and clear it when they report, so a second call made
 * before that throws IabAsyncInProgressException. Owned and newly bought purchases are passed on
 * only if verifySignature accepts their data under the app's public key. dispose refuses while an
 * operation runs and afterwards marks the helper so that background results no longer reach
 * listeners.
 */
package com.lantatra.f4.ange.an.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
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
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * ストアの課金サービス (In-app Billing v3) による課金。
 * startSetup() で接続し、以後は非同期の処理を一度に一つずつ行う。リスナーはメインスレッドで呼ばれる。
 * 購入はアプリの公開鍵で署名を確かめ、通らないものは所有・購入として渡さない。
 */
public class IabHelper {

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also reported when the device has no bindable billing service.
	 */
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// このヘルパー自身の結果コード
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Reported when inventory or purchase data is not JSON, or when a purchase result has an
	 * unknown result code or no data; like every negative code here, isSuccess is false for it.
	 */
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;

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

	/** 別の非同期処理が実行中 */
	public static class IabAsyncInProgressException extends Exception {
		private static final long serialVersionUID = 1L;

		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context context;
	private final String base64PublicKey;
	private boolean debugLog = false;
	/**
	 * Set by dispose; the connection callback and the onPostExecute of both background tasks check
	 * it and skip their listeners once it is true.
	 */
	private boolean disposed = false;
	private ServiceConnection serviceConnection = null;
	/**
	 * Null until setup gets an OK answer, and again after a disconnect or dispose; the query,
	 * purchase and consume calls use it as it stands.
	 */
	private IInAppBillingService service = null;
	// 実行中の非同期処理 (無ければnull)
	private String asyncOperation = null;
	// 購入画面の結果待ち
	private int purchaseRequestCode;
	/**
	 * Non-null only between launchPurchaseFlow and finishPurchase; handleActivityResult uses it to
	 * tell whether a purchase result is awaited at all.
	 */
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the helper and its service binding do not hold the
		// calling activity.
		this.context = ctx.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		this.debugLog = enable;
	}

	/** 課金サービスに接続する。端末にサービスが無ければすぐに失敗を返す。 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The connection callbacks arrive later on; the setup listener is called from
		// onServiceConnected, or directly below when binding cannot start.
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, and the setup listener is
				// not called in that case.
				if (disposed) {
					return;
				}
				IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// A service that does not support inapp billing, or a RemoteException (-1001),
				// leaves service null, yet the listener still receives that response code.
				if (response == BILLING_RESPONSE_RESULT_OK) {
					service = connected;
				}
				finish(listener, new IabResult(response, "Setup finished."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The binding stays registered and only the reference is dropped; if the system
				// connects again, onServiceConnected runs again and calls the setup listener a
				// second time.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The queryIntentServices check comes before bindService, so a device with no matching
		// service is reported without trying to bind. Either failure reports code 3 right away and
		// stores no connection, so dispose has nothing to unbind.
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			finish(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		// Stored only after bindService succeeds, so dispose unbinds exactly what was bound.
		serviceConnection = connection;
	}

	private void finish(OnIabSetupFinishedListener listener, IabResult result) {
		log(result);
		listener.onIabSetupFinished(result);
	}

	/** 接続を切る。以後このヘルパーは使えない。 */
	public void dispose() throws IabAsyncInProgressException {
		// Refuses while startAsync's slot is held; the caller has to wait until the running
		// operation reports to its listener.
		if (asyncOperation != null) {
			throw new IabAsyncInProgressException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
		}
		// Set before unbinding, so any late onServiceConnected or onPostExecute already sees it.
		disposed = true;
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
		serviceConnection = null;
		service = null;
	}

	/** 所有アイテム (署名の通るものだけ) とその詳細を別スレッドで問い合わせる。失敗時の inventory は null。 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Claims the slot on the calling thread before the task is queued, so a second call throws
		// even before the background work begins.
		startAsync("queryInventory");
		new AsyncTask<Void, Void, IabResult>() {
			// Filled on a pool thread by queryInventory and read in onPostExecute only after
			// doInBackground has returned.
			private final Inventory inventory = new Inventory();

			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					return queryInventory(inventory);
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Inventory data is not JSON.");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// The slot is freed even after dispose. It is freed before the listener runs, so
				// the listener may start the next operation, such as consuming an owned item.
				asyncOperation = null;
				log(result);
				if (!disposed) {
					listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private IabResult queryInventory(Inventory inventory) throws RemoteException, JSONException {
		Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are read in step by index. A purchase whose signature fails is logged and
		// left out, yet the query still ends in success.
		for (int i = 0; i < dataList.size(); i++) {
			if (verifySignature(dataList.get(i), signatureList.get(i))) {
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
			} else {
				Log.w(TAG, "Owned purchase left out: its signature does not verify: " + dataList.get(i));
			}
		}
		// Details are requested only for the SKUs that were verified and kept. With none owned
		// this step is skipped, and the result is still OK with an empty inventory.
		ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
		if (!skus.isEmpty()) {
			// 所有アイテムの価格など
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
			response = details.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying SKU details).");
			}
			// A malformed entry throws JSONException, which doInBackground turns into -1002, so
			// the listener gets a null inventory.
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** sku の購入画面を requestCode で開く。handleActivityResult() が結果を受け取るまで処理中とする。 */
	@SuppressWarnings("deprecation")
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
		// The slot stays held across the store's purchase screen. Only finishPurchase releases it,
		// either from this method on an early failure or from handleActivityResult.
		startAsync("launchPurchaseFlow");
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = buy.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				finishPurchase(new IabResult(response, "Unable to buy item " + sku + "."), null);
				return;
			}
			PendingIntent pending = buy.getParcelable("BUY_INTENT");
			// The result comes back to the activity under requestCode; the caller has to pass it
			// to handleActivityResult, or the slot stays held.
			activity.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			finishPurchase(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send buy intent."), null);
		} catch (RemoteException e) {
			finishPurchase(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/** launchPurchaseFlow() の結果を受け取る。その requestCode の結果でなければ false。 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no pending purchase, returns false and leaves the result to
		// the caller's own handling.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		// A missing RESPONSE_CODE extra counts as OK. For example, RESULT_OK with RESPONSE_CODE 1
		// reaches the third branch and reports 1; null data with RESULT_OK fails in the second
		// branch with -1002.
		int response = (data != null) ? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) : BILLING_RESPONSE_RESULT_OK;
		if (resultCode == Activity.RESULT_CANCELED) {
			finishPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Unknown purchase result " + resultCode + "."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			finishPurchase(new IabResult(response, "Problem purchasing item."), null);
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// 署名を確かめられない購入は受け付けない
			if (!verifySignature(purchaseData, signature)) {
				Log.w(TAG, "Purchase signature verification FAILED: " + purchaseData);
				finishPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
				// Returns true because this request code's result has been handled, even though no
				// purchase is passed on.
				return true;
			}
			try {
				// Parsing happens only after verification, so a bad signature gives -1003 even
				// when the data would not parse.
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
				finishPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data is not JSON."), null);
			}
		}
		return true;
	}

	private void finishPurchase(IabResult result, Purchase purchase) {
		// The listener is taken and cleared before it is called, so the listener may launch
		// another purchase, and a repeated result for the same code returns false.
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		asyncOperation = null;
		log(result);
		listener.onIabPurchaseFinished(result, purchase);
	}

	/** purchase を別スレッドで消費する。 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		startAsync("consume");
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					// Runs on a pool thread; the store's answer code is passed on unchanged, so
					// isSuccess holds only when it is 0.
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					return new IabResult(response, "Consume of sku " + purchase.getSku() + " answered " + response + ".");
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku() + ".");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				asyncOperation = null;
				log(result);
				if (!disposed) {
					listener.onConsumeFinished(purchase, result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * One named slot, where null means idle; the running operation's name goes into the message of
	 * the refused call.
	 */
	private void startAsync(String operation) throws IabAsyncInProgressException {
		if (asyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
	}

	/** signature (base64) がアプリの公開鍵による signedData の SHA1withRSA 署名なら true。欠けたもの・読めないものは通さない。 */
	private boolean verifySignature(String signedData, String signature) {
		// Null or empty data or signature fails at once, before any key is parsed, so a purchase
		// without a signature never passes.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded and parsed on every call. A malformed key or signature raises
			// IllegalArgumentException or a GeneralSecurityException, which counts as not verified
			// and is not rethrown.
			byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			// The exact UTF-8 bytes of the JSON string are checked, so the data has to stay
			// unchanged, as Purchase.getOriginalJson keeps it, to verify again later.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	private void log(IabResult result) {
		// Results are logged only after enableDebugLogging(true); signature failures are logged as
		// warnings either way.
		if (debugLog) {
			Log.d(TAG, result.toString());
		}
	}
}
