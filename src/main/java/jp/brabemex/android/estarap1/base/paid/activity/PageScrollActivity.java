/*
 * Shows one work's pages in a WebView loaded from the web host and records that view as the last
 * screen. startActivityContinue packs the pro-work flag as 1 or 0, along with both ids, into the
 * intent. onCreate reads them back, using 0 for any missing extra, then builds the page URL from
 * those strings and saves the same map.
 */
package jp.brabemex.android.estarap1.base.paid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.paid.base.R;

/**
 * 作品のページをWebホストから表示するビューア.
 */
public class PageScrollActivity extends Activity
{
    // 作品の続きを表示する
    public static void startActivityContinue(Context context, boolean isProWork, int worksetId, int workId) {
        Intent intent = new Intent(context, PageScrollActivity.class);
        intent.putExtra("is_prowork", isProWork ? 1 : 0);
        intent.putExtra("workset_id", worksetId);
        intent.putExtra("work_id", workId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_scroll_activity);

        // Insertion order is kept, so the saved map holds screen first and then the three ids.
        // Saving it replaces every earlier last-screen entry.
        StringMap lastScreen = new StringMap();
        lastScreen.put("screen", "page_scroll");
        for (String key : new String[] {"is_prowork", "workset_id", "work_id"}) {
            lastScreen.put(key, String.valueOf(getIntent().getIntExtra(key, 0)));
        }
        WebView pages = findViewById(R.id.page_scroll_view1);
        pages.loadUrl(String.format("http://%s/.pc/_app_work_pages?is_prowork=%s&workset_id=%s&work_id=%s",
                MyUtil.getWebHostName(), lastScreen.get("is_prowork"), lastScreen.get("workset_id"), lastScreen.get("work_id")));

        // 直前の表示画面として保存
        MyUtil.setLastScreenInfo(this, lastScreen);
    }
}
