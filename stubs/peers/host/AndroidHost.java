// Stands in for Android's binding of the app's own sync service, which Robolectric leaves out.
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.zenvevio.glass.sdk.framework.SyncService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {
    /**
     * Creates the manifest's SyncService and hands its binder to whoever binds
     * "&lt;package&gt;.SYNC_SERVICE", as DefaultSyncManager.bindSyncService does. Call before the app
     * binds (before GlassSdk.init or before LQApplication is created). Returns that binder.
     */
    public static IBinder serveSyncService(Application app) {
        Intent intent = new Intent(app.getPackageName() + ".SYNC_SERVICE").setPackage(app.getPackageName());
        // onBind runs here before any bind, where Android runs it at the first bind; every bind
        // gets this binder.
        IBinder binder = Robolectric.setupService(SyncService.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SyncService.class), binder);
        return binder;
    }
}
