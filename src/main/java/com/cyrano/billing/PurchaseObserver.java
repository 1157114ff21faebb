/*
 * The app's side of billing: a subclass implements the four on* callbacks, and ResponseHandler
 * calls the package-private post* methods. Each post* method queues its callback on the given
 * Handler, so the callback runs on that Handler's thread. Only startBuyPageActivity runs at once
 * on the caller's thread, and it starts the Market's purchase page from the Activity.
 */
package com.cyrano.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the Market's answers from ResponseHandler. The callbacks run on the Handler given; the
 * Activity shows the Market's purchase page.
 */
public abstract class PurchaseObserver {
  private static final String TAG = "Cross_PurchaseObserver";

  private final Activity mActivity;
  private final Handler mHandler;

  public PurchaseObserver(Activity activity, Handler handler) {
    mActivity = activity;
    mHandler = handler;
  }

  public abstract void onBillingSupported(boolean supported);

  /**
   * developerPayload holds the bytes of the payload string, or null when the order had none.
   */
  public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, String orderId,
                                             long purchaseTime, byte[] developerPayload);

  public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                                                 Consts.ResponseCode responseCode);

  public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                                                     Consts.ResponseCode responseCode);

  // Starts the Market's purchase page, the PendingIntent of its answer to REQUEST_PURCHASE.
  void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
    try {
      // The zero flag mask and values leave the fill-in intent's flags unchanged; a
      // SendIntentException is only logged, so no callback reports that the page did not start.
      mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      Log.e(TAG, "The purchase page could not be started", e);
    }
  }

  void postBillingSupported(final boolean supported) {
    // The Runnable carries the value to the Handler's thread, and the callback runs there after
    // this method has returned.
    mHandler.post(new Runnable() {
      public void run() {
        onBillingSupported(supported);
      }
    });
  }

  void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
                               final String orderId, final long purchaseTime, final byte[] developerPayload) {
    mHandler.post(new Runnable() {
      public void run() {
        onPurchaseStateChange(purchaseState, itemId, orderId, purchaseTime, developerPayload);
      }
    });
  }

  void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
                                   final Consts.ResponseCode responseCode) {
    mHandler.post(new Runnable() {
      public void run() {
        onRequestPurchaseResponse(request, responseCode);
      }
    });
  }

  void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
                                       final Consts.ResponseCode responseCode) {
    mHandler.post(new Runnable() {
      public void run() {
        onRestoreTransactionsResponse(request, responseCode);
      }
    });
  }
}
