/*
 * Sends form-encoded POSTs to the web host's /.pc/ API paths and turns the one-line reply into a
 * StringMap. CompletePurchase.execute makes the network call on a new thread and hands the map to
 * its Renderer on the main thread. A failed connection yields an empty map rather than an error,
 * so the renderer must cope with missing keys.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * WebホストのAPI.
 */
public class EstarAPI
{
    private static final String CLASSTAG = "estarap1." + EstarAPI.class.getSimpleName();

    /**
     * 購入完了(アイテム付与)API. 購入データと署名を送り、結果をUIスレッドで描画する.
     */
    public static class CompletePurchase
    {
        public interface Renderer {
            void render(StringMap result);
        }

        // host が空ならWebホストへ送る
        public static void execute(final String host, final String json, final String signature, final Renderer renderer) {
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // host must be non-null; an empty one falls back to the configured web host.
                    // Both values are URL-encoded, so '&' or '=' inside the JSON cannot split the
                    // form fields.
                    final StringMap result = post(host.length() > 0 ? host : MyUtil.getWebHostName(), "_api_complete_purchase",
                            "json=" + Uri.encode(json) + "&signature=" + Uri.encode(signature));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            renderer.render(result);
                        }
                    });
                }
            }).start();
        }
    }

    // APIへPOSTし、応答(key=value&...)を返す. 通信できなければ空
    private static StringMap post(String host, String api, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/.pc/" + api).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String answer = in.readLine();
            in.close();
            // Only the first reply line is read. The regex captures all of it, and the text is
            // split on '&' and ':'. Example: result=ok&point=3 becomes {result=ok, point=3}, and
            // no reply gives an empty map.
            return MyUtil.getReqParamFromUrl(answer != null ? answer : "", "^(.*)$", 1);
        } catch (IOException e) {
            // Only I/O failures are caught; they are logged with the API name.
            Log.w(CLASSTAG, api + ": " + e);
            return new StringMap();
        }
    }
}
