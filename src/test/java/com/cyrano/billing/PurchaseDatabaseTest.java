/*
 * Tests PurchaseDatabase on its own against a Robolectric application context. Each test opens the
 * store in setUp and closes it in tearDown, writes purchases, and then reads the row counts back.
 * The counts in each test assume the store starts empty.
 */
package com.cyrano.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's rules that billing rests on. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {
  private PurchaseDatabase mDb;

  @Before
  public void setUp() {
    mDb = new PurchaseDatabase(RuntimeEnvironment.getApplication());
  }

  @After
  public void tearDown() {
    mDb.close();
  }

  @Test
  public void storesPurchasedOrdersOnly() {
    mDb.updatePurchase("o1", "a", Consts.PurchaseState.PURCHASED, 1, null);
    mDb.updatePurchase("o2", "a", Consts.PurchaseState.CANCELED, 1, null);
    mDb.updatePurchase("o3", "a", Consts.PurchaseState.REFUNDED, 1, null);
    // Only the PURCHASED call leaves a row. The canceled and refunded orders for the same product
    // add nothing, so the count is 1, not 3.
    assertEquals(1, mDb.countRows("productId", "a"));
  }

  @Test
  public void countsAndDeletesRowsByOrderId() {
    mDb.updatePurchase("o1", "a", Consts.PurchaseState.PURCHASED, 1, null);
    mDb.updatePurchase("o2", "a", Consts.PurchaseState.PURCHASED, 1, null);
    mDb.updatePurchase("o3", "b", Consts.PurchaseState.PURCHASED, 1, null);
    assertEquals(2, mDb.countRows("productId", "a"));
    assertEquals(0, mDb.countRows("productId", "z"));
    // The list holds order ids, not product ids. Deleting o1 and o3 leaves only o2, so product a
    // drops from 2 to 1 and product b drops from 1 to 0.
    mDb.deleteRows(new ArrayList<String>(Arrays.asList("o1", "o3")));
    assertEquals(1, mDb.countRows("productId", "a"));
    assertEquals(0, mDb.countRows("productId", "b"));
  }

  @Test
  public void isEmptyOrCorruptedUntilMetadataIsWritten() {
    // A newly opened store reports itself as empty or corrupted, and writing the metadata clears
    // that state.
    assertTrue(mDb.isEmptyOrCorrupted());
    mDb.writeMetadata();
    assertFalse(mDb.isEmptyOrCorrupted());
  }
}
