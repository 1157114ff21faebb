package com.cyrano.crossos_android;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;

import com.cyrano.billing.BillingService;
import com.cyrano.billing.Consts;
import com.cyrano.billing.PurchaseDatabase;
import com.cyrano.billing.PurchaseObserver;
import com.cyrano.billing.ResponseHandler;

import java.util.ArrayList;

/**
 * Bridges in-app billing to native code: billing results and locally stored rows are forwarded as
 * numbered events through Cross_iPurchase_EventPacker_Native.
 */
public class Cross_JavaPurchase
{
	/**
	 * Event codes passed as iEventCode to the native side.
	 */
	static final int kTransactionStatePurchased    = 0;
	static final int kTransactionStateFailed       = 1;
	static final int kTransactionStateRestored      = 2;
	static final int kTransactionStateRestoreDone   = 3;
    static final int kTransactionStateRestoreFailed = 4;
    static final int kTransactionStateRefunded      = 5;
	static final int kTransactionStateTotal        = 6;
	private static final String TAG = "Cross_JavaPurchase";

	/**
	 * Timeout in milliseconds, as taken by Handler.postDelayed: 20000 ms is 20 seconds.
	 */
	private static final long TIMER_DEFAULT = 20000;
	/**
	 * Selects which pending rows doFlushTransactions reads and which event code each row is
	 * reported with.
	 */
	private static final int PURCHASES = 1;
	private static final int RESTORES = 2;
	private static final String DB_INITIALIZED = "db_initialized";

	/** The Purchase Observer. */
	private CrossPurchaseObserver mPurchaseObserver;
	/** The Billing Service. */
	private BillingService mBillingService;
	/** The Purchase Database. */
	private PurchaseDatabase mPurchaseDatabase;

	private long miTimerStart = 0;
	private long miTimerLeft = TIMER_DEFAULT;
	private boolean mbTimerPaused = false;

	private String mstrURL = null;

	/**
	 * Initialize this control.
	 */
	Cross_JavaPurchase(final Activity pActivity)
	{
		// Field initializers run before the constructor body, so mHandler already exists when the
		// observer is built.
		mPurchaseObserver = new CrossPurchaseObserver(pActivity, mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(pActivity);

        try
		{
    		mPurchaseDatabase = new PurchaseDatabase(pActivity);
        }
        catch (Exception e)
        {
            //Opening the db failed.
            //Fix this by nuking the old DB and recreating it.
            e.printStackTrace();

            // The open count is decremented and the file deleted before a fresh database is
            // created; if this second open also throws, the exception leaves the constructor.
            PurchaseDatabase.decrementOpenCount();
            PurchaseDatabase.nukeFile(pActivity);
            mPurchaseDatabase = new PurchaseDatabase(pActivity);
        }

		ResponseHandler.register(mPurchaseObserver);
	}

	/**
	 * CleanUp after ourselves
	 */
	public void Cross_JavaPurchase_Cleanup(final Activity pActivity)
	{
        mPurchaseDatabase.close();
		ResponseHandler.unregister(mPurchaseObserver);
		mBillingService.unbind();
	}

    public boolean isAvailable()
    {
	    return mBillingService.checkBillingSupported();
    }

	public void enableObserver(final boolean bNewState)
	{
		if(bNewState)
        	ResponseHandler.register(mPurchaseObserver);
		else
			ResponseHandler.unregister(mPurchaseObserver);
	}

	public boolean requestPayment(final String strProductID)
	{
		// When stored rows already exist for this product, they are reported from the database and
		// true is returned without contacting the billing service.
		if (mPurchaseDatabase.countRows("productId", strProductID) > 0)
		{
			doFlushTransactions(PURCHASES, strProductID);
			return true;
		}
		else
			return mBillingService.requestPurchase(strProductID, null);
	}

	public boolean restorePayments(final Activity pActivity)
	{
		// If we have no transactions, delete the
		// database and recreate it
		if (mPurchaseDatabase.isEmptyOrCorrupted())
		{
			// The database is closed before its file is deleted, then reinitialized in place with
			// fresh metadata; control then falls through to a full restore from the billing
			// service.
			mPurchaseDatabase.close();
			PurchaseDatabase.nukeFile(pActivity);

			mPurchaseDatabase.doInit(pActivity);
			mPurchaseDatabase.writeMetadata();
		}
		else if (mPurchaseDatabase.countRows("state",
						String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()))
				 > 0)
		{
			// Stored purchased rows answer the restore locally, and the billing service is not
			// asked.
			doFlushTransactions(RESTORES, null);
			return true;
		}

		return mBillingService.restoreTransactions();
	}

