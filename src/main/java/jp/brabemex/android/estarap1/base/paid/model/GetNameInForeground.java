/*
 * Asks the account manager for an auth token for a Google account on a worker thread, then reports
 * back on the HomeActivity's UI thread. When a token comes back, the email is passed to
 * setGoogleIDForAuth. When a consent intent comes back instead, that screen is started with the
 * stored request code. Any failure shows an error dialog and hides the progress overlay.
 */
package jp.brabemex.android.estarap1.base.paid.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Intent;
import android.os.Bundle;

import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;

/**
 * Googleアカウントの認証トークンを取得し、Google IDをHomeActivityへ渡す.
 * 同意が必要なときは同意画面を requestCode で起動する.
 */
public class GetNameInForeground
{
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

    private final HomeActivity mActivity;
    private final String mEmail;
    private final int mRequestCode;

    public GetNameInForeground(HomeActivity activity, String email, int requestCode) {
        mActivity = activity;
        mEmail = email;
        mRequestCode = requestCode;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getResult blocks until the account manager answers, which is why this runs
                    // off the UI thread. Passing false means a needed consent comes back as an
                    // intent in the bundle instead of as a notification.
                    Bundle result = AccountManager.get(mActivity).getAuthToken(
                            new Account(mEmail, "com.google"), SCOPE, null, false, null, null).getResult();
                    final boolean hasToken = result.getString(AccountManager.KEY_AUTHTOKEN) != null;
                    final Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
                    // Getting neither a token nor an intent is thrown into the catch below and
                    // handled like any other failure.
                    if (!hasToken && consent == null) {
                        throw new AuthenticatorException("no token");
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (hasToken) {
                                // HomeActivity receives the account name, not the token.
                                mActivity.setGoogleIDForAuth(mEmail);
                            } else {
                                mActivity.startActivityForResult(consent, mRequestCode);
                            }
                        }
                    });
                } catch (Exception e) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtil.showMessageDialog(mActivity, "エラー", "Google IDを取得できませんでした。再度認証を開始してください。", null);
                            mActivity.showProgressAnimation(false);
                        }
                    });
                }
            }
        }).start();
    }
}
