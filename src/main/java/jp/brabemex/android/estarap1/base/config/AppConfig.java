/*
 * Supplies this app's fixed settings, and builds its page URLs from the web host that MyUtil
 * returns plus the workset key as a query parameter.
 */
package jp.brabemex.android.estarap1.base.config;

import jp.brabemex.android.estarap1.base.paid.util.MyUtil;

/**
 * アプリ毎の設定.
 */
public class AppConfig
{
    // Google IDを暗号化する鍵(AES, 16バイト)
    public static final String GOOGLE_ID_KEY = "osamagamecomic01";

    // このアプリのワークセットキー(estar://<ワークセットキー>/ のリンクはこのアプリ宛て)
    public static String getWorksetKey() {
        return "osamagame_comic1";
    }

    // ホーム画面のページ(/.pc/ 以下)
    public static String getEstarHost() {
        return "_app_home";
    }

    // 作品目次ページ
    public static String getWorkTocUrl() {
        // The host is read on each call, so a changed host setting takes effect; the result ends
        // "/.pc/_app_work_toc?workset_key=osamagame_comic1".
        return "http://" + MyUtil.getWebHostName() + "/.pc/_app_work_toc?workset_key=" + getWorksetKey();
    }

    // インストール後の初回起動に表示するページ
    public static String getAppFirstBootURL() {
        // Built like the table-of-contents URL, differing only in the page path.
        return "http://" + MyUtil.getWebHostName() + "/.pc/_app_first_boot?workset_key=" + getWorksetKey();
    }
}
