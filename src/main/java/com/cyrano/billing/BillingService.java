/*
 * Talks to the Market's billing service through a binding kept in static fields and shared by
 * every instance, whether Android started it or the app created it. Each request is a
 * BillingRequest: runRequest sends it at once when bound, or binds and queues it until
 * onServiceConnected drains the queue. The bundle the Market answers with either refuses the
 * request or gives a request id, and under that id the request waits in mSentRequests until
 * handleCommand sees the matching RESPONSE_CODE broadcast. IN_APP_NOTIFY leads to
 * GET_PURCHASE_INFORMATION, whose PURCHASE_STATE_CHANGED answer is stored, reported through
 * ResponseHandler and then confirmed.
 */
package com.cyrano.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.cyrano.billing.Consts.PurchaseState;
import com.cyrano.billing.Consts.ResponseCode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's requests to the Market's billing service and handles the Market's broadcasts.
 * Cross_JavaPurchase uses one as a plain object on its Activity (setContext) to send requests;
 * BillingReceiver starts this service with each broadcast. Both share the binding to the Market,
 * the requests waiting for it, and the sent requests waiting for their RESPONSE_CODE broadcast.
 */
public class BillingService extends Service implements ServiceConnection {
  private static final String TAG = "Cross_BillingService";

  /**
   * One generator supplies the random nonces of RESTORE_TRANSACTIONS and GET_PURCHASE_INFORMATION
   * for all instances.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  // The Market's billing service, while bound.
  private static IMarketBillingService mService;

  // Requests waiting for the binding to the Market.
  private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

  // Sent requests by the request id the Market gave them, until their RESPONSE_CODE arrives.
  private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

  /**
   * One request to the Market. startId is the start that made it (-1 when the app made it); the
   * started service stops once its request is sent.
   */
  abstract class BillingRequest {
    /**
     * The id of the start whose work this is, or -1; only a value of 0 or more makes
     * runIfConnected stop the service.
     */
    private final int mStartId;

    public BillingRequest(int startId) {
      mStartId = startId;
    }

    // Sends the request now when the Market is bound, else binds it and sends it once connected.
    public boolean runRequest() {
      if (runIfConnected()) {
        return true;
      }
      // The request is queued only when bindService accepted the binding; when it refuses, nothing
      // is queued and false tells the caller the request was not made.
      if (bindToMarketBillingService()) {
        mPendingRequests.add(this);
        return true;
      }
      return false;
    }

    /**
     * Returns true after sending through mService; returns false when there is no binding or the
     * remote call fails.
     */
    public boolean runIfConnected() {
      if (mService == null) {
        return false;
      }
      try {
        Bundle response = mService.sendBillingRequest(makeRequest());
        // The Market's int code goes through Consts' valueOf(int), so a code outside the enum,
        // such as 9, counts as RESULT_ERROR.
        ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
        // A bundle without REQUEST_ID yields -1, the invalid id.
        long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        // Only an accepted request with a real id is kept for its RESPONSE_CODE broadcast; a
        // refused one gets its final answer from responseReceived right away.
        if (responseCode == ResponseCode.RESULT_OK && requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
          mSentRequests.put(requestId, this);
        }
        responseReceived(response, responseCode);
      } catch (RemoteException e) {
        Log.w(TAG, "The Market's billing service failed", e);
        // Dropping the dead binding makes the next runRequest bind anew; the request is not queued
        // here, so the caller decides what happens to it.
        mService = null;
        return false;
      }
      // Requests the app made carry -1 and leave the service running; a request made by a start
      // stops it, and stopSelf(int) stops the service only when no later start has arrived.
      if (mStartId >= 0) {
        stopSelf(mStartId);
      }
      return true;
    }

    protected Bundle makeRequestBundle(String method) {
      Bundle request = new Bundle();
      request.putString(Consts.BILLING_REQUEST_METHOD, method);
      // Every request says API version 1 and names the app by getPackageName, which needs a
      // context attached by Android or by setContext.
      request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
      request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
      return request;
    }

    /**
     * Builds the full bundle for sendBillingRequest; subclasses add their arguments to the one
     * makeRequestBundle returns.
     */
    protected abstract Bundle makeRequest();

    // The Market's answer to sendBillingRequest: a refusal is the request's final answer.
    protected void responseReceived(Bundle response, ResponseCode responseCode) {
      if (responseCode != ResponseCode.RESULT_OK) {
        responseCodeReceived(responseCode);
      }
    }

