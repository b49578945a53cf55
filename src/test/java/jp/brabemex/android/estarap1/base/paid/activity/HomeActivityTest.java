/*
 * Drives HomeActivity end to end under Robolectric. Each test starts the local EstarServer and a
 * registered BillingServiceStandIn, launches the activity, then acts through its WebViewClient,
 * WebChromeClient, JavaScript bridges, key events and activity results. Work done on other threads
 * reaches the UI only through the main looper, so settle() and waitFor() sleep and idle it until
 * the results arrive. Dialogs are read from the newest one ShadowAlertDialog reports, and started
 * activities are taken one by one from the application's shadow queue.
 */
package jp.brabemex.android.estarap1.base.paid.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.BillingServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.brabemex.android.estarap1.base.config.AppConfig;
import jp.brabemex.android.estarap1.base.inappbilling.util.IabHelper;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.paid.base.R;
import jp.brabemex.android.estarap1.server.EstarServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    private static final String APP_LINK = "estar://jp.brabemex.android.estarap1/";
    private static final String GOOGLE_AUTH = APP_LINK + "start?spc=google_auth";
    private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
    /**
     * The dialog shown when granting a paid item fails; closing it starts another grant attempt,
     * which the retry tests count.
     */
    private static final String GRANT_FAILED = "アイテム付与処理に失敗しました。通信状態の良い所で再度お試しください。\n閉じるを押すと再試行します。";

    private Application app;
    private HttpServer server;
    /**
     * Bound before every launch so HomeActivity's IabHelper finds a billing service; tests drive
     * purchases through its pay() and answerPurchaseScreen().
     */
    private BillingServiceStandIn billing;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = EstarServer.start();
        billing = BillingServiceStandIn.register();
        // プリロードはプロセスで一度だけ: テストごとに起動直後の状態へ戻す
        Field preloaded = HomeActivity.class.getDeclaredField("mWebViewPreloaded");
        preloaded.setAccessible(true);
        preloaded.setBoolean(null, false);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    private HomeActivity launch(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume; settle() then lets billing
        // setup and server calls finish before the test inspects the page.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private HomeActivity launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    // 別スレッドの処理(課金サービス・API)の結果がUIスレッドに届くのを待つ
    private static void settle() throws InterruptedException {
        // Ten rounds of a 20 ms sleep plus a looper idle give background threads about 200 ms to
        // post their results; this waits a fixed time and asserts nothing.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms (about 5 s), idling the looper each round so posted
        // callbacks run, then fails the test if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static WebView webView(HomeActivity activity) {
        return activity.findViewById(R.id.webview_activity_webview);
    }

    private static String loaded(HomeActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static boolean click(HomeActivity activity, String url) {
        WebView webView = webView(activity);
        // Calls the installed WebViewClient as if the page followed the link; true means
        // HomeActivity handled the URL itself instead of letting the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static String page(String page) {
        return "http://" + MyUtil.getWebHostName() + "/.pc/" + page;
    }

    private static String purchaseLink(String sku) {
        // The completion page is percent-encoded so that it stays a single url parameter and its
        // own characters don't split the query.
        return APP_LINK + "start?spc=purchase&g_product_id=" + sku + "&payment_id=p1&url=" + Uri.encode(page("_payment_done"));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean showing(String message) {
        // True only when the newest dialog is still showing with exactly this message; earlier
        // dialogs are never checked.
        return dialog() != null && dialog().isShowing() && message.equals(shadowOf(dialog()).getMessage().toString());
    }

    private static void close() {
        // Presses the positive button of the newest dialog, then idles the looper so whatever the
        // click posts has run.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    // 決済は済んだが付与できていない購入を残す
    private void leaveUnfinishedPurchase(HomeActivity activity) throws Exception {
        server.stop(0);
        click(activity, purchaseLink("item.1"));
        billing.pay();
        billing.answerPurchaseScreen(activity);
        waitFor(() -> showing(GRANT_FAILED));
        // A new server is assigned to the field so that tearDown stops this one.
        server = EstarServer.start();
    }

    @Test
    public void firstLaunchShowsFirstBootPageWithAppAgentAndPreloadsPayIntro() throws Exception {
        HomeActivity activity = launch();
        // A first launch loads the first-boot page, the user agent ends with EstarApp/ plus the
        // workset key, and the preload WebView has loaded the pay intro page.
        assertEquals(AppConfig.getAppFirstBootURL(), loaded(activity));
        assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" EstarApp/" + AppConfig.getWorksetKey()));
        WebView preload = activity.findViewById(R.id.home_preload_webview);
        assertEquals(page("_spa_pay_intro"), shadowOf(preload).getLastLoadedUrl());
        assertTrue(activity.mHelper.isBillingSupported());
    }

    @Test
    public void laterLaunchShowsWorkToc() throws Exception {
        launch();
        // The first launch uses up the first-boot state, so the second launch opens the work table
        // of contents.
        assertEquals(AppConfig.getWorkTocUrl(), loaded(launch()));
    }

    @Test
    public void launchAfterViewerResumesItsWork() throws Exception {
        // Opening the viewer records it as the last screen; with true it loads is_prowork=1, and
        // the next launch starts PageScrollActivity again with the same three extras.
        PageScrollActivity.startActivityContinue(launch(), true, 3, 42);
        PageScrollActivity viewer = Robolectric.buildActivity(PageScrollActivity.class, nextStarted()).setup().get();
        WebView pages = viewer.findViewById(R.id.page_scroll_view1);
        assertEquals(page("_app_work_pages?is_prowork=1&workset_id=3&work_id=42"), shadowOf(pages).getLastLoadedUrl());

        launch();
        Intent resumed = nextStarted();
        assertEquals(PageScrollActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(1, resumed.getIntExtra("is_prowork", 0));
        assertEquals(3, resumed.getIntExtra("workset_id", 0));
        assertEquals(42, resumed.getIntExtra("work_id", 0));
    }

    @Test
    public void opensThePageItIsAskedFor() throws Exception {
        HomeActivity activity = launch(HomeActivity.getIntent(app, "_comic_view?work_id=1"));
        assertEquals(page("_comic_view?work_id=1"), loaded(activity));

        // Each start helper starts HomeActivity with an intent; passing that intent to the running
        // activity's onNewIntent loads the page it names. A null argument becomes
        // reg_return_to=none, and for the Docomo start an empty pagetype is sent.
        HomeActivity.startProfIntro(activity, "top", null, true, 3, 42, 5);
        activity.onNewIntent(nextStarted());
        assertEquals(page("_spa_prof_intro?pagetype=top&reg_return_to=none&is_prowork=1&workset_id=3&work_id=42&page_idx=5"), loaded(activity));
        HomeActivity.startPayDocomoMonthlyStart(activity, null);
        activity.onNewIntent(nextStarted());
        assertEquals(page("_spa_pay_dcm_start?type=monthly_start&pagetype=&reg_return_to=none"), loaded(activity));
        HomeActivity.startHomePage(activity);
        activity.onNewIntent(nextStarted());
        assertEquals(page(AppConfig.getEstarHost()), loaded(activity));

        // startUrl loads into the running activity's WebView directly and starts no activity.
        HomeActivity.startUrl(activity, "_app_work_last");
        assertEquals(page("_app_work_last"), loaded(activity));
        assertNull(nextStarted());
    }

    @Test
    public void launchFromLinkRunsItsCommand() throws Exception {
        // A launch link on the jp.estar.comicbook host is also run, and its percent-encoded url
        // parameter is decoded into the page address.
        HomeActivity activity = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("estar://jp.estar.comicbook/start?url=_comic_view%3Fwork_id%3D7")));
        assertEquals(page("_comic_view?work_id=7"), loaded(activity));
    }

    // RobolectricのWebViewには canGoBackOrForward がないので履歴から答える
    @Implements(WebView.class)
    public static class ShadowHistoryWebView extends ShadowWebView
    {
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // For example, from index 3 in a history of 4, steps -3 gives index 0 and is allowed,
            // while steps -4 gives -1 and is refused.
            int index = copyBackForwardList().getCurrentIndex() + steps;
            return index >= 0 && index < copyBackForwardList().getSize();
        }
    }

    @Test
    @Config(shadows = ShadowHistoryWebView.class)
    public void backSkipsPaymentAndRegistrationPagesElseLeaves() throws Exception {
        HomeActivity activity = launch();
        WebView webView = webView(activity);
        // Back from the comic page skips the payment and registration entries pushed before it and
        // lands on the first-boot page.
        for (String url : new String[] {AppConfig.getAppFirstBootURL(), page("_spa_pay_dcm_start?type=monthly_start"),
                page("_spa_to_sp_reg"), page("_comic_view")}) {
            shadowOf(webView).pushEntryToHistory(url);
        }
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(AppConfig.getAppFirstBootURL(), webView.getUrl());

        // The menu key is handled by running the page's toggleMenu script.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals("javascript:toggleMenu()", loaded(activity));

        // When going back would only reach a payment page, the back button finishes the activity
        // instead of navigating.
        HomeActivity payment = launch(HomeActivity.getIntent(app, "_spa_pay_dcm_start_intro"));
        shadowOf(webView(payment)).pushEntryToHistory(page("_spa_pay_dcm_start_intro"));
        shadowOf(webView(payment)).pushEntryToHistory(page("_comic_view"));
        payment.onClickBackBtn(null);
        assertTrue(payment.isFinishing());
    }

    @Test
    public void pageLinksRunTheirWork() throws Exception {
        HomeActivity activity = launch();
        WebView webView = webView(activity);
        // update_client_variable appends member=gold to the WebView's user agent, and the link
        // counts as handled.
        assertTrue(click(activity, APP_LINK + "start?spc=update_client_variable&member=gold"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" member=gold"));

        // The explain setting shows a notice that this news will no longer be shown, and it puts
        // hide_explain_news with version 3 into the cached user agent.
        click(activity, APP_LINK + "setting?type=explain&ver=3&explain_type=news");
        assertTrue(showing("このお知らせを表示しないように設定しました。"));
        assertTrue(MyUtil.getCachedHttpUserAgentForWebView().contains(" hide_explain_news=3"));

        click(activity, "estar://jp.estar.comicbook/start?url=_comic_view");
        assertEquals(page("_comic_view"), loaded(activity));
        click(activity, "estar://unknown/start");
        // An estar link with an unknown host starts an activity whose url extra is the Estar host.
        assertEquals(AppConfig.getEstarHost(), nextStarted().getStringExtra("url"));
        click(activity, "mailto:info@example.com");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Pages on the app's own web host are left to the WebView; onPageStarted with any other
        // host opens the system browser instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, page("_comic_view")));
        client.onPageStarted(webView, page("_comic_view"), null);
        assertNull(nextStarted());
        client.onPageStarted(webView, "http://example.com/", null);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/", browser.getDataString());

        // Basic認証の資格情報は自分のWebホストにだけ渡す
        String[] auth = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                auth[0] = user;
            }

            @Override
            public void cancel() {
                auth[0] = "canceled";
            }
        };
        // The handler records which path was taken: another host gets cancel(), while the app's
        // own host gets proceed() with BASIC_AUTH_USER as the user.
        client.onReceivedHttpAuthRequest(webView, handler, "example.com", "estar");
        assertEquals("canceled", auth[0]);
        client.onReceivedHttpAuthRequest(webView, handler, Uri.parse(page("")).getHost(), "estar");
        assertEquals("BASIC_AUTH_USER", auth[0]);

        // A host-lookup error (-2) while loading a page shows a dialog titled with a
        // communication-error message.
        client.onReceivedError(webView, -2, "", page("_comic_view"));
        assertEquals("通信エラー", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void pageScriptsGetNativeDialogsAndBridges() throws Exception {
        HomeActivity activity = launch();
        WebView webView = webView(activity);
        // The JsResult callback does nothing; only getResult is read. The negative button of the
        // native confirm dialog cancels it, and closing the alert confirms it.
        JsResult confirm = new JsResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "購入しますか？", confirm);
        assertTrue(showing("購入しますか？"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(confirm.getResult());
        JsResult alert = new JsResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "お知らせ", alert);
        close();
        assertTrue(alert.getResult());

        HomeActivity.popUpAlert popUp = (HomeActivity.popUpAlert) shadowOf(webView).getJavascriptInterface("popUpAlert");
        HomeActivity.progressAnimation progress = (HomeActivity.progressAnimation) shadowOf(webView).getJavascriptInterface("progressAnimation");
        // The bridges are called from a separate thread, as page scripts would call them; the
        // dialog and progress view appear only after the main looper is idled, here for up to 2 s
        // of delayed posts.
        Thread bridgeThread = new Thread(() -> {
            popUp.showMessage("", "ページからのお知らせ");
            progress.show(true);
        });
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(showing("ページからのお知らせ"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.estar_activity_progress_layout).getVisibility());
        assertTrue(shadowOf(webView).getJavascriptInterface("webViewUtil") instanceof HomeActivity.webViewUtil);
    }

    @Test
    public void unpaidPurchaseEndsInErrorDialog() throws Exception {
        HomeActivity activity = launch();
        click(activity, purchaseLink("item.1"));
        // Without pay(), the purchase screen answers canceled with response 1, so the dialog shows
        // IabHelper's text for 1 and nothing is owned.
        billing.answerPurchaseScreen(activity);
        assertTrue(showing(IabHelper.getResponseDesc(1)));
        assertEquals(0, billing.ownedCount());
    }

    @Test
    public void paidPurchaseOnPaymentPageIsGrantedAndConsumed() throws Exception {
        HomeActivity activity = launch();
        // Starting from a payment confirm page makes the grant end by calling estarCompletePayment
        // on the page; the purchase is then consumed and the stored iab_status becomes empty.
        webView(activity).loadUrl(page("_payment_confirm?id=1"));
        click(activity, purchaseLink("item.1"));
        billing.pay();
        billing.answerPurchaseScreen(activity);
        waitFor(() -> "javascript:estarCompletePayment()".equals(loaded(activity)));
        waitFor(() -> billing.ownedCount() == 0);
        assertEquals("", MyUtil.getPreferenceString(activity, "iab_status"));
    }

    @Test
    public void paidNonConsumableShowsCompletionAndStaysOwned() throws Exception {
        HomeActivity activity = launch();
        // item.nc.1 is not consumed after granting: a completion dialog shows and the item stays
        // owned.
        click(activity, purchaseLink("item.nc.1"));
        billing.pay();
        billing.answerPurchaseScreen(activity);
        waitFor(() -> showing("アイテムをしました。購入したアイテムをご確認ください。"));
        settle();
        assertEquals(1, billing.ownedCount());
        // 購入画面を開く前に失敗しても、次の購入を受け付ける
        for (int i = 0; i < 2; i++) {
            close();
            click(activity, purchaseLink("item.nc.1"));
            // Buying the owned item again fails at getBuyIntent with response 7; the second round
            // shows that the failed attempt left no purchase in progress to block the next one.
            assertTrue(showing(IabHelper.getResponseDesc(7)));
        }
    }

    @Test
    public void refusedGrantIsRetriedAtMostTenTimes() throws Exception {
        HomeActivity activity = launch();
        leaveUnfinishedPurchase(activity);
        // Every retry now fails. Each close() starts one more grant attempt: retries one through
        // nine show GRANT_FAILED again, and the tenth failed retry shows the contact-us message
        // instead.
        server.stop(0);
        for (int i = 0; i < 10; i++) {
            close();
            waitFor(() -> showing(GRANT_FAILED) || showing("アイテム付与処理を完了できませんでした。お問い合わせください。"));
            assertEquals(i < 9, showing(GRANT_FAILED));
        }
    }

    @Test
    public void purchaseChecksShowTheirDialogs() throws Exception {
        HomeActivity activity = launch();
        // Without a url parameter the purchase is not started, and a message asks the user to
        // retry where the connection is good.
        click(activity, APP_LINK + "start?spc=purchase&g_product_id=item.1&payment_id=p1");
        assertTrue(showing("決済処理を開始できませんでした。接続状態のよい場所で、もう一度おためしください。"));
        // A stored iab_status of giving_item marks an unfinished payment, so new purchases are
        // refused.
        MyUtil.setPreferenceString(activity, "iab_status", "giving_item");
        click(activity, purchaseLink("item.1"));
        assertTrue(showing("未完了の決済があるため決済を中止します。"));

        // The billing action now binds to a null service, so the next launch has no billing and a
        // purchase asks the user to update Google Play.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), null);
        HomeActivity noBilling = launch();
        click(noBilling, purchaseLink("item.1"));
        assertTrue(showing("購入を続けるにはGoogle Playアプリケーションをアップデートしてください。"));
    }

    @Test
    public void unfinishedPurchaseIsGivenOnLaunchOnRequestAndOnPageFinish() throws Exception {
        HomeActivity activity = launch();
        // The leftover purchase is granted and consumed by each of three routes in turn: a new
        // launch, the inventory_async link and onPageFinished.
        leaveUnfinishedPurchase(activity);
        launch();
        waitFor(() -> billing.ownedCount() == 0);

        leaveUnfinishedPurchase(activity);
        click(activity, APP_LINK + "start?spc=inventory_async");
        waitFor(() -> billing.ownedCount() == 0);

        leaveUnfinishedPurchase(activity);
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), page("_comic_view"));
        waitFor(() -> billing.ownedCount() == 0);
        assertEquals("", MyUtil.getPreferenceString(activity, "iab_status"));
    }

    @Test
    public void googleSignInSendsEncryptedIdToPage() throws Exception {
        HomeActivity activity = launch();
        click(activity, GOOGLE_AUTH);
        // With no Google account on the device, the sign-in link shows a dialog asking the user to
        // add one.
        assertTrue(showing("Googleアカウントが設定されていません。端末の設定からアカウントを追加してください。"));

        ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
        Account account = new Account("reader@example.com", "com.google");
        accounts.addAccount(account);
        accounts.addAccount(new Account("other@example.com", "com.google"));
        AccountManager.get(activity).setAuthToken(account, GOOGLE_SCOPE, "token");
        click(activity, GOOGLE_AUTH);
        // The chooser lists both accounts plus one more item; choosing item 2 calls the page's
        // googleAuthOtherButton script.
        assertEquals(3, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("javascript:googleAuthOtherButton()", loaded(activity));

        click(activity, GOOGLE_AUTH);
        shadowOf(dialog()).clickOnItem(0);
        // Choosing the first account fetches its token in the background; the page receives only
        // the encrypted ID, never the plain address.
        waitFor(() -> loaded(activity).startsWith("javascript:receiveGoogleID("));
        assertEquals("javascript:receiveGoogleID('" + MyUtil.encryptGoogleID("reader@example.com") + "')", loaded(activity));
        assertFalse(loaded(activity).contains("reader@example.com"));
    }

    @Test
    public void googleSignInConsentAndItsFailures() throws Exception {
        HomeActivity activity = launch();
        ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
        Account account = new Account("reader@example.com", "com.google");
        accounts.addAccount(account);
        click(activity, GOOGLE_AUTH);
        // With no authenticator for com.google the token request fails, and a message asks the
        // user to start authentication again.
        shadowOf(dialog()).clickOnItem(0);
        waitFor(() -> showing("Google IDを取得できませんでした。再度認証を開始してください。"));

        // Once an authenticator exists but no token is set, the consent screen is started for
        // result with request code 1001; after the token is set, a RESULT_OK answer completes
        // sign-in.
        accounts.addAuthenticator("com.google");
        click(activity, GOOGLE_AUTH);
        shadowOf(dialog()).clickOnItem(0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        AccountManager.get(activity).setAuthToken(account, GOOGLE_SCOPE, "token");
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        waitFor(() -> loaded(activity).equals("javascript:receiveGoogleID('" + MyUtil.encryptGoogleID("reader@example.com") + "')"));

        // A canceled consent shows the cancellation message, and RESULT_OK with null data counts
        // as an unexpected error.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        assertTrue(showing("認証をキャンセルしました。"));
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, null);
        assertTrue(showing("予期せぬエラーが発生しました。再度認証を開始してください。"));
    }

    @Test
    public void workTitleParamsAndComplaints() throws Exception {
        HomeActivity activity = launch();
        // A title without colon-separated parts gives null; otherwise the first part becomes title
        // and a key=value part such as paid=0 becomes an entry.
        assertNull(activity.getWorkParam("法華少年"));
        StringMap param = activity.getWorkParam("work_id:大化け●コイトワズライ:paid=0");
        assertEquals("0", param.get("paid"));
        assertEquals("work_id", param.get("title"));

        // complain shows the message, and closing the dialog cancels the payment through the
        // page's estarCancelPayment script.
        activity.complain("残高が足りません");
        assertTrue(showing("残高が足りません"));
        close();
        assertEquals("javascript:estarCancelPayment()", loaded(activity));
    }
}
