/*
 * Exercises Cross_JavaPurchase end to end through BillingService, PurchaseDatabase and the
 * MarketBillingService installed in the test application. Robolectric does not run started
 * services by itself, so run alternately idles the main looper and builds each started
 * BillingService until no start is left. Outcomes are read three ways: the engine's
 * Cross_iPurchase_EventPacker_Native calls, the rows left in the purchase store, and the request
 * names MarketBillingService recorded. store seeds rows before a test, and count reads them back
 * through a fresh connection.
 */
package com.cyrano.crossos_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.cyrano.billing.BillingService;
import com.cyrano.billing.Consts;
import com.cyrano.billing.PurchaseDatabase;
import com.cyrano.engine.NativeEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Billing as the engine calls it, with the Market's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Cross_JavaPurchaseTest
{
	private Application mApp;
	private Activity mActivity;
	private Cross_JavaPurchase mPurchase;

	@Before
	public void setUp()
	{
		NativeEngine.clear();
		mApp = RuntimeEnvironment.getApplication();
		MarketBillingService.install(mApp);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mPurchase = new Cross_JavaPurchase(mActivity);
	}

	@After
	public void tearDown()
	{
		// A test that already cleaned up sets mPurchase to null, so cleanup does not run twice.
		if (mPurchase != null)
			mPurchase.Cross_JavaPurchase_Cleanup(mActivity);
		// Delivers whatever the cleanup posted or started.
		run();
	}

	/** Android's part: delivers the broadcasts and runs the BillingService starts they make. */
	private void run()
	{
		// Capped at 20 rounds, so a chain of starts cannot loop forever.
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(mApp).getNextStartedService();
			if (started == null)
				return;
			// Each start command runs on a newly built service with start id 1.
			if (started.getComponent() != null) // bindService is recorded too, without one
				Robolectric.buildService(BillingService.class, started).create().startCommand(0, 1);
		}
	}

	/** What the engine heard, as "code product [payload]". */
	private static List<String> events()
	{
		List<String> out = new ArrayList<String>();
		for (NativeEngine.Call c : NativeEngine.calls("Cross_iPurchase_EventPacker_Native"))
			out.add(c.args[0] + " " + c.args[1] + (c.args[2] == null ? "" : " " + new String((byte[]) c.args[2])));
		return out;
	}

	private long count(String column, String value)
	{
		// Opens and closes its own connection each time, so the count sees what the code under
		// test stored.
		PurchaseDatabase db = new PurchaseDatabase(mApp);
		long n = db.countRows(column, value);
		db.close();
		return n;
	}

	private void store(boolean metadata, String... orderProductPayload)
	{
		PurchaseDatabase db = new PurchaseDatabase(mApp);
		// Without metadata, the store reports itself as empty or corrupted.
		if (metadata)
			db.writeMetadata();
		// Arguments come in threes: order id, product id, and payload or null. Every row is stored
		// as PURCHASED with a purchase time of 1.
		for (int i = 0; i < orderProductPayload.length; i += 3)
			db.updatePurchase(orderProductPayload[i], orderProductPayload[i + 1], Consts.PurchaseState.PURCHASED,
				1, orderProductPayload[i + 2] == null ? null : orderProductPayload[i + 2].getBytes());
		db.close();
	}

	@Test
	public void isAvailableWithTheMarket()
	{
		assertTrue(mPurchase.isAvailable());
		run();
		// The support check is sent only once run delivers the service start.
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED"), MarketBillingService.requests());
	}

	@Test
	public void notAvailableWhenTheMarketCannotBeBound()
	{
		shadowOf(mApp).declareActionUnbindable(MarketBillingService.BIND);
		assertFalse(mPurchase.isAvailable());
		// With the bind refused, the payment is refused at once rather than queued.
		assertFalse(mPurchase.requestPayment("x"));
	}

	@Test
	public void unpaidPurchaseFails()
	{
		assertTrue(mPurchase.requestPayment("x"));
		run();
		// The purchase is not paid by default, so it fails with code 1 for x, while the market's
		// page is still opened.
		assertEquals(Arrays.asList("1 x"), events());
		// the Market's purchase page was shown
		assertEquals(MarketBillingService.PACKAGE, shadowOf(mActivity).getNextStartedActivity().getPackage());
	}

	@Test
	public void paidPurchaseIsReportedAndStored()
	{
		MarketBillingService.setPaid(true);
		assertTrue(mPurchase.requestPayment("x"));
		run();
		assertEquals(Arrays.asList("0 x"), events());
		assertEquals(1, count("productId", "x"));
		// A paid purchase goes through request, fetch and confirm in that order, and the order is
		// stored as one row.
		assertEquals(Arrays.asList("REQUEST_PURCHASE", "GET_PURCHASE_INFORMATION", "CONFIRM_NOTIFICATIONS"),
			MarketBillingService.requests());
	}

	@Test
	public void storedPurchaseIsFlushedWithoutTheMarket()
	{
		// No metadata is written. o1 for x has a payload, and o2 for y has none.
		store(false, "o1", "x", "pay", "o2", "y", null);
		assertTrue(mPurchase.requestPayment("x"));
		run();
		// The stored purchase of x is reported with its payload and its row deleted, without
		// asking the market. y's row stays.
		assertEquals(Arrays.asList("0 x pay"), events());
		assertEquals(0, count("productId", "x"));
		assertEquals(1, count("productId", "y"));
		assertTrue(MarketBillingService.requests().isEmpty());
	}

	@Test
	public void restoreOnAFreshDatabaseRebuildsItAndAsksTheMarket()
	{
		// The market answers with an error, so the restore fails with code 4. The store is still
		// left with metadata.
		MarketBillingService.setResponseCode(Consts.ResponseCode.RESULT_ERROR.ordinal());
		assertTrue(mPurchase.restorePayments(mActivity));
		run();
		assertEquals(Arrays.asList("4 restore_failed"), events());
		assertEquals(Arrays.asList("RESTORE_TRANSACTIONS"), MarketBillingService.requests());
		PurchaseDatabase db = new PurchaseDatabase(mApp);
		assertFalse(db.isEmptyOrCorrupted());
		db.close();
	}

	@Test
	public void restoreReportsStoredPurchases()
	{
		store(true, "o1", "a", null, "o2", "b", "pay");
		assertTrue(mPurchase.restorePayments(mActivity));
		run();
		// Each stored row is reported with code 2, and then code 3 ends the restore. No row is
		// left whose state column reads 0.
		assertEquals(Arrays.asList("2 a", "2 b pay", "3 restore_done"), events());
		assertEquals(0, count("state", "0"));
		assertTrue(MarketBillingService.requests().isEmpty());
	}

	@Test
	public void timeoutFiresAfter20Seconds()
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		mPurchase.startTimeout();
		// 19999 ms pass with no event. The next millisecond reaches the 20 s mark.
		looper.idleFor(Duration.ofMillis(19999));
		assertTrue(events().isEmpty());
		looper.idleFor(Duration.ofMillis(1));
		assertEquals(Arrays.asList("1 restore_failed"), events());
	}

	@Test
	public void cancelStopsTheTimeoutAndPauseKeepsTheTimeLeft()
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		mPurchase.startTimeout();
		mPurchase.cancelTimeout();
		looper.idleFor(Duration.ofSeconds(30));
		assertTrue(events().isEmpty());

		mPurchase.startTimeout();
		// After 7 s the timer is paused, and 60 s of pause count for nothing. That leaves 13 s:
		// 12999 ms stay quiet, and the last millisecond fires.
		looper.idleFor(Duration.ofSeconds(7));
		mPurchase.pauseTimeout(true);
		looper.idleFor(Duration.ofSeconds(60));
		mPurchase.pauseTimeout(false);
		looper.idleFor(Duration.ofMillis(12999));
		assertTrue(events().isEmpty());
		looper.idleFor(Duration.ofMillis(1));
		assertEquals(Arrays.asList("1 restore_failed"), events());
	}

	@Test
	public void withTheObserverOffPurchasesAreStoredNotReported()
	{
		MarketBillingService.setPaid(true);
		// With the observer off, the paid purchase is still stored, but nothing reaches the
		// engine.
		mPurchase.enableObserver(false);
		mPurchase.requestPayment("x");
		run();
		assertTrue(events().isEmpty());
		assertEquals(1, count("productId", "x"));
	}

	@Test
	public void cleanupClosesTheDatabaseAndUnbinds()
	{
		mPurchase.isAvailable();
		run();
		mPurchase.Cross_JavaPurchase_Cleanup(mActivity);
		// Cleanup unbinds the single market connection, and afterwards requestPayment throws
		// IllegalStateException.
		assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
		assertThrows(IllegalStateException.class, () -> mPurchase.requestPayment("x"));
		// Set to null so tearDown does not clean up a second time.
		mPurchase = null;
	}

	@Test
	public void marketRefusalCanceledOrderAndBadDataAreHandled()
	{
		// The market refuses x. A broadcast then reports order o for y with state 1, and a second
		// broadcast carries unreadable data. x and y each get code 1, and the bad data adds no
		// event.
		MarketBillingService.setResponseCode(Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE.ordinal());
		mPurchase.requestPayment("x");
		String orders = "{\"orders\":[{\"orderId\":\"o\",\"productId\":\"y\",\"purchaseTime\":1,\"purchaseState\":1}]}";
		mApp.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).putExtra(Consts.INAPP_SIGNED_DATA, orders));
		mApp.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).putExtra(Consts.INAPP_SIGNED_DATA, "{bad"));
		run();
		assertEquals(Arrays.asList("1 x", "1 y"), events());
	}
}