	/**
	 * Starts the timeout timer
	 * @return true if the timer was successfully started, false otherwise
	 */
	public boolean startTimeout()
	{
		boolean bRetVal = false;

		if (mHandler != null)
		{
			miTimerStart = System.currentTimeMillis();
			miTimerLeft = TIMER_DEFAULT;

			mbTimerPaused = false;

			// Removing any pending task first keeps at most one timeout queued, so a restart
			// always gets the full 20000 ms.
			mHandler.removeCallbacks(mUpdateTimerTask);
			mHandler.postDelayed(mUpdateTimerTask, miTimerLeft);

			bRetVal = true;
		}

		return bRetVal;
	}

	/**
	 * Cancels the timeout timer
	 * @return true if the timer was successfully cancelled, false otherwise
	 */
	public boolean cancelTimeout()
	{
		boolean bRetVal = false;

		if (mHandler != null)
		{
			mHandler.removeCallbacks(mUpdateTimerTask);

			miTimerStart = 0;
			miTimerLeft = TIMER_DEFAULT;

			mbTimerPaused = false;

			bRetVal = true;
		}

		return bRetVal;
	}

	/**
	 * Pauses the timeout timer
	 * @param bNewState The state to change the timer to (true = paused, false = resumed)
	 * @return true if the timer was successfully paused, false otherwise
	 */
	public boolean pauseTimeout(final boolean bNewState)
	{
		boolean bRetVal = false;

		if (mHandler != null)
		{
			if (bNewState)
			{
				// Remaining time shrinks by the time elapsed since start or last resume: pausing
				// 7000 ms after a start leaves 13000 ms for the resume.
				miTimerLeft -= (System.currentTimeMillis() - miTimerStart);
				miTimerStart = 0;

				mbTimerPaused = true;

				mHandler.removeCallbacks(mUpdateTimerTask);
			}
			else
			{
				miTimerStart = System.currentTimeMillis();

				mbTimerPaused = false;

				// Resuming posts the task again with only the remaining time.
				mHandler.postDelayed(mUpdateTimerTask, miTimerLeft);
			}

			bRetVal = true;
		}

		return bRetVal;
	}

