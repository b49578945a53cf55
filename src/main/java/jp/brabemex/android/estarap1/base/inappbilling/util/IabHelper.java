/*
 * Wraps the in-app billing service for one-time items. startSetup binds to the service and records
 * whether billing is supported, and the query and purchase calls check that flag before touching
 * mService. Inventory queries and consumption each run on a fresh thread and report back on the
 * main thread through mHandler. A purchase is split in two: launchPurchaseFlow starts the buy
 * screen and keeps the listener and request code, then the activity must forward its result to
 * handleActivityResult, which gives the parsed Purchase to that listener. Outcomes travel as
 * IabResult, whose codes getResponseDesc turns into text.
 */
package jp.brabemex.android.estarap1.base.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * アプリ内課金サービス(In-app Billing API v3)とのやりとり.
 */
public class IabHelper
{
    private static final String CLASSTAG = "estarap1." + IabHelper.class.getSimpleName();

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1004;
    public static final int IABHELPER_NOT_SET_UP = -1005;

    /**
     * Indexed directly by the service's response code, so the order must match codes 0 to 8.
     */
    private static final String[] BILLING_RESPONSE_DESCS = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};
    /**
     * Indexed by IABHELPER_REMOTE_EXCEPTION minus the code, so the order must follow -1001 down to
     * -1005.
     */
    private static final String[] IABHELPER_DESCS = {"Remote exception", "Bad response",
            "Send intent failed", "User cancelled", "Billing not set up"};

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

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

    private final Context mContext;
    /**
     * Bound to the main looper, so results from worker threads reach listeners on the UI thread
     * whichever thread created the helper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * True only after isBillingSupported answered 0; cleared again when the service disconnects.
     */
    private boolean mSetupDone = false;
    private IInAppBillingService mService;
    /**
     * Request code and listener of the one purchase in progress; a second launch replaces both.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(CLASSTAG, message);
        }
    }

    // 課金サービスに接続し、アプリ内アイテムに対応しているか確かめる
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection callbacks run after bindService returns, so on a successful bind the
        // listener is always called later, never from inside startSetup.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // Starts as code 3, so a null interface reports billing as unavailable instead of
                // OK.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any code other than 0, including -1001 from a remote exception, leaves setup
                // unfinished, and later queries then answer IABHELPER_NOT_SET_UP.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("setup: " + getResponseDesc(response));
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                mSetupDone = false;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When the bind cannot start, the listener hears code 3 at once and mSetupDone stays
        // false.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Setup"));
        }
    }

    public boolean isBillingSupported() {
        return mSetupDone;
    }

    // 所有しているアイテムを別スレッドで問い合わせ、結果をUIスレッドで通知する
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Answers synchronously, before any thread starts, with a null inventory.
        if (!mSetupDone) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_NOT_SET_UP, "Query inventory"), null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    String continuationToken = null;
                    // Pages through owned items: the first call passes a null token, each later
                    // call passes the previous page's token, and the loop stops when a page fails
                    // or returns no token.
                    do {
                        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                        response = owned.getInt(RESPONSE_CODE);
                        ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                        // The response is checked first, so the lists, which may be absent on an
                        // error page, are read only for a successful page. Data and signatures are
                        // paired by index.
                        for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); i++) {
                            inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                        }
                        continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
                    } while (response == BILLING_RESPONSE_RESULT_OK && continuationToken != null);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (Exception e) {
                    // A missing list or malformed purchase JSON ends up here. Purchases from
                    // earlier pages stay in the inventory, which is delivered even on failure.
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, "Query inventory");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    // 購入画面を起動する. 結果は handleActivityResult で受け取る
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Stays IABHELPER_NOT_SET_UP when setup has not succeeded, so the listener is told at once
        // without calling the service.
        int response = IABHELPER_NOT_SET_UP;
        try {
            if (mSetupDone) {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                response = buyIntentBundle.getInt(RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    // Saved before the buy screen starts, so handleActivityResult can match the
                    // returning request code.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // On success the listener is not called here; it fires later from
                    // handleActivityResult.
                    return;
                }
            }
        } catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        } catch (Exception e) {
            // Any other failure, such as the intent sender refusing to start, becomes
            // IABHELPER_SEND_INTENT_FAILED.
            response = IABHELPER_SEND_INTENT_FAILED;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase " + sku), null);
    }

    // 購入画面の結果を処理する. 自分の起動した購入画面の結果でなければfalse
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results arriving when no purchase is pending, are
        // left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before notifying, so a repeated result for the same code returns false instead
        // of firing twice.
        mPurchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK; a null intent counts as a bad response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            } catch (Exception e) {
                response = IABHELPER_BAD_RESPONSE;
            }
        } else if (response == BILLING_RESPONSE_RESULT_OK) {
            // Example: RESULT_CANCELED with response 0 becomes -1004, "User cancelled". A non-zero
            // service code passes through unchanged.
            response = IABHELPER_USER_CANCELLED;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
        return true;
    }

    // 購入を消費する(再購入できるようにする)
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Runs the consume call on its own thread and posts the result to the main thread, handing
        // back the same Purchase so callers can match it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (Exception e) {
                    // Every exception, not only RemoteException, is reported as
                    // IABHELPER_REMOTE_EXCEPTION.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Handles two ranges: 0 to 8 index BILLING_RESPONSE_DESCS directly, and -1001 to -1005 index
     * IABHELPER_DESCS counting down from -1001. Example: -1003 gives index -1001 - (-1003) = 2, so
     * "-1003:Send intent failed". 7 gives "7:Item already owned", and 12 gives "12:Unknown".
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < BILLING_RESPONSE_DESCS.length) {
            return code + ":" + BILLING_RESPONSE_DESCS[code];
        } else if (code <= IABHELPER_REMOTE_EXCEPTION && code > IABHELPER_REMOTE_EXCEPTION - IABHELPER_DESCS.length) {
            return code + ":" + IABHELPER_DESCS[IABHELPER_REMOTE_EXCEPTION - code];
        }
        return code + ":Unknown";
    }
}
