/*
 * Runs the app's main web screen: a WebView that loads pages from the app's web host under the
 * "/.pc/" path, and links those pages to native features. An incoming intent carries a path
 * relative to "/.pc/" in its "url" extra, which parseIntent turns into mInitialUrl. When no path
 * is given, runBootSequence handles the intent's data URI, the last-screen restore and the
 * first-boot page before refreshContent loads the result. Pages start native actions by navigating
 * to "estar:" URLs, which MyWebViewClient intercepts, and by calling the JavaScript objects
 * registered in setEstarWebView. Purchases go through IabHelper, are marked pending in
 * preferences, are reported to the server by giveItemBy, and are then cleared or retried by
 * CompletePurchaseRenderer.
 */
package jp.brabemex.android.estarap1.base.paid.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.brabemex.android.estarap1.base.config.AppConfig;
import jp.brabemex.android.estarap1.base.inappbilling.util.IabHelper;
import jp.brabemex.android.estarap1.base.inappbilling.util.IabResult;
import jp.brabemex.android.estarap1.base.inappbilling.util.Inventory;
import jp.brabemex.android.estarap1.base.inappbilling.util.Purchase;
import jp.brabemex.android.estarap1.base.paid.model.GetNameInForeground;
import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.VersionDependentAPI;
import jp.brabemex.android.estarap1.paid.base.R;

public class HomeActivity extends EstarActivity
{
    /**
     * Log tag used for billing and boot-sequence messages.
     */
    private static final String CLASSTAG = "estarap1." + HomeActivity.class.getSimpleName();

    /**
     * Preference key for the purchase-grant state. A non-empty value means a paid purchase has not
     * yet been confirmed by the server. mPurchaseFinishedListener sets it to "giving_item", and a
     * successful CompletePurchaseRenderer.render sets it back to "".
     */
    private static final String IAB_STATUS_KEY = "iab_status";
    /**
     * Static, so the payment intro page is preloaded only once per process, not once per activity
     * instance.
     */
    static private boolean mWebViewPreloaded = false;
    protected IabHelper mHelper;
    private WebView mWebView = null;
    private WebView mPreloadWebView;
    /**
     * Absolute URL that refreshContent loads next. Null means no URL was given and the boot
     * sequence must decide. An empty string means nothing is loaded.
     */
    private String mInitialUrl = null;
    /**
     * Time in milliseconds of the last user-agent refresh. Starting at 0 makes the first
     * onUpdateScreen call refresh it.
     */
    private long mWebViewUserAgentUpdatedTime = 0;
    private boolean mShowProgressAnimation = false; // 最後に指定されたプログレス表示状態

