package jp.brabemex.android.estarap1.server;

import com.android.vending.billing.BillingServiceStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.brabemex.android.estarap1.base.paid.util.MyUtil;

/**
 * Replacement for the estar web host, which can't be reached here: the JDK's HTTP server on a
 * free localhost port with the purchase-completion API, /.pc/_api_complete_purchase. It checks
 * the purchase data's signature against the billing stand-in's key and grants each order (its
 * signed purchase data) once:
 * result=success&detail=complete, a repeat result=success&detail=already_granted, a bad
 * signature result=error&detail=invalid_signature.
 */
public class EstarServer
{
    /** Starts the server and points the app's host setting (system property estar.host) at it. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final Set<String> granted = Collections.synchronizedSet(new HashSet<String>());
        server.createContext("/.pc/_api_complete_purchase", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<String, String>();
                InputStream in = exchange.getRequestBody();
                for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    form.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
                String answer;
                if (!verified(form.get("json"), form.get("signature"))) {
                    answer = "result=error&detail=invalid_signature";
                } else if (granted.add(form.get("json"))) {
                    answer = "result=success&detail=complete";
                } else {
                    answer = "result=success&detail=already_granted";
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty(MyUtil.WEB_HOST_PROPERTY, "localhost:" + server.getAddress().getPort());
        return server;
    }

    private static boolean verified(String json, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(BillingServiceStandIn.KEYS.getPublic());
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
