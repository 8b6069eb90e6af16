// Stand-in for GMS Analytics' CampaignTrackingReceiver (not served by a registry): a receiver
// that ignores the install referrer broadcast.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is tracked or sent.
    }
}