    // The Market's final answer: its RESPONSE_CODE broadcast, or a refusal.
    protected void responseCodeReceived(ResponseCode responseCode) {
      if (responseCode != ResponseCode.RESULT_OK) {
        Log.w(TAG, getClass().getSimpleName() + ": " + responseCode);
      }
    }
  }

  /**
   * Its answer is only whether the bundle came back RESULT_OK; its responseReceived does not call
   * super, so a refusal is not logged but reported as false.
   */
  class CheckBillingSupported extends BillingRequest {
    public CheckBillingSupported() {
      super(-1);
    }

    @Override
    protected Bundle makeRequest() {
      return makeRequestBundle(Consts.CHECK_BILLING_SUPPORTED);
    }

    @Override
    protected void responseReceived(Bundle response, ResponseCode responseCode) {
      ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
    }
  }

  /**
   * Public so that PurchaseObserver can receive the request along with its product id and payload.
   */
  public class RequestPurchase extends BillingRequest {
    public final String mProductId;
    public final String mDeveloperPayload;

    public RequestPurchase(String productId, String developerPayload) {
      super(-1);
      mProductId = productId;
      mDeveloperPayload = developerPayload;
    }

    @Override
    protected Bundle makeRequest() {
      Bundle request = makeRequestBundle(Consts.REQUEST_PURCHASE);
      request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
      // A null payload leaves the key out of the bundle.
      if (mDeveloperPayload != null) {
        request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
      }
      return request;
    }

    // Accepted: the Market's purchase page is shown, and the outcome comes as broadcasts.
    @Override
    protected void responseReceived(Bundle response, ResponseCode responseCode) {
      // super runs first, so a refusal reaches ResponseHandler as this purchase's final response
      // code.
      super.responseReceived(response, responseCode);
      if (responseCode == ResponseCode.RESULT_OK) {
        PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
        // The empty Intent is the fill-in intent for startIntentSender, so it adds nothing to the
        // PendingIntent.
        ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
      }
    }

    @Override
    protected void responseCodeReceived(ResponseCode responseCode) {
      ResponseHandler.responseCodeReceived(this, responseCode);
    }
  }

  public class RestoreTransactions extends BillingRequest {
    public RestoreTransactions() {
      super(-1);
    }

    @Override
    protected Bundle makeRequest() {
      Bundle request = makeRequestBundle(Consts.RESTORE_TRANSACTIONS);
      // A fresh random nonce for each request.
      request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
      return request;
    }

    @Override
    protected void responseCodeReceived(ResponseCode responseCode) {
      ResponseHandler.responseCodeReceived(this, responseCode);
    }
  }

  // Asks for the orders behind IN_APP_NOTIFY; they come as PURCHASE_STATE_CHANGED.
  class GetPurchaseInformation extends BillingRequest {
    private final String[] mNotifyIds;

    public GetPurchaseInformation(int startId, String[] notifyIds) {
      super(startId);
      mNotifyIds = notifyIds;
    }

    @Override
    protected Bundle makeRequest() {
      Bundle request = makeRequestBundle(Consts.GET_PURCHASE_INFORMATION);
      request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
      // handleCommand asks with one notification id for each IN_APP_NOTIFY.
      request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
      return request;
    }
  }

  // Tells the Market that these notifications are handled, so it stops sending them.
  class ConfirmNotifications extends BillingRequest {
    private final String[] mNotifyIds;

    public ConfirmNotifications(int startId, String[] notifyIds) {
      super(startId);
      mNotifyIds = notifyIds;
    }

    @Override
    protected Bundle makeRequest() {
      Bundle request = makeRequestBundle(Consts.CONFIRM_NOTIFICATIONS);
      // purchaseStateChanged confirms all the notification ids of one PURCHASE_STATE_CHANGED in a
      // single request.
      request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
      return request;
    }
  }

  /**
   * Lets an instance the app created with new act as a Context. getPackageName and bindService go
   * through the context attached here, so it must be called before any request, and ContextWrapper
   * allows it only once per instance.
   */
  public void setContext(Context context) {
    attachBaseContext(context);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Nothing binds to this service; its work comes only through onStartCommand or direct calls.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handleCommand(intent, startId);
    // START_NOT_STICKY: if the process is killed, Android does not recreate the service just to
    // run it again without a pending command.
    return START_NOT_STICKY;
  }

