/*
 * Keeps a local SQLite history of purchase orders, plus a metadata table whose 'initialized' row
 * marks the file as set up. All instances share one static helper and one writable connection,
 * governed by a shared open count. The constructor or doInit raises the count and opens the
 * database on the first open, and close lowers it and closes the helper at zero.
 * isEmptyOrCorrupted decides whether writeMetadata must run. Orders are upserted by order ID
 * through updatePurchase, read back by the two query methods and removed with deleteRows.
 */
package com.cyrano.billing;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;

public class PurchaseDatabase {
  
  // DatabaseHelper implementation.
  private class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      createPurchaseTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // The history table is dropped and rebuilt, discarding every stored order; the metadata
      // table is left as it is.
      if (newVersion != 1) {
        Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
  
        db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
        createPurchaseTable(db);
      }
    }
    
    private void createPurchaseTable(SQLiteDatabase db) {
      // Because the order ID is the primary key, the replace in insertOrder overwrites any earlier
      // row for the same order instead of adding a second one.
      db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
                 + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
                 + HISTORY_STATE_COL + " INTEGER, "
                 + HISTORY_PRODUCT_ID_COL + " TEXT, "
                 + HISTORY_DEVELOPER_PAYLOAD_COL + " BLOB, "
                 + HISTORY_PURCHASE_TIME_COL + " INTEGER"
                 + ")");
    }    
  }
  
  private static final String TAG = "Cross_PurchaseDatabase";

  // Database properties.
  private static final String DATABASE_NAME = "trickypurchase.db";
  /**
   * Raising this number makes the helper call onUpgrade on the next open, which drops and
   * recreates the history table.
   */
  private static final int DATABASE_VERSION = 1;
  
  /**
   * The helper's onCreate does not build this table; only writeMetadata creates it.
   */
  private static final String METADATA_TABLE_NAME = "cross_metadata";
  private static final String METADATA_KEY_COL = "key";
  private static final String METADATA_VALUE_COL = "value";
  private static final String METADATA_INIT_FIELD_NAME = "initialized";

  // Table properties.
  private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
  /**
   * The order ID column is named _id, which is the column name Android's CursorAdapter expects.
   */
  public static final String HISTORY_ORDER_ID_COL = "_id";
  public static final String HISTORY_PRODUCT_ID_COL = "productId";
  public static final String HISTORY_STATE_COL = "state";
  public static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
  public static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";  

  // Database instances.
  private static DatabaseHelper mDatabaseHelper;
  /**
   * This is static, so every instance works on the connection opened by the first doInit.
   */
  private static SQLiteDatabase mDb;
  
  public PurchaseDatabase(Context context) {
	    doInit(context);
	}
  
  public void doInit(Context context) {
      // Every call raises the shared count; the call that moves it from 0 to 1 builds the shared
      // helper and opens the writable database that all instances use.
      if (mDbCount ++ == 0) { 
          // Only create when hasn't already been created, and we haven't closed yet.
    	  mDatabaseHelper = new DatabaseHelper(context);
    	  mDb = mDatabaseHelper.getWritableDatabase();
      }
  }
  
  /**
   * This lowers the shared count without closing the helper, so the next doInit that takes the
   * count from 0 to 1 builds a new helper and connection.
   */
  public static void decrementOpenCount() {
      mDbCount --;
  }
  
  public void close() {
      // Only the call that brings the count to zero closes the helper; mDb still holds its old
      // reference until doInit reassigns it.
      if ( --mDbCount == 0 ) {
    	  mDatabaseHelper.close();
      }
  }
  
  
  public SQLiteDatabase getDatabase() { return mDb; }
  
  /**
   * Returns true if integrity_check does not report "ok", if the metadata table lacks exactly one
   * initialized='true' row, or on any SQLiteException. On a fresh file, the metadata query throws
   * "no such table", so the method returns true.
   */
  public boolean isEmptyOrCorrupted() {
    Cursor res = null;
    try {
    	res = mDb.rawQuery("PRAGMA integrity_check", null);  
      if (res == null) {
          return true;
      }
      res.moveToNext();
      
    	// Ensure the database doesn't contain a corrupted table or 
      // that the database hasn't been initialized.
      if (!res.getString(0).equalsIgnoreCase("ok")) {
          res.close();
          return true;
      }  
      res.close();
      
      res = mDb.query(METADATA_TABLE_NAME, new String[] { METADATA_KEY_COL, METADATA_VALUE_COL },
                          METADATA_KEY_COL + "='" + METADATA_INIT_FIELD_NAME 
                          + "' AND " + METADATA_VALUE_COL + "='true'",
                          null, null, null, null);
      
      // The key column is the primary key, so a count of 1 means the flag row exists with value
      // 'true'.
      if (res.getCount() != 1) { res.close(); return true; }      
    }catch (SQLiteException e) {
      if (res != null) {
          res.close();
      }
      return true;
    }
    res.close();
    return false;
  }

  /**
   * CREATE TABLE here has no IF NOT EXISTS, so it throws if the table is already there. Call it
   * only when the metadata table is absent, as on a new file.
   */
  public void writeMetadata() {
    // This table only holds the 'initialized' flag.
    mDb.execSQL("CREATE TABLE " + METADATA_TABLE_NAME + "(" 
                + METADATA_KEY_COL + " TEXT PRIMARY KEY, "
                + METADATA_VALUE_COL + " TEXT"
                + ")");
    
    // Set the initialized metadata field.
    mDb.execSQL("INSERT INTO " + METADATA_TABLE_NAME + "(" + METADATA_KEY_COL + "," + METADATA_VALUE_COL + ") " +
                "VALUES ('initialized','true')");
} 

  private void insertOrder(String orderId, String productId, Consts.PurchaseState purchaseState, long purchaseTime, byte[] developerPayload) {        
      ContentValues values = new ContentValues();
      values.put(HISTORY_ORDER_ID_COL, orderId);
      values.put(HISTORY_PRODUCT_ID_COL, productId);
      // Storing the ordinal means that reordering Consts.PurchaseState would change the meaning of
      // stored rows and of the PURCHASED filter in queryPendingRestores.
      values.put(HISTORY_STATE_COL, purchaseState.ordinal());
      values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
      values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);      
      mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
  }
  
  public synchronized void updatePurchase(String orderId, String productId, Consts.PurchaseState purchaseState, long purchaseTime, byte[] developerPayload) {
      // For these states, any row already stored for the order is left unchanged.
      if ( purchaseState == Consts.PurchaseState.CANCELED || purchaseState == Consts.PurchaseState.REFUNDED ) {
          // Do not insert canceled or refunded orders.
          return;
      }
      insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload);
  }
  
  // For restores
  public Cursor queryPendingRestores() {
      // Restore everything with purchase state 'PURCHASED'
      String p_query = "SELECT * FROM " + PURCHASE_HISTORY_TABLE_NAME
              + " WHERE " + HISTORY_STATE_COL + "=" + Consts.PurchaseState.PURCHASED.ordinal();

      
      // The caller owns the returned cursor and must close it.
      return mDb.rawQuery(p_query, null);
  }
  
  // For pending purchases
  public Cursor queryPendingPurchases(String productId) {
      return mDb.rawQuery("SELECT * FROM " + PURCHASE_HISTORY_TABLE_NAME + " WHERE " + HISTORY_PRODUCT_ID_COL + "=?", new String[] { productId });
  }
          
  /**
   * Deletes purchase entries with the given order IDs from the local history table.
   */
  public synchronized void deleteRows(ArrayList<String> oList) {    
      // One bound placeholder per order ID.
      StringBuffer strBuf = new StringBuffer("(");
      // Three IDs give "(?, ?, ?)", matching the arguments bound by execSQL below.
      for (int i = 0; i < oList.size(); i++) {
          strBuf.append(i == 0 ? "?" : ", ?");
      }
      strBuf.append(')');
      String strQuery = "DELETE FROM " + PURCHASE_HISTORY_TABLE_NAME + " WHERE " 
          + HISTORY_ORDER_ID_COL 
          + " IN " 
          + strBuf.toString();
          
      mDb.execSQL(strQuery, oList.toArray());
  }  
  
  /**
   * Counts occurrences of keys with the specified value.
   */
  public long countRows(String strArgLhs, String strArgRhs) {
      long l = 0;
      // The column name is placed into the SQL text after escapeSql, while the value is bound. For
      // example, countRows(HISTORY_PRODUCT_ID_COL, "x") counts the rows whose productId is x.
      String p_query = "SELECT COUNT(*) FROM " + PURCHASE_HISTORY_TABLE_NAME
              + " WHERE " + StringEscapeUtils.escapeSql(strArgLhs) + "=?";
      
      Cursor cursor = mDb.rawQuery(p_query, new String[] { strArgRhs });
      if (cursor == null) {
          l = 0;
      } else { 
          // COUNT(*) returns one row even when nothing matches, so the cursor holds a value, 0 in
          // that case.
          cursor.moveToFirst();
          // We should only have one value in the resulting cursor (the count).
          l = cursor.getLong(0); 
          cursor.close();
      }
      return l;
  }
  
  /**
   * Deletes the purchase database file.
   */
  public static void nukeFile( final Activity a ) {
	  // The file is removed by path; the shared helper, connection and open count are not touched.
	  a.getDatabasePath(DATABASE_NAME).delete();
  }
  
  /**
   * Static and starting at 0, this count is shared by doInit, close and decrementOpenCount across
   * all instances.
   */
  private static int mDbCount;
}
