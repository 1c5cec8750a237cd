/*
 * Forwards each received broadcast as a ShareEvent through its host's eventPoster, and drops it
 * when no poster is set.
 */
package app.share.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ShareReceiver extends BroadcastReceiver {

    final ReceiverHost host;

    ShareReceiver(ReceiverHost host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (host.eventPoster == null) {
            return;
        }

        host.eventPoster.post(new ShareEvent(this));
    }

}
