package jp.brabemex.android.estarap1.base.paid.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.brabemex.android.estarap1.base.config.AppConfig;
import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;
import jp.brabemex.android.estarap1.osamagame_comic1.BuildConfig;

public class MyUtil
{
    private static final String CLASSTAG = "estarap1." + MyUtil.class.getSimpleName();

    // Webホスト名(host[:port])を指定するシステムプロパティ
    public static final String WEB_HOST_PROPERTY = "estar.host";
    private static final String PREFERENCES = "estar";
    private static final String LAST_SCREEN_PREFERENCES = "last_screen";
    private static final String CLIENT_VARIABLE_PREFERENCES = "client_variables";
    private static final String BOOTED_KEY = "booted";

    /**
     * Empty until saveWebViewOriginalUserAgent runs. initializeHttpUserAgentForWebView builds on
     * it, so without that call the user agent starts with only the app marker.
     */
    private static String sOriginalUserAgent = "";
    /**
     * Null until initializeHttpUserAgentForWebView has run once.
     */
    private static String sHttpUserAgent = null;

    public static class IntentResult
    {
        public boolean executed = false;
        public boolean shouldNotRefreshContent = false;
    }

    public static String getWebHostName() {
        // Falls back to localhost when estar.host is unset; the app's page and API URLs are built
        // on this value.
        return System.getProperty(WEB_HOST_PROPERTY, "localhost");
    }

