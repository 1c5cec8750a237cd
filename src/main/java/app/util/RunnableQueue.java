/*
 * Collects runnables, and runAll runs them in insertion order and then clears them, all under the
 * list's lock.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

public class RunnableQueue {
    final List<Runnable> runnables = new ArrayList<>();

    public void add(Runnable runnable) {
        synchronized (runnables) {
            runnables.add(runnable);
        }
    }

    public void runAll() {
        synchronized (runnables) {
            if (runnables.size() == 0) return;
            int size = runnables.size();
            for (int i = 0; i < runnables.size(); i++) {
                runnables.get(i).run();
            }
            // A runnable added from inside runAll, on the same thread that already holds the lock,
            // still runs because the loop rereads the size. The size check then throws before
            // clear is reached.
            if (size != runnables.size()) throw new RuntimeException("can't add runnable to list when it call all runnable!");
            runnables.clear();
        }
    }
}
