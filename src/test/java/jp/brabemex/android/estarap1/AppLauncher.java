/*
 * Runs the app's launcher activity under Robolectric and prints what it ends up showing. It starts
 * EstarServer and calls BillingServiceStandIn.register, then builds the activity through its full
 * setup lifecycle and lets queued work run. It reports the screen class, the WebView's last URL
 * and user agent, each alert dialog and each started activity, then stops the server.
 */
package jp.brabemex.android.estarap1;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import jp.brabemex.android.estarap1.paid.base.R;
import jp.brabemex.android.estarap1.server.EstarServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: mvn -q test -Dtest=AppLauncher [-Dlink=estar://...]
 * and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
    @Test
    public void start() throws Exception {
        HttpServer server = EstarServer.start();
        BillingServiceStandIn.register();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // An optional -Dlink value becomes the launch intent's data, as if the app were opened
        // from that link.
        if (System.getProperty("link") != null) {
            launch.setData(Uri.parse(System.getProperty("link")));
        }
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Twenty rounds of idling the main looper with 50 ms pauses give worker threads about a
        // second to post their results, and let those posts run.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The launched activity must contain webview_activity_webview, or the next lines fail on a
        // null view.
        WebView webView = activity.findViewById(R.id.webview_activity_webview);
        System.out.println("screen: " + activity.getClass().getSimpleName());
        System.out.println("url: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                System.out.println("dialog: " + shown.getTitle() + " / " + shown.getMessage());
            }
        }
        // Drains the queue of started intents one by one until it returns null.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started + " " + started.getExtras());
        }
        server.stop(0);
    }
}