        // Account handling
    private String mEmailForAuth = null;
    /**
     * The encrypted ID most recently passed to the page through receiveGoogleID.
     */
    String mGoogleIDEncryped;
    /**
     * Choices shown in the account dialog. The last entry is always LOGIN_OTHER_ACCOUNT, and the
     * dialog's "which" index refers directly into this array.
     */
    String [] m_accounts;
    AlertDialog m_alertDialog;
    /**
     * Attached to single-choice items, so tapping a row both closes the dialog and acts on that
     * account, with no OK button.
     */
    private DialogInterface.OnClickListener onDialogClickListener =
        new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which) {
            m_alertDialog.dismiss();
            handleSelectedAccountForAuth(m_accounts[which]);
        }
    };

    /**
     * Builds a relative path, which parseIntent later prefixes with the host and "/.pc/". A null
     * pageType becomes an empty pagetype parameter rather than "null".
     */
    public static void startPayDocomoMonthlyStart(Context context, String pageType)
    {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("url", String.format("_spa_pay_dcm_start?type=monthly_start&pagetype=%s&reg_return_to=none", pageType != null ? pageType : ""));
        context.startActivity(intent);
    }

    /**
     * The class check is exact, so only a plain HomeActivity reuses its own WebView. Any other
     * context, including a subclass, or a forced new context launches a fresh activity through
     * getIntent.
     */
    public static void startUrl(Context context, String url, boolean forceNewContext) {
        if (context.getClass() == HomeActivity.class && !forceNewContext) {
            ((HomeActivity)context).startUrl(url);
        } else {
            context.startActivity(getIntent(context, url));
        }
    }

    public static void startUrl(Context context, String url) {
        startUrl(context, url, false);
    }

    public void startUrl(String url) {
        mInitialUrl = url;
        if (mInitialUrl != null && mInitialUrl.length() > 0) {
            mInitialUrl = "http://" + MyUtil.getWebHostName() + "/.pc/" + mInitialUrl;
        } else {
            mInitialUrl = "http://" + MyUtil.getWebHostName() + "/.pc/";
        }
        refreshContent();
    }

    /**
     * The "url" extra must be a path relative to "/.pc/", because parseIntent prepends the host
     * prefix to it.
     */
    public static Intent getIntent(Context context, String url) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    public static void startProfReg(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("url", "_spa_to_sp_reg?reg_return_to=none");
        context.startActivity(intent);
    }

    /**
     * Example: pageType "top", regReturnTo null, isProWork true, 5, 7, 0 gives
     * "_spa_prof_intro?pagetype=top&reg_return_to=none&is_prowork=1&workset_id=5&work_id=7&page_idx=0".
     * Values are inserted as they are, without URL encoding.
     */
    public static void startProfIntro(Context context, String pageType, String regReturnTo, boolean isProWork, int worksetId, int workId, int pageIndex) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("url", String.format(
            "_spa_prof_intro?pagetype=%s&reg_return_to=%s&is_prowork=%d&workset_id=%d&work_id=%d&page_idx=%d",
            pageType, regReturnTo != null ? regReturnTo : "none", isProWork ? 1 : 0, worksetId, workId, pageIndex));
        context.startActivity(intent);
    }

    /**
     * Does nothing outside debug builds.
     */
    public static void startDebugPage(Context context) {
        if(MyUtil.isDebugBuild()) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("url", "test/sp_app.html");
            context.startActivity(intent);
        }
    }

    // ホームに戻る
    public static void startHomePage(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("url", AppConfig.getEstarHost());
        context.startActivity(intent);
    }

    /**
     * Returns one more slot than there are accounts. For example, two Google accounts a and b give
     * [a, b, LOGIN_OTHER_ACCOUNT].
     */
    private String[] getAccountNames() {
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String[] names = new String[accounts.length + 1];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        names[names.length - 1] = LOGIN_OTHER_ACCOUNT;
        return names;
    }

    /**
     * Label of the extra choice that leaves credential entry to the web page.
     * handleSelectedAccountForAuth recognises it by exact string equality.
     */
    static final String LOGIN_OTHER_ACCOUNT = "ﾛｸﾞｲﾝ情報を直接入力";

    /**
     * The "other account" choice hands control back to the page through googleAuthOtherButton. Any
     * other choice stores the email, so handleAuthorizeResult can run GetNameInForeground again
     * with request code 1001. Progress stays visible until setGoogleIDForAuth or onActivityResult
     * hides it.
     */
    private void handleSelectedAccountForAuth(String account) {
        if (account.equals(LOGIN_OTHER_ACCOUNT)) {
            mWebView.loadUrl("javascript:googleAuthOtherButton()");
        } else {
            mEmailForAuth = account;
                    // Google IDを取得
            GetNameInForeground task = new GetNameInForeground(
                    this, mEmailForAuth, 1001);
            task.execute();
            m_alertDialog.dismiss();
            showProgressAnimationOnUiThread(true);
        }
    }

    // web側からのGoogle認証要求で呼ばれる
    public void startGoogleAuth() {
        // A length of 1 means only the LOGIN_OTHER_ACCOUNT entry exists, so the device has no
        // Google account and an error dialog is shown instead of a chooser.
        m_accounts = getAccountNames();        // 端末に設定されているGoogleIDを取得
        if (m_accounts.length <= 1) {
            MyUtil.showMessageDialog(this, "エラー", "Googleアカウントが設定されていません。端末の設定からアカウントを追加してください。", null);
            return;
        } else if (m_accounts.length > 1) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_single_choice, m_accounts);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("ﾛｸﾞｲﾝが必要です。利用Google IDを選択してください。");
            // The first account is preselected, but nothing is acted on until a row is tapped.
            builder.setSingleChoiceItems(adapter, 0, onDialogClickListener);
            m_alertDialog = builder.create();
            m_alertDialog.show();
        } else {
            handleSelectedAccountForAuth(m_accounts[0]);
        }
    }

    /**
     * Only URLs with this exact scheme, host and "start?" prefix count as intents for this check.
     */
    public static boolean hasIntent(String url) {
        return url.startsWith("estar://jp.estar.comicbook/start?");
    }

    /**
     * Called from onPageStarted. Any URL that is not an estar URL opens in an external viewer
     * through ACTION_VIEW, and the WebView stops loading it.
     */
    protected void setWebView(String url) {
        if (!MyUtil.isEstarUrl(url)) {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            this.startActivity(it);
            this.mWebView.stopLoading();
        }
    }

    /**
     * Work用タイトルからの起動・表示かどうかを判定し、タイトル文字列から取り出したパラメータを返す.
     * @param title WebViewのタイトル表示文字列
     * @return パラメータ指定なしはnull, 有効値がある場合はMapを返す
     */
    protected StringMap getWorkParam(String title) {
        // work_id:法華少年
        // work_id:大化け●コイトワズライ:paid=0
        final String title_app_param_regex = "^([^:]*)((?::[^:]+)+)$";
        // Group 1 is the text before the first colon, and group 2 is one or more ":value" segments
        // running to the end of the string. For example, "work_id:abc:paid=0" gives group 1
        // "work_id" and group 2 ":abc:paid=0". A title with no colon, or one ending in a colon,
        // does not match, so the method returns null.
        Pattern title_app_param_pattern = Pattern.compile(title_app_param_regex);
        Matcher m = title_app_param_pattern.matcher(title);
        StringMap reqParamFromUrl = null;
        if (m.find()) {
            String paramTitle = m.group(1);     // タイトルの表示
            reqParamFromUrl = MyUtil.getReqParamFromUrl(m.group(2), "^(:.*)$", 1);
            // Added after parsing, so it replaces any "title" key that came from the segments.
            reqParamFromUrl.put("title", paramTitle);
        }
        return reqParamFromUrl;
    }

    /**
     * Must run before anything uses mPreloadWebView, because this is where that view is looked up.
     * onCreate depends on that order.
     */
    protected void setEstarWebView() {
        // 元のUserAgentを保存
        MyUtil.saveWebViewOriginalUserAgent(this.mWebView);
        this.mWebView.setWebViewClient(new MyWebViewClient());

        WebSettings setting = this.mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setLightTouchEnabled(true);
        setting.setSaveFormData(true);
        // 画像を自動的に読み込む
        setting.setLoadsImagesAutomatically(true);
        // 高速化設定 描写優先順位
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // ローカルストレージを使用可能にする処理
        VersionDependentAPI.Invoker apiInvoker = VersionDependentAPI.getInstance();
        // Local storage setup is delegated to VersionDependentAPI so that it matches the running
        // platform level.
        apiInvoker.enableLocalStorage(getApplicationContext(), setting);

        setting.setBuiltInZoomControls(true);
        setting.setSupportZoom(true);

        // ズームは有効のまま、ズームボタンの表示だけを消す
        try {
            // Setting the private field through reflection hides the zoom buttons while pinch zoom
            // stays enabled. If the field cannot be found or set, the fallback turns built-in zoom
            // off completely.
            Field nameField = setting.getClass().getDeclaredField("mBuiltInZoomControls");
            nameField.setAccessible(true);
            nameField.set(setting, false);
        } catch (Exception e) {
            e.printStackTrace();
            setting.setBuiltInZoomControls(false);
        }

        this.mWebView.setWebChromeClient(new MyWebChromeClient());

        this.mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Each object appears to page scripts as a global of the given name, for example
        // popUpAlert.showMessage(title, msg).
        this.mWebView.addJavascriptInterface(new popUpAlert(this), "popUpAlert");
        this.mWebView.addJavascriptInterface(new webViewUtil(this), "webViewUtil");
        this.mWebView.addJavascriptInterface(new progressAnimation(this), "progressAnimation");

        // ページプリロード
        mPreloadWebView = findViewById(R.id.home_preload_webview);
        // The preload view gets its own client, so estar: and external URLs on that view are
        // intercepted the same way. It has no chrome client and no JavaScript objects.
        mPreloadWebView.setWebViewClient(new MyWebViewClient());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown before the layout is set, so the spinner covers the whole boot sequence.
        showProgressAnimation(true);

        this.setContentView(R.layout.webview_activity);

        mWebView = findViewById(R.id.webview_activity_webview);
        // Must come before the next line, because it assigns mPreloadWebView.
        setEstarWebView();

        WebSettings preload_setting = mPreloadWebView.getSettings();
        preload_setting.setJavaScriptEnabled(true);

        // parseIntent resets mInitialUrl to null when the intent has no "url" extra, which makes
        // the next block run.
        parseIntent(this.getIntent());

        // URL指定がない場合は起動処理を行う
        if (mInitialUrl == null)
        {
            // The launching data URI, which may be an estar intent URL, is handled by
            // MyUtil.parseAndExecuteIntentUrl.
            runBootSequence(true, this.getIntent().getDataString());
            if ( mInitialUrl == null) {
                // Used when neither the intent, the boot sequence nor the first-boot rule chose a
                // page.
                mInitialUrl = AppConfig.getWorkTocUrl();
            }
        }

        refreshContent();

        // Created after the first page load has begun. The setup callback then queries the
        // inventory, so any purchase still owned gets reported again.
        mHelper = new IabHelper(this);

        mHelper.enableDebugLogging(false);

                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(CLASSTAG, "Problem setting up in-app billing" + result);

                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Looks up the WebView again on every focus change, as onNewIntent also does.
        mWebView = findViewById(R.id.webview_activity_webview);
    }

    /**
     * The argument is ignored. Every call, including those from parseIntent and onPageStarted,
     * shows the home header.
     */
    public void setFrameView(String initialFunc)
    {
        showHomeHeader(true);
    }

    void showHomeHeader(boolean show) {}

    /**
     * 作品トップ画面にいるかどうかの判定
     */
    static boolean isWorkTopFunc(String url) {
        // Each check accepts either a bare function name or the full "/.pc/" URL, through
        // isSameFunc.
        return isSameFunc(url, "_novel_view")
                || isSameFunc(url, "_comic_view")
                || isSameFunc(url, "_magazine_view")
		        || isSameFunc(url, "_howto_view");
    }

    /**
     * 作品履歴トップ画面にいるかどうかの判定
     */
    static boolean isWorkLastFunc(String url) {
        return isSameFunc(url, "_app_work_last");
    }

    static boolean isSameFunc(String url, String func) {
        String regex = "^(http://" + MyUtil.getWebHostName() + "/.pc/)?" + func + "(\\?.*)?$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        return m.find();
    }

    /**
     * 検索の結果かどうか.
     */
    static boolean isSearchFunc(String url) {
        // Also requires "o=2" somewhere after the function name. For example,
        // "_common_pro_rank_list?x=1&o=2" matches, and "_common_pro_rank_list?o=1" does not.
        String regex = "^(http://" + MyUtil.getWebHostName() + "/.pc/)?_common_pro_rank_list(\\?.*)?o=2.*";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        return m.find();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Follows the same steps as onCreate for a relaunch into the existing instance, but uses
        // the new intent's extras and data URI.
        showProgressAnimation(true);
        mWebView = findViewById(R.id.webview_activity_webview);

        parseIntent(intent);
        if (mInitialUrl == null)
        {
            runBootSequence(true, intent.getDataString());
            if (mInitialUrl == null) {
                mInitialUrl = AppConfig.getWorkTocUrl();
            }
        }
        refreshContent();

    }

    /**
     * Used by callbacks that may not run on the UI thread, such as the account lookup and the
     * Google ID handoff.
     */
    private void showProgressAnimationOnUiThread(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressAnimation(show);
            }
        });
    }

    @Override
    public void showProgressAnimation(boolean show)
    {
        // Stored before calling super, so onUpdateScreen can apply it again later. Exceptions from
        // the base implementation are ignored, and the stored state still changes.
        mShowProgressAnimation = show;
        try {
            super.showProgressAnimation(show);
        } catch(Exception e) {
            // do nothing
        }
    }

    @Override
    protected void onUpdateScreen() {
        super.onUpdateScreen();
        // Refreshes at most once every 10 seconds. For example, after an update at 0 ms, a call at
        // 5000 ms skips the refresh and a call at 10001 ms performs it.
        if (this.mWebViewUserAgentUpdatedTime + 10000L < System.currentTimeMillis()) {
            updateWebViewUserAgent();
            mWebViewUserAgentUpdatedTime = System.currentTimeMillis();
        }
        // 保持しているプログレス表示状態を再適用
        showProgressAnimation(mShowProgressAnimation);
    }

    @Override
    protected void onReloadContent() {
        // do nothing
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean done = false;
        // Back first tries WebView history. Menu is given to the page's toggleMenu. Anything not
        // handled falls through to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            done = goBack();
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU){
            mWebView.loadUrl("javascript:toggleMenu()");
            done = true;
        }
        return done || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClickBackBtn(View v) {
        // Finishing is left to the base class only when there is no WebView page to return to.
        if (goBack()) {
            // ブラウザで戻る
        } else {
            // 終了
            super.onClickBackBtn(v);
        }
    }

    /**
     * Returns true only when the WebView actually moved back. In that case the caller must not
     * also finish or go back itself.
     */
    private boolean goBack() {
        boolean done = false;
        if (this.mWebView != null && this.mWebView.canGoBack()) {
            // Starts at the entry just before the current one and searches further back past
            // payment and registration pages. For history [A, B, _spa_to_sp_reg, C] with current
            // index 3: at i=0, index 2 is the registration page and is skipped; at i=1, index 1 is
            // B, so moveOffset becomes -2 and the WebView lands on B.
            int moveOffset = -1;
            boolean canGoBackInWebView = true;
            WebBackForwardList history = this.mWebView.copyBackForwardList();
            int curIdx = history.getCurrentIndex();
            if (history != null && (curIdx + moveOffset) >= 0) {
                for (int i = 0; ; i++) {
                    // Every earlier entry was a skipped page, so the WebView does not move and the
                    // activity's back handling runs.
                    if (curIdx + moveOffset - i < 0) {
                        // 戻れる画面がない
                        canGoBackInWebView = false;
                        break;
                    }
                    String url = history.getItemAtIndex(curIdx + moveOffset - i).getUrl();
                    Uri uri = Uri.parse(url);
                    // An entry on a different host ends the search immediately, and that entry
                    // becomes the target.
                    if (!uri.getAuthority().equals(MyUtil.getWebHostName())) {
                        moveOffset -= i;
                        break;
                    }
                    String path = uri.getPath();
                    if (path.endsWith("_spa_pay_dcm_start_intro") ||
                            path.endsWith("_spa_pay_dcm_start") ||
                            path.endsWith("_spa_to_sp_reg")) {
                        // 決済・登録画面は飛ばして戻る
                        continue;
                    }
                    moveOffset -= i;
                    break;
                }
            }
            if (canGoBackInWebView && mWebView.canGoBackOrForward(moveOffset)) {
                this.mWebView.goBackOrForward(moveOffset);
                done = true;
            }
        }
        return done;
    }

    private void parseIntent(Intent intent) {
        // リダイレクト先URLの取得
        mInitialUrl = null;
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("url")) {
            mInitialUrl = extras.getString("url");
        }
        // setFrameView receives the raw relative value, before the host prefix is added.
        setFrameView(mInitialUrl);
        // Only non-empty values are prefixed. An empty extra stays empty, so refreshContent loads
        // nothing, whereas a missing extra leaves null and triggers the boot sequence.
        if (mInitialUrl != null && mInitialUrl.length() > 0) {
            mInitialUrl = "http://" + MyUtil.getWebHostName() + "/.pc/" + mInitialUrl;
        }
    }

    private void refreshContent() {
        // Clears the old page before the new load, so stale content does not show while loading.
        this.mWebView.clearView();
        MyUtil.initializeHttpUserAgentForWebView(this);
        updateWebViewUserAgent();

        // 直前の表示画面として保存
        StringMap lastScreen = new StringMap();
        // Records "web_view" as the last screen. On the next launch without a URL, showLastScreen
        // then returns false and this screen opens normally.
        lastScreen.put("screen", "web_view");
        MyUtil.setLastScreenInfo(this, lastScreen);

        if (mInitialUrl != null && mInitialUrl.length() > 0) {
            mWebView.loadUrl(mInitialUrl);
        }
    }

    private void updateWebViewUserAgent() {
        String ua = MyUtil.getCachedHttpUserAgentForWebView();
        this.mWebView.getSettings().setUserAgentString(ua);
    }

    /**
     * Both callers pass true for onCreate. In that case the restore and first-boot logic runs
     * whenever the data URI was not handled as an intent URL.
     */
    private void runBootSequence(boolean onCreate, String url) {
        showProgressAnimation(true);
        MyUtil.IntentResult result = MyUtil.parseAndExecuteIntentUrl(
                this, url, HomeActivity.CLASSTAG + ".runBootSequence");
        // When the URL handler ran and did not ask to skip it, refreshContent loads whatever
        // mInitialUrl holds now. The callers' fallback to the work TOC then reloads if that value
        // is still null.
        if (result.executed) {
            // スキーマ別処理済み
            if (!result.shouldNotRefreshContent) {
                refreshContent();
            }
        } else if (onCreate && !showLastScreen()) {
            // 直前の表示画面
            if (MyUtil.isFirstBoot(this)) {
                // インストール後の初回起動に表示するURL
                mInitialUrl = AppConfig.getAppFirstBootURL();
            }
        }

        // 初回のみ購入関連ページをプリロードする
        if (!mWebViewPreloaded) {
            // Warms the cache for the payment intro page in the hidden WebView, so it opens faster
            // later.
            mPreloadWebView.loadUrl("http://" + MyUtil.getWebHostName() + "/.pc/_spa_pay_intro");
            mWebViewPreloaded = true;
        }
        showProgressAnimation(false);
    }

    void complain(String message) {
        // When the dialog is closed, the page is told through estarCancelPayment to abandon its
        // payment flow.
        MyUtil.showMessageDialog(this, "Error", message, new DialogInterface.OnClickListener()
        {
            public void onClick(
                    DialogInterface dialog, int which) {
                mWebView.loadUrl("javascript:estarCancelPayment()");
            }
        });
    }

    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Purchase URLs are caught here as well as in shouldOverrideUrlLoading. The load is
            // stopped so the WebView never tries to fetch the estar scheme.
            if(url.startsWith("estar://jp.brabemex.android.estarap1/start?spc=purchase")) {
                // アプリ内課金の開始
                startInAppBillingByIntentURL(url);
                view.stopLoading();
                return;
            }
            super.onPageStarted(view, url, favicon);
            // May send the URL to an external app and stop this load. The progress indicator is
            // still turned on afterwards.
            setWebView(url);
            showProgressAnimation(true);
            setFrameView(url);
            return;
        }

        @Override
        public void onPageFinished (WebView view, String url)
        {
            super.onPageFinished(view, url);

            showProgressAnimation(false);

            // 未完了の決済があれば購入情報を問い合わせる
            if (!MyUtil.getPreferenceString(HomeActivity.this, IAB_STATUS_KEY).equals("")) {
                // A pending grant state causes an inventory query after every finished page, so an
                // unconfirmed purchase keeps being reported until the server accepts it.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        }

        /**
         * The host comparison is exact. Requests from subdomains or other hosts are cancelled, not
         * answered.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
        {
            // 資格情報は自分のWebホストにだけ渡す
            if (host.equals(Uri.parse("http://" + MyUtil.getWebHostName()).getHost())) {
                handler.proceed("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
            } else {
                handler.cancel();
            }
        }

        @Override
        public void onLoadResource (WebView view, String url)
        {
            super.onLoadResource(view,url);
        }

        /**
         * The first matching branch wins, so the more specific estar prefixes must stay before the
         * general ones. Every estar: URL returns true, so the WebView never tries to load it
         * itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url)
        {
            boolean handled = true;
            if (url.startsWith("estar:")) {
                if(url.startsWith("estar://jp.brabemex.android.estarap1/start?spc=update_client_variable")) {
                    // クライアント変数更新用(web側から動的に設定できる変数)
                    MyUtil.updateClientVariables(view.getContext(), url);
                    updateWebViewUserAgent();
                }
                else if (url.startsWith("estar://jp.brabemex.android.estarap1/setting?type=explain"))
                {
                    // 「表示しない」と設定したお知らせを表示しないようにする
                    StringMap param = MyUtil.getReqParamFromEstarAppUrl(url);
                    // Only type "explain" is acted on. The "ver" value is parsed to an int and
                    // stored together with explain_type.
                    if (param.get("type").equals("explain")) {
                        MyUtil.setHideExplainSetting(HomeActivity.this,
                                MyUtil.parseInt(param.get("ver")), param.get("explain_type"));
                        MyUtil.showMessageDialog(HomeActivity.this, "", "このお知らせを表示しないように設定しました。", null);
                    }
                }
                else if(HomeActivity.hasIntent(url)) {
                    MyUtil.parseAndExecuteIntentUrl(HomeActivity.this, url, HomeActivity.CLASSTAG);
                }
                else if (url.startsWith("estar://"  + AppConfig.getWorksetKey() + "/")) {
                    MyUtil.parseAndExecuteIntentUrl(HomeActivity.this, url, HomeActivity.CLASSTAG);
                }
                else if (url.startsWith("estar://"  + AppConfig.getWorksetKey() + "/start?spc=purchase")) {
                    startInAppBillingByIntentURL(url);
                }
                // アプリ内課金の開始
                else if (url.startsWith("estar://jp.brabemex.android.estarap1/start?spc=purchase")) {
                    startInAppBillingByIntentURL(url);
                }
                else if (url.startsWith("estar://jp.brabemex.android.estarap1/start?spc=inventory_async")) {
                    // mGotInventoryListener hides the progress indicator again, whether the query
                    // succeeds or fails.
                    showProgressAnimation(true);
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
                // Google認証関連の動作
                else if (url.startsWith("estar://jp.brabemex.android.estarap1/start?spc=google_auth")) {
                    startGoogleAuth();
                }
                else if(hasIntent(url)) {
                    MyUtil.parseAndExecuteIntentUrl(HomeActivity.this, url, HomeActivity.CLASSTAG);
                }
                else {
                    // 知らないESTARスキーマであればホームへ戻す
                    HomeActivity.startHomePage(HomeActivity.this);
                }
                handled = true;
            }
            else if(url.startsWith("mailto:"))
            {
                String s = url.replaceFirst("mailto:", "").trim();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[]{s});
                startActivity(i);

                handled = true;
            }
            else
            {
                // Other schemes use the default WebViewClient decision.
                handled = super.shouldOverrideUrlLoading(view,url);
            }
            return handled;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Every reported load error shows the same dialog. No retry is attempted.
            MyUtil.showMessageDialog(HomeActivity.this, "通信エラー","ネットワーク通信に失敗しました。 接続状態のよい場所で、もう一度おためしください。", null);
        }
    }

    class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true means this dialog replaces the WebView's own. The script continues
            // only after "閉じる" calls confirm.
            AlertDialog.Builder b = new AlertDialog.Builder(HomeActivity.this);
            if (message != null && message.length() > 0) {
                b.setMessage(message);
            }
            b.setPositiveButton("閉じる", new DialogInterface.OnClickListener()
            {
                public void onClick(
                        DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            if (!HomeActivity.this.isFinishing()) {
                b.create().show();
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // "はい" confirms and "いいえ" cancels, which the script sees as true or false from
            // confirm().
            AlertDialog.Builder b = new AlertDialog.Builder(HomeActivity.this);
            if (message != null && message.length() > 0) {
                b.setMessage(message);
            }
            b.setPositiveButton("はい", new DialogInterface.OnClickListener()
            {
                public void onClick(
                        DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            b.setNegativeButton("いいえ", new DialogInterface.OnClickListener()
            {
                public void onClick(
                        DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            if (!HomeActivity.this.isFinishing()) {
                b.create().show();
            }
            return true;
        }
    }

    // ポップアップメッセージ出力
    public class popUpAlert {
        /**
         * The context is passed in so the dialog is shown on this activity.
         */
        private Context context;

        public popUpAlert(Context context)
        { this.context = context; }

        @JavascriptInterface
        public void showMessage(String title, String msg)
        {
            MyUtil.showMessageDialog(this.context, title, msg, null);
        }
    }

    // WEBVIEW関連の共通処理用Util
    public class webViewUtil {
        /**
         * Exposed to pages as webViewUtil. showPremiumButton has no native effect here.
         */
        private EstarActivity context;

        public webViewUtil(EstarActivity context)
        { this.context = context; }

        @JavascriptInterface
        public void showPremiumButton(boolean show)
        {
        }
    }

    /**
     * Exposed to pages as progressAnimation, for example progressAnimation.show(false). The call
     * goes through the activity's own showProgressAnimation, so the state is stored as well.
     */
    public class progressAnimation {
        private EstarActivity context;

        public progressAnimation(EstarActivity context)
        { this.context = context; }

        @JavascriptInterface
        public void show(boolean show)
        {
            showProgressAnimation(show);
        }
    }

    /**
     * Reports every purchase in the inventory to the server through giveItemBy, whether or not
     * IAB_STATUS_KEY is set. A failed query only logs and hides the progress indicator.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (result.isFailure()) {
                Log.d(CLASSTAG, "Failed to query inventory: " + result);
                showProgressAnimation(false);
                return;
            }

            // 未付与の購入があれば付与する
            List<Purchase> list= inventory.getAllPurchases();

            for(Purchase p : list){
                giveItemBy(p);
            }


            showProgressAnimation(false);
        }
    };

    /**
     * for inAppBilling
     *
     * @param url 購入パラメータを含むURL
     */
    public void startInAppBillingByIntentURL(String url) {
        // Reads the product, payment and completion URL parameters. The completion URL is
        // URL-decoded as UTF-8. If it is missing or cannot be decoded, an error dialog is shown
        // and no purchase starts.
        String productId = MyUtil.getParamValueFromUrl(url, "g_product_id");
        String paymentId = MyUtil.getParamValueFromUrl(url, "payment_id");
        String completeUrl = null;
        try {
            completeUrl = URLDecoder.decode(
                    MyUtil.getParamValueFromUrl(url, "url"), "UTF-8");
        } catch(Exception e) {
            // no handle exception
        }
        if (completeUrl == null) {
            MyUtil.showMessageDialog(this, "エラー","決済処理を開始できませんでした。接続状態のよい場所で、もう一度おためしください。", null);
        } else {
            startInAppBilling(productId, paymentId, completeUrl);
        }
    }

    /**
     * True from the start of a purchase until the purchase callback fails, the activity result
     * with code 10001 arrives, or an error dialog clears it. Further purchase requests are ignored
     * while it is true.
     */
    private boolean inAppBillingStarted = false;

    /**
     * for inAppBilling
     *
     * @param productId
     * @param paymentId
     * @param url
     */
    @Override
    public synchronized void startInAppBilling(final String productId, String paymentId, String url)
    {

        // The method is synchronized and guarded by this flag, so only one purchase flow runs at a
        // time. A pending grant state blocks new purchases. Request code 10001 must match the
        // check in onActivityResult, and paymentId is passed as the purchase payload.
        if (!inAppBillingStarted) {
            inAppBillingStarted = true;
            if (!mHelper.isBillingSupported()) {
                MyUtil.showMessageDialog(this, "エラー","購入を続けるにはGoogle Playアプリケーションをアップデートしてください。", new DialogInterface.OnClickListener()
                {
                    public void onClick(
                            DialogInterface dialog, int which) {
                        // The flag is cleared only when the dialog button is pressed, so purchases
                        // stay blocked while the dialog is open.
                        inAppBillingStarted = false;
                    }
                });
            } else if (!MyUtil.getPreferenceString(HomeActivity.this, IAB_STATUS_KEY).equals("")) {
                MyUtil.showMessageDialog(this, "エラー","未完了の決済があるため決済を中止します。", null);
                inAppBillingStarted = false;
            } else {
                mHelper.launchPurchaseFlow(this, productId, 10001, mPurchaseFinishedListener, paymentId);
            }
        }

    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failure shows the billing response text and allows a new purchase. Success sets the
        // pending state before the grant request, so an interrupted grant is retried by later
        // inventory queries.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                MyUtil.showMessageDialog(HomeActivity.this, "エラー",IabHelper.getResponseDesc(result.getResponse()), null);
                inAppBillingStarted = false;

                return;
            }

            // 支払い成功による情報保存開始
            MyUtil.setPreferenceString(HomeActivity.this, IAB_STATUS_KEY, "giving_item");
            // 付与をリクエスト
            giveItemBy(purchase);

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        // Consumption failures are only logged. The item stays owned and is reported again by the
        // next inventory query.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (!result.isSuccess()) {
                Log.d(CLASSTAG, "Error while consuming: " + result);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Posted to the UI thread, because the result may also follow a background authorisation
        // step.
        showProgressAnimationOnUiThread(false);
        // Pass on the activity result to the helper for handling
        if (requestCode == 10001) {
            inAppBillingStarted = false;
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1001) {
            handleAuthorizeResult(resultCode, data);
        }
        return;
    }

    /**
     * RESULT_OK means the user approved access, so the lookup is retried with the email stored in
     * handleSelectedAccountForAuth. A null Intent is treated as an error whatever the result code.
     */
    private void handleAuthorizeResult(int resultCode, Intent data) {
        if (data == null) {
            MyUtil.showMessageDialog(this, "エラー","予期せぬエラーが発生しました。再度認証を開始してください。", null);
        } else if (resultCode == RESULT_OK) {
            new GetNameInForeground(this, mEmailForAuth, 1001).execute();
        } else if (resultCode == RESULT_CANCELED) {
            MyUtil.showMessageDialog(this, "エラー","認証をキャンセルしました。", null);
        } else {
            MyUtil.showMessageDialog(this, "エラー","予期せぬエラーが発生しました。再度認証を開始してください。", null);
        }
    }

    // 暗号化したGoogle IDをweb側へ渡す
    public void  setGoogleIDForAuth (String id) {
        // The ID is encrypted before it is used. It is then embedded in single quotes inside the
        // javascript: URL that calls the page's receiveGoogleID.
        showProgressAnimationOnUiThread(false);
        mGoogleIDEncryped = MyUtil.encryptGoogleID(id);
        mWebView.loadUrl("javascript:receiveGoogleID('" + mGoogleIDEncryped + "')");
    }

    /**
     * 購入アイテムの付与結果を処理する(失敗時は再試行あり)
     */
    class CompletePurchaseRenderer implements EstarAPI.CompletePurchase.Renderer
    {
        /**
         * Keeps the purchase JSON, signature and Purchase, so a failed grant can be resent
         * unchanged and the item consumed after success.
         */
        private Context mContext;
        private String mJson;
        private String mSignature;
        private Purchase mPurchase;
        /**
         * Counts resend requests for this one purchase, starting at 0.
         */
        private int retried_count;

        public CompletePurchaseRenderer(Context c, String json,
                                        String signature, Purchase purchase)
        {
            mContext = c;
            mJson = json;
            mSignature = signature;
            mPurchase = purchase;
            retried_count = 0;
        }

        @Override
        public void render(StringMap result)
        {
            String resultStatus = result.get("result");
            String resultDetail = result.get("detail");
            // A "result" other than "success", or a missing one, counts as failure.
            if((resultStatus != null) && resultStatus.equals("success")){
                // 支払い完了処理
                MyUtil.setPreferenceString(HomeActivity.this, IAB_STATUS_KEY, "");

                // When the user is on a payment confirmation page, the page finishes the flow
                // through estarCompletePayment. Otherwise a completion dialog is shown.
                if(resultDetail.equals("complete")){
                        String currentUrl = mWebView.getUrl();
                        if((currentUrl != null) &&
                            ((currentUrl.indexOf("/_payment_confirm") >= 0) || (currentUrl.indexOf("/_app_comic_book_pay_intro_nc") >= 0))
                        ) {
                            mWebView.loadUrl("javascript:estarCompletePayment()");
                        } else {
                            MyUtil.showMessageDialog(mContext, "付与完了","アイテムをしました。購入したアイテムをご確認ください。", null);
                        }
                }
                // ".nc." を含まないSKUは消費する
                if (mPurchase.getSku().indexOf(".nc.") == -1) {
                    mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
                }
            } else if (retried_count >= 10) {
                MyUtil.showMessageDialog(mContext, "エラー","アイテム付与処理を完了できませんでした。お問い合わせください。", null);
            } else {
                // 付与処理に失敗したので、ダイアログを閉じたら再試行する
                MyUtil.showMessageDialog(mContext, "エラー", "アイテム付与処理に失敗しました。通信状態の良い所で再度お試しください。\n閉じるを押すと再試行します。", new DialogInterface.OnClickListener()
                {
                    public void onClick(
                            DialogInterface dialog, int which)
                    {
                        // Reuses this same renderer, so retried_count keeps counting across
                        // attempts.
                        EstarAPI.CompletePurchase.execute("", mJson, mSignature, CompletePurchaseRenderer.this);
                        retried_count++;
                    }
                });
            }
        }
    }

    private  void giveItemBy(Purchase purchase) {


        // Sends Play's original JSON and signature unchanged, with an empty first argument, so the
        // server can check them. The renderer receives copies for retries.
        String json = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        EstarAPI.CompletePurchase.execute("", json, signature,
                new CompletePurchaseRenderer(this, json, signature, purchase));
    }

    /**
     * 直前の表示画面を起動する。
     * @return 直前の画面を起動した場合のみtrue
     */
    private boolean showLastScreen() {
        // Returns true only for a saved "page_scroll" screen. A "web_view" entry, an unknown entry
        // or no saved info leaves the caller on this screen.
        boolean startedActivity = false;
        final StringMap lastScreen = MyUtil.getLastScreenInfo(this);

        if (lastScreen.size() > 0) {
            String screen = lastScreen.get("screen");

            if (screen.equals("page_scroll")) {
                // Posted to the handler, so the page-scroll screen starts after the current
                // onCreate or onNewIntent returns. The saved ids are parsed to ints, and
                // is_prowork is true when it is non-zero.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        PageScrollActivity.startActivityContinue(HomeActivity.this,
                                MyUtil.parseInt(lastScreen.get("is_prowork")) != 0,
                                MyUtil.parseInt(lastScreen.get("workset_id")),
                                MyUtil.parseInt(lastScreen.get("work_id")));
                    }
                });
                startedActivity = true;
            } else if (screen.equals("web_view")) {
                startedActivity = false;
            }
        }
        return startedActivity;
    }
}
