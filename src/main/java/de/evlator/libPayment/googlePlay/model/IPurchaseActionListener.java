package de.evlator.libPayment.googlePlay.model;

import de.evlator.gong.model.CrossDeviceCoupon;

/**
 * Receives the events of the billing hub (PaymentVault): purchases queried or updated, a purchase
 * finished, failed, aborted or already owned, the cross-device coupon and consumed items.
 * All calls arrive on the UI thread.
 */
public interface IPurchaseActionListener {

    void onTrackPurchaseDone(String purchaseEvent);

    void onSkuDetailsUpdated();

    void onQueryPurchasesDone();

    void onPurchasesUpdated();

    void onPurchaseFinished(String id, String sku, String token, String orderId, Object extra);

    void onPurchaseFailed(String message);

    void onPurchaseAlreadyOwned();

    void onPurchaseAbort();

    void onCrossDeviceCouponFinished(CrossDeviceCoupon crossDeviceCoupon);

    void onCrossDeviceCouponFailed(String error);

    void onConsumeItemFinished();

    void onConsumeItemFailed(String debugInfo);
}
