/*
 * Checks that the app's bus classes and subscriber annotations work as one bus. A single
 * subscriber is registered through one name and checked through another, and the test covers
 * delivery inside post, main-thread delivery of events posted from a background thread, and the
 * dropping of a main-thread delivery that was queued before unregister.
 */
package app.eventbus;

import android.os.Looper;

import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.event.ApConnectStateEvent;
import bus.OnEvent;
import events.GlassConnectionInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventBusTest {

    /**
     * Records each connection-state event and the thread it ran on, and writes an answer back into
     * the connection-info event it is given.
     */
    public static class Subscriber {
        final List<ApConnectStateEvent> received = new ArrayList<>();
        Thread deliveredOn;

        @OnEvent(threadMode = ThreadMode.MAIN)
        public void onApState(ApConnectStateEvent event) {
            received.add(event);
            deliveredOn = Thread.currentThread();
        }

        @Subscribe
        public void onConnectionInfo(GlassConnectionInfo info) {
            // The handler changes the posted object itself, which lets the poster see right away
            // that delivery happened inside post.
            info.ssid = "TONOT_1";
        }
    }

    /**
     * Posting from a new thread and joining it makes the post finish off the main thread, so the
     * MAIN delivery stays queued until the main looper runs.
     */
    private static void postFromBackground(Object event) throws InterruptedException {
        Thread thread = new Thread(() -> EventBus.getDefault().post(event));
        thread.start();
        thread.join();
    }

    @Test
    public void eventsCrossBusAndAnnotationNames() throws Exception {
        Subscriber subscriber = new Subscriber();
        AppEventBus.getDefault().register(subscriber);
        assertTrue(EventBus.getDefault().isRegistered(subscriber));

        // POSTING runs inside post, so the poster reads the answer right after it.
        GlassConnectionInfo info = new GlassConnectionInfo();
        EventBus.getInstance().post(info);
        assertEquals("TONOT_1", info.ssid);

        // MAIN posted off the main thread waits for the main looper.
        postFromBackground(new ApConnectStateEvent("TONOT_1", 273));
        // Nothing may arrive before the looper is idled, which shows the delivery was queued and
        // not run on the posting thread.
        assertTrue(subscriber.received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(273, subscriber.received.get(0).state);
        // The handler must have run on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), subscriber.deliveredOn);

        // Unregistering through a third name must remove the subscriber from the bus that every
        // name reaches.
        EventDispatcher.getDefault().unregister(subscriber);
        assertFalse(bus.AppEventBus.getDefault().isRegistered(subscriber));
    }

    @Test
    public void mainPostQueuedBeforeUnregisterIsDropped() throws Exception {
        Subscriber subscriber = new Subscriber();
        eventbus.AppEventBus.getDefault().register(subscriber);
        postFromBackground(new ApConnectStateEvent("TONOT_1", 274));
        // The event is already queued for the main looper when the subscriber is removed.
        EventBus.getDefault().unregister(subscriber);
        shadowOf(Looper.getMainLooper()).idle();
        // The queued delivery must find the subscriber gone and be skipped.
        assertTrue(subscriber.received.isEmpty());
    }
}
