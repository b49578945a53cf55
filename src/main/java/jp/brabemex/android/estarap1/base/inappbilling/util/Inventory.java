/*
 * Collects the purchases IabHelper gathers page by page. Callers get a copy of the list, so
 * changing it leaves the inventory untouched.
 */
package jp.brabemex.android.estarap1.base.inappbilling.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有している購入の一覧.
 */
public class Inventory
{
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
