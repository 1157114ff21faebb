package com.cyrano.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 4)
public class BillingService extends Service {
    public class RequestPurchase { public final String mProductId = null; }
    public class RestoreTransactions {}
    public void setContext(Context context) { attachBaseContext(context); }
    public boolean checkBillingSupported() { return false; }
    public boolean requestPurchase(String productId, String developerPayload) { return false; }
    public boolean restoreTransactions() { return false; }
    public void unbind() {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
