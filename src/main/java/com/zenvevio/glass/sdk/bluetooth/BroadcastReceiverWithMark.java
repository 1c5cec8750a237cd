/*
 * BroadcastReceiver that does nothing when it receives an intent and holds a private marked flag
 * that starts as false.
 */
package com.zenvevio.glass.sdk.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiverWithMark extends BroadcastReceiver {
    private boolean marked = false;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
