/*
 * Base screen that calls onUpdateScreen once on resume and then every second until paused. It also
 * gives subclasses a progress overlay toggle and a back-button handler. The update runnable
 * reposts itself after each run, and onPause removes it, so no updates run while the screen is
 * hidden.
 */
package jp.brabemex.android.estarap1.base.paid.activity;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import jp.brabemex.android.estarap1.paid.base.R;

/**
 * 画面の基底クラス. 表示中は定期的に onUpdateScreen() を呼ぶ.
 */
public abstract class EstarActivity extends Activity
{
    private static final long UPDATE_SCREEN_INTERVAL = 1000L;

    private final Handler mHandler = new Handler();
    private final Runnable mUpdateScreen = new Runnable() {
        @Override
        public void run() {
            onUpdateScreen();
            mHandler.postDelayed(this, UPDATE_SCREEN_INTERVAL);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.post(mUpdateScreen);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mUpdateScreen);
        super.onPause();
    }

    // 画面のプログレス表示を切り替える
    public void showProgressAnimation(boolean show) {
        // The subclass layout must contain estar_activity_progress_layout, or findViewById returns
        // null here.
        findViewById(R.id.estar_activity_progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void onUpdateScreen() {
    }

    protected void onReloadContent() {
    }

    public void onClickBackBtn(View v) {
        finish();
    }

    public abstract void startInAppBilling(String productId, String paymentId, String url);
}
