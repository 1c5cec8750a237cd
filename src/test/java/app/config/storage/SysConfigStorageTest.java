/*
 * Checks that values written through DataCenter's operator reach the database table on flush.
 * After writing, a second SysConfigStorage opened on a new helper reads them back, so values held
 * only in the first instance's memory would not pass.
 */
package app.config.storage;

import android.content.Context;
import android.os.Looper;

import com.zenvevio.glass.common.core.DataCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SysConfigStorageTest {

    @Test
    public void valuesReachTheTableOnFlush() {
        Context context = RuntimeEnvironment.getApplication();
        DataCenter.getInstance().init(context);
        DataCenter.getOperator().putLong(288, 1234L);
        DataCenter.getOperator().putInt(277, 1);
        // The same key is written twice, so the later value 2 must be the one stored.
        DataCenter.getOperator().putInt(277, 2);
        DataCenter.getOperator().flush();

        // A separate instance has none of the first one's in-memory values, so it can only see
        // what the flush wrote to the table.
        SysConfigStorage fresh = new SysConfigStorage(new CommonDbHelper(context), Looper.getMainLooper());
        assertEquals(1234L, fresh.getLong(288, 0L));
        assertEquals(2, fresh.getInt(277, 0));
    }
}
