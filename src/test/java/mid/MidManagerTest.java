/*
 * Checks where MidManager saves a mid with and without permissions. Cached singletons are cleared
 * first, so the manager sees this test's application. Without write permissions a save leaves both
 * guarded stores empty, yet the manager still returns the new mid. After WRITE_SETTINGS and
 * WRITE_EXTERNAL_STORAGE are granted, the same mid is read from the settings, secondary and
 * preference stores.
 */
package mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import settings.SystemSettingsHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MidManagerTest {
    @Test
    public void midIsSavedToEachStoreItMayWriteAndReadBack() throws Exception {
        // Singletons made by earlier tests hold an earlier test's application.
        for (Class<?> type : new Class<?>[] {MidManager.class, SystemSettingsHelper.class}) {
            // Both classes must keep a static field named "instance"; otherwise getDeclaredField
            // throws and the test fails here.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        MidManager manager = MidManager.getInstance(app);
        MidStore[] guarded = {new SystemSettingsMidStore(app), new SecondaryMidStore(app)};
        // Before any save the manager reports "0".
        assertEquals("0", manager.getMidRecord().getMid());

        manager.saveMid("d4e5");
        // Without the permissions, both guarded stores still load null after a save.
        assertNull(guarded[0].load());
        assertNull(guarded[1].load());
        assertEquals("d4e5", manager.getMidRecord().getMid());

        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        manager.saveMid("a1b2c3");
        // The preference store is checked together with the two guarded stores once the
        // permissions are granted.
        for (MidStore store : new MidStore[] {guarded[0], guarded[1], new PreferenceMidStore(app)}) {
            assertEquals("a1b2c3", store.load().getMid());
        }
        assertEquals("a1b2c3", manager.getMidRecord().getMid());
    }
}
