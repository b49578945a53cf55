/*
 * Imitates Play's in-app billing service for Robolectric: register() binds it, getBuyIntent
 * records the pending item, and pay() marks that item paid. answerPurchaseScreen() then sends the
 * result to the activity and keeps the signed purchase until consumePurchase removes it.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here.
 * It supports in-app items, owns nothing and answers every purchase unpaid: the purchase
 * screen answers "canceled". Only a test's own call to pay() pays the pending purchase;
 * the purchase screen then answers with purchase data signed by KEYS, owned until consumed.
 * An item that is owned can't be bought again ("item already owned").
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub
{
    public static final KeyPair KEYS = generateKeys();
    private static int sOrders = 0;

    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private String mPendingPackage;
    private String mPendingSku;
    private String mPendingPayload;
    private boolean mPaid = false;

    /** Makes binding to Play's billing action reach a new stand-in. */
    public static BillingServiceStandIn register() {
        BillingServiceStandIn service = new BillingServiceStandIn();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), service);
        return service;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Every type other than "inapp" is reported as unsupported, unlike Play, which also
        // supports subscriptions; apiVersion and packageName are ignored.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        mPendingPackage = packageName;
        mPendingSku = sku;
        mPendingPayload = developerPayload;
        mPaid = false;
        Bundle answer = new Bundle();
        for (String[] purchase : mOwned.values()) {
            if (purchase[2].equals(sku)) {
                answer.putInt("RESPONSE_CODE", 7);
                return answer;
            }
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** A test's own call: the pending purchase is paid. */
    public synchronized void pay() {
        mPaid = true;
    }

    public synchronized int ownedCount() {
        return mOwned.size();
    }

    /** The purchase screen started by the activity answers: paid, or else canceled. */
    public synchronized void answerPurchaseScreen(Activity activity) throws Exception {
        ShadowActivity screen = shadowOf(activity);
        int requestCode = screen.getLastIntentSenderRequest().requestCode;
        Intent answer = new Intent();
        if (!mPaid) {
            screen.callOnActivityResult(requestCode, Activity.RESULT_CANCELED, answer.putExtra("RESPONSE_CODE", 1));
            return;
        }
        mPaid = false;
        int order = ++sOrders;
        String json = new JSONObject().put("orderId", "order-" + order).put("packageName", mPendingPackage)
                .put("productId", mPendingSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", mPendingPayload).put("purchaseToken", "token-" + order).toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        mOwned.put("token-" + order, new String[] {json, signature, mPendingSku});
        screen.callOnActivityResult(requestCode, Activity.RESULT_OK, answer.putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