  // One broadcast of the Market, handed on by BillingReceiver.
  private void handleCommand(Intent intent, int startId) {
    String action = intent.getAction();
    if (Consts.ACTION_NOTIFY.equals(action)) {
      // The start id travels with the request, so the service stops only once
      // GET_PURCHASE_INFORMATION has been sent.
      String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
      new GetPurchaseInformation(startId, new String[] { notifyId }).runRequest();
    } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
      // purchaseStateChanged either stops the service itself or hands the start id on to the
      // confirmation.
      purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
    } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
      // A broadcast without a request id yields -1, and nothing is ever stored under -1, so remove
      // finds no request; a missing code counts as RESULT_ERROR, ordinal 6.
      long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
      int responseCode = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
      BillingRequest request = mSentRequests.remove(requestId);
      if (request != null) {
        request.responseCodeReceived(ResponseCode.valueOf(responseCode));
      }
      // The service stops whether or not the request id was known.
      stopSelf(startId);
    }
  }

  /**
   * Stores and reports each order of the Market's signed JSON
   * ({"nonce":..,"orders":[{"notificationId","orderId","productId","purchaseTime","purchaseState",
   * "developerPayload"}]}), then confirms their notifications.
   */
  private void purchaseStateChanged(int startId, String signedData) {
    ArrayList<String> notifyIds = new ArrayList<String>();
    try {
      // A missing extra makes the parse throw a JSONException, so nothing is reported and the
      // service stops.
      JSONArray orders = new JSONObject(signedData == null ? "" : signedData).optJSONArray("orders");
      // A JSON object without "orders" gives null, so the loop never runs and the service simply
      // stops.
      for (int i = 0; orders != null && i < orders.length(); i++) {
        JSONObject order = orders.getJSONObject(i);
        // A missing productId or purchaseTime throws JSONException; a missing orderId becomes ""
        // through optString; an unknown purchaseState counts as CANCELED.
        ResponseHandler.purchaseResponse(this, PurchaseState.valueOf(order.getInt("purchaseState")),
                                         order.getString("productId"), order.optString("orderId"),
                                         order.getLong("purchaseTime"),
                                         order.has("developerPayload") ? order.getString("developerPayload") : null);
        // Only the orders that carry a notificationId are confirmed below.
        if (order.has("notificationId")) {
          notifyIds.add(order.getString("notificationId"));
        }
      }
    } catch (JSONException e) {
      // Orders before the failing one stay stored and reported, and their ids are still confirmed
      // below; the orders after it are skipped.
      Log.e(TAG, "Unreadable purchase data", e);
    }
    if (notifyIds.isEmpty()) {
      stopSelf(startId);
    } else {
      // The confirmation takes over the start id and stops the service once it has been sent.
      new ConfirmNotifications(startId, notifyIds.toArray(new String[notifyIds.size()])).runRequest();
    }
  }

  private boolean bindToMarketBillingService() {
    try {
      // setPackage limits the intent to the Market's package, so only its service can answer the
      // binding.
      Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
      // Binds this instance as the ServiceConnection; BIND_AUTO_CREATE creates the Market's
      // service if needed, and true means the binding is under way, not yet done.
      return bindService(intent, this, Context.BIND_AUTO_CREATE);
    } catch (SecurityException e) {
      Log.e(TAG, "Not allowed to bind the Market's billing service", e);
    }
    return false;
  }

  // true when the Market's billing service is bound or being bound; its answer goes to
  // PurchaseObserver.onBillingSupported.
  public boolean checkBillingSupported() {
    return new CheckBillingSupported().runRequest();
  }

  public boolean requestPurchase(String productId, String developerPayload) {
    return new RequestPurchase(productId, developerPayload).runRequest();
  }

  public boolean restoreTransactions() {
    return new RestoreTransactions().runRequest();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    mService = IMarketBillingService.Stub.asInterface(service);
    // Sends the queued requests in order; a request whose send fails stays at the head, ends the
    // loop and waits for a later connection.
    while (!mPendingRequests.isEmpty() && mPendingRequests.peek().runIfConnected()) {
      mPendingRequests.remove();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Requests made after this find no binding, so runRequest binds again.
    mService = null;
  }

  public void unbind() {
    try {
      // unbindService throws IllegalArgumentException for a connection that is not registered.
      unbindService(this);
    } catch (IllegalArgumentException e) {
      // Never bound.
    }
    // mService is static, so this drops the binding for every instance; queued requests stay in
    // mPendingRequests.
    mService = null;
  }
}
