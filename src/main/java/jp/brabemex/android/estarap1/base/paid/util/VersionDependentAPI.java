/*
 * Wraps WebView settings calls behind an Invoker, and getInstance returns a new one each time.
 * enableLocalStorage turns on DOM storage and the database, pointing the database path at an
 * app-private localstorage directory that getDir creates if missing.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * OSバージョンによって呼び方の異なるAPI.
 */
public class VersionDependentAPI
{
    public static Invoker getInstance() {
        return new Invoker();
    }

    public static class Invoker
    {
        // ローカルストレージ(DOM Storage)を使用可能にする
        public void enableLocalStorage(Context context, WebSettings setting) {
            setting.setDomStorageEnabled(true);
            setting.setDatabaseEnabled(true);
            setting.setDatabasePath(context.getDir("localstorage", Context.MODE_PRIVATE).getPath());
        }
    }
}
