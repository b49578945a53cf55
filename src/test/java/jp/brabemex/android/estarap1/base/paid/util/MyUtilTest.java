/*
 * Tests MyUtil's static helpers against Robolectric's application: link parameter parsing and
 * lenient integer parsing, the first-boot flag and the last-screen preference, which app links are
 * run as navigation, and the Google ID encryption whose output the page receives.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.brabemex.android.estarap1.base.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyUtilTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void linkParametersAndNumbers() {
        String link = "estar://jp.brabemex.android.estarap1/start?spc=purchase&g_product_id=item.1&url=http%3A%2F%2Fh%2F";
        assertEquals("purchase", MyUtil.getReqParamFromEstarAppUrl(link).get("spc"));
        // getParamValueFromUrl returns the raw, still percent-encoded value and null for a
        // parameter the link lacks; getReqParamFromEstarAppUrl gives an empty map when there is no
        // query.
        assertEquals("http%3A%2F%2Fh%2F", MyUtil.getParamValueFromUrl(link, "url"));
        assertNull(MyUtil.getParamValueFromUrl(link, "payment_id"));
        assertTrue(MyUtil.getReqParamFromEstarAppUrl("estar://jp.estar.comicbook/start").isEmpty());
        assertEquals(12, MyUtil.parseInt("12"));
        // Unparsable and null input both give 0 instead of throwing.
        assertEquals(0, MyUtil.parseInt("x"));
        assertEquals(0, MyUtil.parseInt(null));
    }

    @Test
    public void firstBootOnceAndLastScreenReplaced() {
        // The first call on a fresh application returns true and also records the boot, so every
        // later call returns false.
        assertTrue(MyUtil.isFirstBoot(app));
        assertFalse(MyUtil.isFirstBoot(app));

        StringMap viewer = new StringMap();
        viewer.put("screen", "page_scroll");
        viewer.put("work_id", "42");
        MyUtil.setLastScreenInfo(app, viewer);
        StringMap web = new StringMap();
        web.put("screen", "web_view");
        MyUtil.setLastScreenInfo(app, web);
        // Saving screen info replaces the whole entry rather than merging it, so the viewer's
        // work_id is gone once the web entry is saved.
        assertEquals(web, MyUtil.getLastScreenInfo(app));
    }

    @Test
    public void onlyAppLinksNamingAPageAreExecuted() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertFalse(MyUtil.parseAndExecuteIntentUrl(activity, null, "test").executed);
        // Null, a link whose host is not AppConfig's workset key, and a link without a url
        // parameter all leave executed false.
        assertFalse(MyUtil.parseAndExecuteIntentUrl(activity, "estar://jp.brabemex.android.estarap1/start?url=_comic_view", "test").executed);
        assertFalse(MyUtil.parseAndExecuteIntentUrl(activity, "estar://" + AppConfig.getWorksetKey() + "/start?spc=purchase", "test").executed);

        MyUtil.IntentResult result = MyUtil.parseAndExecuteIntentUrl(activity,
                "estar://" + AppConfig.getWorksetKey() + "/start?url=_comic_view%3Fwork_id%3D7", "test");
        assertTrue(result.executed);
        assertTrue(result.shouldNotRefreshContent);
        // The url parameter is percent-decoded before it is passed as the started activity's url
        // extra.
        assertEquals("_comic_view?work_id=7", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void googleIdIsEncryptedAndSafeInAPageString() throws Exception {
        String encrypted = MyUtil.encryptGoogleID("reader@example.com");
        // Only URL-safe Base64 characters with no padding appear, so the value can sit inside a
        // javascript: string; AES/ECB decryption with GOOGLE_ID_KEY gives back the address.
        assertTrue(encrypted.matches("[A-Za-z0-9_-]+"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AppConfig.GOOGLE_ID_KEY.getBytes("UTF-8"), "AES"));
        assertEquals("reader@example.com", new String(cipher.doFinal(Base64.decode(encrypted, Base64.URL_SAFE)), "UTF-8"));
    }
}
