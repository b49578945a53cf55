/*
 * Parses one purchase record from the billing service's JSON. The raw text and signature are kept
 * unchanged so they can be passed on exactly as received. Malformed JSON throws JSONException,
 * while a missing productId or purchaseToken just yields an empty string.
 */
package jp.brabemex.android.estarap1.base.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報(課金サービスが返す購入データと署名).
 */
public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSignature = signature;
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