    public static boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    public static void showMessageDialog(final Context context, final String title, final String message,
                                         final DialogInterface.OnClickListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // JavaScriptのブリッジなどUIスレッド以外から呼ばれたときはUIスレッドで表示する
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The repost calls this method again, now on the main thread, so that call
                    // takes the normal path below.
                    showMessageDialog(context, title, message, listener);
                }
            });
            return;
        }
        // Not cancelable, so the dialog closes only through its button, whose listener may be
        // null.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("閉じる", listener)
                .show();
    }

    // Webホストのページかどうか
    public static boolean isEstarUrl(String url) {
        // The prefix includes the trailing slash, so a URL on localhost:8080 does not count when
        // the host is localhost.
        return url.startsWith("http://" + getWebHostName() + "/");
    }

    /**
     * 文字列から正規表現のグループを取り出し、その中の key=value を返す.
     */
    public static StringMap getReqParamFromUrl(String text, String regex, int group) {
        StringMap params = new StringMap();
        Matcher m = Pattern.compile(regex).matcher(text);
        // No match, or an unmatched group, returns an empty map.
        if (m.find() && m.group(group) != null) {
            for (String pair : m.group(group).split("[&:]")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    public static StringMap getReqParamFromEstarAppUrl(String url) {
        return getReqParamFromUrl(url, "\\?(.*)$", 1);
    }

    public static String getParamValueFromUrl(String url, String key) {
        return getReqParamFromEstarAppUrl(url).get(key);
    }

    /**
     * Null, empty or non-numeric text all give 0.
     */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void saveWebViewOriginalUserAgent(WebView webView) {
        sOriginalUserAgent = webView.getSettings().getUserAgentString();
    }

    // UserAgent = WebView本来のUserAgent + アプリの印 + クライアント変数
    public static void initializeHttpUserAgentForWebView(Context context) {
        // Example: original agent X with saved variable a=1 gives "X EstarApp/osamagame_comic1
        // a=1". Keys and values are appended raw.
        StringBuilder ua = new StringBuilder(sOriginalUserAgent).append(" EstarApp/").append(AppConfig.getWorksetKey());
        for (Map.Entry<String, String> e : getPreferenceMap(context, CLIENT_VARIABLE_PREFERENCES).entrySet()) {
            ua.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        sHttpUserAgent = ua.toString();
    }

    public static String getCachedHttpUserAgentForWebView() {
        return sHttpUserAgent;
    }

    // web側から指定されたクライアント変数を保存する
    public static void updateClientVariables(Context context, String url) {
        StringMap variables = getReqParamFromEstarAppUrl(url);
        // spc is removed before saving, so it is not stored from this URL. The merge keeps earlier
        // variables and overwrites only the keys present here.
        variables.remove("spc");
        putPreferenceMap(context, CLIENT_VARIABLE_PREFERENCES, variables, false);
        // The cached user agent is rebuilt right away, so the next request carries the change.
        initializeHttpUserAgentForWebView(context);
    }

    // 「表示しない」お知らせはクライアント変数としてweb側へ伝える
    public static void setHideExplainSetting(Context context, int ver, String type) {
        StringMap setting = new StringMap();
        // Example: ver 2 and type top store hide_explain_top=2, which then appears in the user
        // agent.
        setting.put("hide_explain_" + type, String.valueOf(ver));
        putPreferenceMap(context, CLIENT_VARIABLE_PREFERENCES, setting, false);
        initializeHttpUserAgentForWebView(context);
    }

    /**
     * アプリ用リンク(estar://jp.estar.comicbook/start?... / estar://<ワークセットキー>/...)を実行する.
     * url パラメータのページを開く.
     */
    public static IntentResult parseAndExecuteIntentUrl(Context context, String url, String tag) {
        IntentResult result = new IntentResult();
        // Accepts links that HomeActivity.hasIntent recognizes, or links addressed to this app's
        // workset key. A null URL or any other link returns a result with both flags false.
        if (url != null && (HomeActivity.hasIntent(url) || url.startsWith("estar://" + AppConfig.getWorksetKey() + "/"))) {
            String page = getParamValueFromUrl(url, "url");
            // The url parameter arrives still encoded, since parsing does not decode it, so it is
            // decoded once before opening. An absent or empty one opens nothing.
            if (page != null && page.length() > 0) {
                Log.d(tag, "open " + page);
                HomeActivity.startUrl(context, Uri.decode(page));
                result.executed = true;
                result.shouldNotRefreshContent = true;
            }
        }
        return result;
    }

    /**
     * Encrypts the id with AES, keyed by the UTF-8 bytes of GOOGLE_ID_KEY, and returns URL-safe
     * Base64 without padding or line breaks so it fits into a URL as is. Any exception is logged
     * and yields an empty string.
     */
    public static String encryptGoogleID(String id) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AppConfig.GOOGLE_ID_KEY.getBytes("UTF-8"), "AES"));
            return Base64.encodeToString(cipher.doFinal(id.getBytes("UTF-8")),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            Log.e(CLASSTAG, "encryptGoogleID", e);
            return "";
        }
    }

    public static String getPreferenceString(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setPreferenceString(Context context, String key, String value) {
        // commit writes synchronously, so the value is stored when this returns.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static StringMap getLastScreenInfo(Context context) {
        return getPreferenceMap(context, LAST_SCREEN_PREFERENCES);
    }

    public static void setLastScreenInfo(Context context, StringMap info) {
        // Replaces the whole stored map, so keys from the previous screen do not linger.
        putPreferenceMap(context, LAST_SCREEN_PREFERENCES, info, true);
    }

    // インストール後の初回起動のみtrue
    public static boolean isFirstBoot(Context context) {
        // Reads before marking, so only the first call after install returns true. A second call
        // in the same run already sees booted=1.
        boolean first = getPreferenceString(context, BOOTED_KEY).equals("");
        setPreferenceString(context, BOOTED_KEY, "1");
        return first;
    }

    private static StringMap getPreferenceMap(Context context, String name) {
        StringMap map = new StringMap();
        for (Map.Entry<String, ?> e : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
            // Values of any stored type are turned into text with String.valueOf.
            map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return map;
    }

    private static void putPreferenceMap(Context context, String name, StringMap map, boolean replace) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        // With replace set, the file is emptied first; otherwise keys absent from map are kept.
        if (replace) {
            editor.clear();
        }
        for (Map.Entry<String, String> e : map.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.commit();
    }
}
