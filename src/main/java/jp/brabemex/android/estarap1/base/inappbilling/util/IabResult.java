/*
 * Carries one billing response code with a readable message, and only code 0 counts as success.
 * For example, new IabResult(3, "Setup") prints as "IabResult: Setup (3:Billing unavailable)".
 */
package jp.brabemex.android.estarap1.base.inappbilling.util;

/**
 * アプリ内課金の処理結果(レスポンスコードとメッセージ).
 */
public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (" + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
