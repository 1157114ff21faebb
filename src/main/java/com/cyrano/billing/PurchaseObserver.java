package com.cyrano.billing;

import android.app.Activity;
import android.os.Handler;

// SKELETON: to be written (issue 4)
public abstract class PurchaseObserver {
    public PurchaseObserver(Activity activity, Handler handler) {}
    public abstract void onBillingSupported(boolean supported);
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime, byte[] developerPayload);
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
