/*
 * Forwards each Market broadcast the app receives to BillingService as a start command with the
 * same action and extras, and BillingService handles it there.
 */
package com.cyrano.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The manifest's receiver of the Market's broadcasts (RESPONSE_CODE, IN_APP_NOTIFY,
 * PURCHASE_STATE_CHANGED). A receiver can't bind the Market, so each broadcast, with its extras,
 * is handed on to BillingService as a started command.
 */
public class BillingReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // The explicit class makes the start reach BillingService, and putExtras then copies every
    // extra of the broadcast.
    Intent command = new Intent(intent.getAction(), null, context, BillingService.class);
    command.putExtras(intent);
    context.startService(command);
  }
}
