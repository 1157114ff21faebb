/*
 * Stand-in for the Android Market's in-app billing service (package com.android.vending), which
 * can't be had here. It answers IMarketBillingService.sendBillingRequest as the Market does
 * (RESPONSE_CODE, REQUEST_ID, PURCHASE_INTENT) and sends the app the Market's broadcasts
 * (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED). It answers unpaid: a purchase comes back
 * RESULT_USER_CANCELED and a restore finds nothing. Only a test's own setPaid(true) makes it report
 * purchases (PURCHASED); setResponseCode(code) makes it refuse every request with that code.
 * install() registers it with Robolectric for the Market's bind intent and resets its state.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the Market's component, this is no Service: install() hands this binder straight to
 * Robolectric for the bind intent.
 */
public class MarketBillingService extends IMarketBillingService.Stub
{
	public static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	private static final String BROADCAST = "com.android.vending.billing.";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int PURCHASED = 0;

	private static boolean sPaid;
	private static int sResponseCode;
	private static long sLastId;
	private static final List<String> sRequests = new ArrayList<String>();
	/** The orders bought while paid. */
	private static final List<JSONObject> sOrders = new ArrayList<JSONObject>();

	private final Application mApp;

	private MarketBillingService(Application app)
	{
		mApp = app;
	}

	/** Makes the Market's billing service bindable in this test, unpaid and answering RESULT_OK. */
	public static void install(Application app)
	{
		sPaid = false;
		sResponseCode = RESULT_OK;
		sRequests.clear();
		sOrders.clear();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent(BIND).setPackage(PACKAGE),
			new ComponentName(PACKAGE, MarketBillingService.class.getName()),
			new MarketBillingService(app));
	}

	/** true: purchases go through and are reported as PURCHASED. */
	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	/** A code other than 0 (RESULT_OK) refuses every request with that code. */
	public static void setResponseCode(int responseCode)
	{
		sResponseCode = responseCode;
	}

	/** The BILLING_REQUEST of each request asked, in order. */
	public static List<String> requests()
	{
		return new ArrayList<String>(sRequests);
	}

	@Override
	public Bundle sendBillingRequest(Bundle request)
	{
		// API_VERSION is never read and PACKAGE_NAME is not checked against the caller, whereas
		// the Market answers an unsupported version or a wrong package with a developer error.
		String method = request.getString("BILLING_REQUEST");
		String app = request.getString("PACKAGE_NAME");
		sRequests.add(method);

		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", sResponseCode);
		if (sResponseCode != RESULT_OK || "CHECK_BILLING_SUPPORTED".equals(method))
			return response;

		long id = ++sLastId;
		response.putLong("REQUEST_ID", id);
		try
		{
			if ("REQUEST_PURCHASE".equals(method))
			{
				// This PendingIntent opens no checkout page, and the outcome is broadcast at once
				// from inside this call, whereas the Market reports it only after the user has
				// finished on its page.
				Intent page = new Intent(BROADCAST + "PURCHASE_PAGE").setPackage(PACKAGE);
				response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(mApp, (int) id, page, PendingIntent.FLAG_IMMUTABLE));
				respond(app, id, sPaid ? RESULT_OK : RESULT_USER_CANCELED);
				if (sPaid)
				{
					JSONObject order = new JSONObject()
						.put("notificationId", "notify" + id)
						.put("orderId", "order" + id)
						.put("packageName", app)
						.put("productId", request.getString("ITEM_ID"))
						.put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", PURCHASED)
						.putOpt("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
					sOrders.add(order);
					send(new Intent(BROADCAST + "IN_APP_NOTIFY").putExtra("notification_id", "notify" + id), app);
				}
			}
			else if ("GET_PURCHASE_INFORMATION".equals(method))
			{
				List<String> ids = Arrays.asList(request.getStringArray("NOTIFY_IDS"));
				JSONArray orders = new JSONArray();
				for (JSONObject order : sOrders)
					if (ids.contains(order.getString("notificationId")))
						orders.put(order);
				respond(app, id, RESULT_OK);
				purchaseStateChanged(app, request.getLong("NONCE"), orders);
			}
			else if ("RESTORE_TRANSACTIONS".equals(method))
			{
				respond(app, id, RESULT_OK);
				if (!sOrders.isEmpty())
					purchaseStateChanged(app, request.getLong("NONCE"), new JSONArray(sOrders));
			}
			else
				respond(app, id, RESULT_OK);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		return response;
	}

	private void respond(String app, long requestId, int responseCode)
	{
		send(new Intent(BROADCAST + "RESPONSE_CODE")
			.putExtra("request_id", requestId)
			.putExtra("response_code", responseCode), app);
	}

	private void purchaseStateChanged(String app, long nonce, JSONArray orders) throws JSONException
	{
		String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
		// The stand-in has no signing key: the signature is left empty.
		send(new Intent(BROADCAST + "PURCHASE_STATE_CHANGED")
			.putExtra("inapp_signed_data", data)
			.putExtra("inapp_signature", ""), app);
	}

	private void send(Intent intent, String app)
	{
		mApp.sendBroadcast(intent.setPackage(app));
	}
}
