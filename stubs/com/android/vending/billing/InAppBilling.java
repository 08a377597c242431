/*
 * Stand-in for Google Play's in-app billing, a store service on the device that is not rebuilt
 * here. It never completes a purchase: every request answers unpaid.
 */
package com.android.vending.billing;

public class InAppBilling
{
    /**
     * Asks the store to sell the premium upgrade; true means paid.
     */
    public static boolean purchasePremium()
    {
        return false;
    }
}
