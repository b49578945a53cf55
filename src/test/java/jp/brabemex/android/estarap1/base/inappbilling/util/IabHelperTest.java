/*
 * Checks IabHelper under Robolectric. Without a registered billing service, setup fails and later
 * calls report not set up. With BillingServiceStandIn registered, handleActivityResult turns
 * purchase-screen answers into listener results. Both tests share the result and purchase fields,
 * which every listener overwrites, so each assertion reads the most recent callback.
 */
package jp.brabemex.android.estarap1.base.inappbilling.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication());
    private IabResult result;
    private Purchase purchase;
    private final IabHelper.OnIabPurchaseFinishedListener purchaseListener = (r, p) -> {
        result = r;
        purchase = p;
    };

    /**
     * Idling the main looper runs the queued setup work, so the setup listener has stored result
     * before the test reads it.
     */
    private void setUp() {
        helper.startSetup(r -> result = r);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void withoutBillingServiceNothingIsSetUp() {
        setUp();
        // No service answers Play's billing bind action in this test, so setup ends with billing
        // unavailable.
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, result.getResponse());
        assertFalse(helper.isBillingSupported());
        helper.queryInventoryAsync((r, inventory) -> result = r);
        assertEquals(IabHelper.IABHELPER_NOT_SET_UP, result.getResponse());
        helper.launchPurchaseFlow(activity, "item.1", 10001, purchaseListener, "p1");
        assertEquals(IabHelper.IABHELPER_NOT_SET_UP, result.getResponse());
    }

    @Test
    public void purchaseScreenResultsBecomePurchasesOrFailures() {
        BillingServiceStandIn.register();
        setUp();
        assertTrue(helper.isBillingSupported());

        helper.launchPurchaseFlow(activity, "item.1", 10001, purchaseListener, "p1");
        // A request code other than the one given to launchPurchaseFlow (1001 instead of 10001) is
        // not handled and returns false, leaving the flow to be finished by the next call with
        // 10001.
        assertFalse(helper.handleActivityResult(1001, Activity.RESULT_OK, new Intent()));
        // Null data counts as a bad response even when the result is canceled. This check must
        // come before the canceled case, which with an empty intent gives user-cancelled below.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null));
        assertEquals(IabHelper.IABHELPER_BAD_RESPONSE, result.getResponse());

        helper.launchPurchaseFlow(activity, "item.1", 10001, purchaseListener, "p1");
        helper.handleActivityResult(10001, Activity.RESULT_CANCELED, new Intent());
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, result.getResponse());

        helper.launchPurchaseFlow(activity, "item.1", 10001, purchaseListener, "p1");
        // An OK result whose intent carries no purchase data is also a bad response.
        helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent());
        assertEquals(IabHelper.IABHELPER_BAD_RESPONSE, result.getResponse());

        helper.launchPurchaseFlow(activity, "item.1", 10001, purchaseListener, "p1");
        // The listener gets a successful result with a Purchase parsed from the JSON, so getSku
        // comes from productId; the signature is passed through unchanged.
        helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"item.1\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature"));
        assertTrue(result.isSuccess());
        assertEquals("item.1", purchase.getSku());
        assertEquals("signature", purchase.getSignature());
    }
}
