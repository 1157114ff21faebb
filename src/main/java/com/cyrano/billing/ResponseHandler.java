/*
 * Keeps at most one PurchaseObserver in a static field and forwards BillingService's answers to
 * it. Each forward holds the class lock, so register and unregister can run on other threads.
 * Answers that arrive with no observer are dropped, except orders, which purchaseResponse writes
 * to PurchaseDatabase first.
 */
package com.cyrano.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hands the Market's answers from BillingService to the one registered PurchaseObserver, on the
 * observer's Handler. Purchases are stored whether or not an observer is registered.
 */
public class ResponseHandler {
  private static final String TAG = "Cross_ResponseHandler";

  private static PurchaseObserver sPurchaseObserver;

  public static synchronized void register(PurchaseObserver observer) {
    // A second register replaces the first, and only the latest observer gets answers.
    sPurchaseObserver = observer;
  }

  public static synchronized void unregister(PurchaseObserver observer) {
    sPurchaseObserver = null;
  }

  public static synchronized void checkBillingSupportedResponse(boolean supported) {
    if (sPurchaseObserver != null) {
      sPurchaseObserver.postBillingSupported(supported);
    }
  }

  // The purchase page is shown over the observer's Activity; with none registered it is not shown.
  public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
    if (sPurchaseObserver == null) {
      Log.d(TAG, "No observer: the purchase page is not shown");
      return;
    }
    // Runs on the caller's thread while the class lock is held.
    sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
  }

  // One order reported by the Market: stored (PurchaseDatabase keeps purchased ones only), then
  // passed to the observer.
  public static void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId,
                                      String orderId, long purchaseTime, String developerPayload) {
    // getBytes uses the platform's default charset, and null stays null.
    byte[] payload = developerPayload == null ? null : developerPayload.getBytes();
    // A database is opened and closed for each order; finally closes it even when updatePurchase
    // throws, and in that case the observer is not told.
    PurchaseDatabase db = new PurchaseDatabase(context);
    try {
      db.updatePurchase(orderId, productId, purchaseState, purchaseTime, payload);
    } finally {
      db.close();
    }
    // The lock covers only the observer, not the database write above.
    synchronized (ResponseHandler.class) {
      if (sPurchaseObserver != null) {
        sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, orderId, purchaseTime, payload);
      }
    }
  }

  public static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
                                                       Consts.ResponseCode responseCode) {
    if (sPurchaseObserver != null) {
      sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
    }
  }

  public static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
                                                       Consts.ResponseCode responseCode) {
    if (sPurchaseObserver != null) {
      sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
    }
  }
}