	/**
	 * Runs once the timeout expires without being cancelled or paused, and reports
	 * "restore_failed" with event code kTransactionStateFailed.
	 */
	Runnable mUpdateTimerTask = new Runnable()
    {
		public void run()
		{
			_Cross_iPurchase_EventPacker_Native(kTransactionStateFailed, "restore_failed", null);
		}
	};
	/**
	 * Handler() binds to the Looper of the thread that constructs this object, and throws if that
	 * thread has none.
	 */
	private Handler mHandler = new Handler();

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
	 * messages to this application so that we can pass them on to the native side.
	 */
	private class CrossPurchaseObserver extends PurchaseObserver
    {
		public CrossPurchaseObserver(Activity pActivity, Handler handler)
		{
			super(pActivity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported)
		{
		}

		@Override
		public void onPurchaseStateChange(
										  final Consts.PurchaseState ePurchaseState,
										  final String strItemId,
										  final String strOrderId,
										  final long time,
										  final byte[] aDevPayload)
		{
			// NOTE: For our purposes, a refunded transaction is equivalent to a cancelled one.
			switch(ePurchaseState)
			{
				case PURCHASED:
					_Cross_iPurchase_EventPacker_Native(kTransactionStatePurchased, strItemId, aDevPayload);
					break;
				// Cancelled and refunded purchases are both reported as failed; any other state
				// sends no event.
				case CANCELED: // fall-through
				case REFUNDED:
					_Cross_iPurchase_EventPacker_Native(kTransactionStateFailed, strItemId, aDevPayload);
					break;
			}
		}

		@Override
		public void onRequestPurchaseResponse(
			  BillingService.RequestPurchase request,
			  Consts.ResponseCode responseCode)
		{
			// A RESULT_OK response sends no event from here.
			if (responseCode != Consts.ResponseCode.RESULT_OK)
			{
				if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
					_Cross_iPurchase_EventPacker_Native(kTransactionStateFailed, request.mProductId, null);
				else
					_Cross_iPurchase_EventPacker_Native(kTransactionStateFailed, request.mProductId, null);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
			  BillingService.RestoreTransactions request,
			  Consts.ResponseCode responseCode)
		{
			// Only a failed restore request is reported here.
			if (responseCode != Consts.ResponseCode.RESULT_OK)
				_Cross_iPurchase_EventPacker_Native(kTransactionStateRestoreFailed, "restore_failed", null);
		}
	}

	/**
	 * Each row is reported once and its row id collected; all collected rows are deleted in one
	 * call after the loop. If an exception stops the loop, no rows are deleted, so rows already
	 * reported are reported again by the next flush.
	 */
	private synchronized void doFlushTransactions(final int iWhich, final String strProductID)
	{
		//Retrieve all transactions that should be completed from the database
		Cursor cursor = null;
	
		if(iWhich == RESTORES)
			cursor = mPurchaseDatabase.queryPendingRestores();
		else if(iWhich == PURCHASES)
			cursor = mPurchaseDatabase.queryPendingPurchases(strProductID);

		//The purchases that have been successfully handled and should be deleted from the database
		ArrayList<String> aiDeleteUs = null;

		// A null cursor sends nothing, not even the restore_done event.
		if (cursor != null)
		{
			try
			{
				//Copy the cursor's data into a String array
				// ProductId,
				// DeveloperPayload,
				// State,
				// RowID
				int columnIndexProductID = 0;
		    	int columnIndexDevPayload = 0;
				int columnIndexState = 0;
				int columnIndexRowID = 0;

		        String strCurrentItemID = null;
				byte[] aCurrentDevPayload = null;
				int iCurrentState = 0;
				String strCurrentRowID = null;

				aiDeleteUs = new ArrayList<String>();

				columnIndexProductID = cursor.getColumnIndexOrThrow("productId");
		        columnIndexDevPayload = cursor.getColumnIndexOrThrow("developerPayload");
				columnIndexState = cursor.getColumnIndexOrThrow("state");
				columnIndexRowID = cursor.getColumnIndexOrThrow("_id");

				while(cursor.moveToNext())
				{
					strCurrentItemID = cursor.getString(columnIndexProductID);
		            aCurrentDevPayload = cursor.getBlob(columnIndexDevPayload);
					iCurrentState = cursor.getInt(columnIndexState);
					strCurrentRowID = cursor.getString(columnIndexRowID);

					if(iWhich == RESTORES)
						_Cross_iPurchase_EventPacker_Native(kTransactionStateRestored, strCurrentItemID, aCurrentDevPayload);
					else if(iWhich == PURCHASES)
						_Cross_iPurchase_EventPacker_Native(kTransactionStatePurchased, strCurrentItemID, aCurrentDevPayload);
					
					aiDeleteUs.add(strCurrentRowID);
				}
		
				mPurchaseDatabase.deleteRows(aiDeleteUs);
			}
			catch (Exception e)
			{
				// Errors are ignored; the cursor is still closed below
			}
			finally
			{
				cursor.close();

				// Sent from finally, so restore_done follows even when reading or deleting rows
				// failed.
				if(iWhich == RESTORES)
					_Cross_iPurchase_EventPacker_Native(kTransactionStateRestoreDone, "restore_done", null);
			}
		}
	}

	void _Cross_iPurchase_EventPacker_Native (final int iEventCode, final String strProductID, final byte[] aDevPayload)
	{
		// The native side receives an empty string instead of a null product id.
		Cross_iPurchase_EventPacker_Native(iEventCode, strProductID == null ? "" : strProductID, aDevPayload);
	}

	private native void Cross_iPurchase_EventPacker_Native (int iEventCode, String jstrProductID, byte[] aDevPayload);
}
