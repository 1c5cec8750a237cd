/*
 * Checks that log lines from several logging entry points end up in one file in the configured
 * folder. Only lines at or above the set level are kept, each in "level letter/tag: message" form.
 * The file is named by the configured prefix and suffix around eight digits. Logger settings are
 * static, so tearDown restores them for other tests.
 */
package log;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.util.BitmapUtils;
import logging.LoggerConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoggerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Config, level and enabled are reset after each test because they persist in static
        // state.
        Logger.setConfig(null);
        Logger.setLevel(Logger.VERBOSE);
        Logger.setEnabled(true);
    }

    @Test
    public void writesLinesAtOrAboveLevelIntoConfiguredDir() throws Exception {
        File dir = new File(temp.getRoot(), "logs");
        Logger.setConfig(new LoggerConfig(dir.getPath(), "Lq", ".olog"));
        Logger.setLevel(2);
        // Logging is turned off here, yet the asserts below still expect lines in the file.
        Logger.setEnabled(false);

        // A null bitmap makes saveJpeg return false and write an E line under the tag BitmapUtil.
        assertFalse(BitmapUtils.saveJpeg(null, new File(dir, "x.jpg")));
        com.zenvevio.glass.logging.Logger.debug("Test", "below level");
        app.log.Logger.info("Test", "imported %d files", 3);
        LogUtil.e("Test", "failed: %s", new IllegalStateException("boom"));

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Lq\\d{8}\\.olog"));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("E/BitmapUtil: bmp or file is null"));
        assertTrue(text.contains("I/Test: imported 3 files"));
        assertTrue(text.contains("E/Test: failed: java.lang.IllegalStateException: boom\njava.lang.IllegalStateException: boom"));
        assertFalse(text.contains("below level"));
    }
}
