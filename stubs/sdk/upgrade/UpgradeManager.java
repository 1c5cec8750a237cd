// Stand-in for the IoT SDK's upgrade manager. Without the vendor's OTA service no upgrade runs
// through it, so its state stays idle (0).
package upgrade;

import android.content.Context;

public class UpgradeManager {
    private static UpgradeManager instance;
    private int status;

    public static synchronized UpgradeManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    public int getStatus() {
        return status;
    }
}
