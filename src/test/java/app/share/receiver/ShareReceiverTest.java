/*
 * Checks that ShareReceiver posts a ShareEvent only while its host has an event poster. The test
 * class registers itself on the bus, sends two broadcasts, one before and one after setting the
 * poster, and expects exactly one event, naming the receiver.
 */
package app.share.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import app.eventbus.EventBus;
import app.eventbus.Subscribe;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareReceiverTest {
    private final List<ShareEvent> events = new ArrayList<>();

    @Subscribe
    public void onShare(ShareEvent event) {
        events.add(event);
    }

    @Test
    public void broadcastIsPostedWhileAPosterIsSet() {
        ReceiverHost host = new ReceiverHost();
        ShareReceiver receiver = new ShareReceiver(host);
        EventBus.getDefault().register(this);
        // The host has no poster yet, so this broadcast must post nothing.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent());
        // From here the receiver posts through the default bus, which this test is subscribed to.
        host.eventPoster = EventBus.getDefault();
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent());
        EventBus.getDefault().unregister(this);
        // Only the second broadcast may produce an event, and it must carry the receiver that
        // posted it.
        assertEquals(1, events.size());
        assertEquals(receiver, events.get(0).receiver);
    }
}
