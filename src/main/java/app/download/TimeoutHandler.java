/*
 * Handler-based repeating timer. startTimer replaces any pending tick, and each tick calls the
 * listener on the looper and then re-arms itself when period is positive.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Calls the listener after the delay and then every period on its looper, until stopTimer.
 */
public class TimeoutHandler extends Handler {

    public interface TimeoutListener {
        void onTimeout();
    }

    private static final int MSG_TIMEOUT = 1;

    private final TimeoutListener listener;
    private long period;

    public TimeoutHandler(Looper looper, TimeoutListener listener) {
        super(looper);
        this.listener = listener;
    }

    public void startTimer(long delay, long period) {
        // A period of 0 or less gives a single tick after delay.
        this.period = period;
        removeMessages(MSG_TIMEOUT);
        sendEmptyMessageDelayed(MSG_TIMEOUT, delay);
    }

    public void stopTimer() {
        removeMessages(MSG_TIMEOUT);
    }

    @Override
    public void handleMessage(Message msg) {
        listener.onTimeout();
        // The timer re-arms after the listener returns, so a stopTimer called inside onTimeout is
        // followed by a new tick being scheduled anyway.
        if (period > 0) {
            sendEmptyMessageDelayed(MSG_TIMEOUT, period);
        }
    }
}
