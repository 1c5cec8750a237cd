/*
 * Exercises Qzone photo and video sharing against a local QzoneServer. Each test starts the share
 * module, sends the Qzone host to the server, installs the QQ package and registers the test on
 * the bus for picture progress, video progress and error events. Tests log in through
 * QQLoginActivity, start a share, then poll while idling the main looper until an event arrives,
 * and compare the server's stored file with the local one. tearDown unregisters the test and the
 * share core so the next test's core is the only one that handles a share.
 */
package app.share2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.zenvevio.glass.app.main.Screen;
import com.zenvevio.glass.share.login.QQLoginActivity;

import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.common.IOUtil;
import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.model.QzoneShareErrorEvent;
import app.model.QzoneShareRequest;
import app.model.PicShareProgressEvent;
import app.share.ShareCore;
import model.QzoneShareProgressEvent;
import qq.QqLoginRequest;
import qzone.QzoneServer;
import share.ShareStrings;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QzoneShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private QzoneServer server;
    private Activity activity;
    /**
     * These are written by MAIN-mode handlers, so they change only when the main looper is idled;
     * waitFor does that.
     */
    private PicShareProgressEvent picture;
    private QzoneShareProgressEvent video;
    private QzoneShareErrorEvent error;

    @Before
    public void setUp() throws Exception {
        Screen.startShareModule();
        server = new QzoneServer(1000);
        // The property is process-wide, and tearDown clears it.
        System.setProperty("host.h5.qzone.qq.com", server.url());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test registers only after setup, so it receives events from its own shares only.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // the next test's share core takes its place, so a share starts once
        EventBus.getDefault().unregister(ShareCore.getInstance());
        System.clearProperty("host.h5.qzone.qq.com");
        server.stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPicture(PicShareProgressEvent event) {
        picture = event;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideo(QzoneShareProgressEvent event) {
        video = event;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(QzoneShareErrorEvent event) {
        error = event;
    }

    @Test
    public void photoSharedAfterTheQqLoginItAskedFor() throws Exception {
        File photo = file("photo.jpg", 2500);
        QzoneShareRequest request = new QzoneShareRequest(activity);
        request.text = "my photo";
        request.picPaths = new ArrayList<>(Collections.singletonList(photo.getPath()));
        EventBus.getDefault().post(request);
        // A share made without a login starts QQLoginActivity; completing it there lets the queued
        // photo share go ahead.
        Robolectric.buildActivity(QQLoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup();

        waitFor(() -> picture != null && picture.finished);
        // The server keys stored files by checksum: photos and covers by MD5, videos by SHA-1, as
        // the lookups in these tests use.
        QzoneServer.StoredFile stored = server.file(IOUtil.getFileMd5(photo.getPath()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), stored.data);
        assertEquals("my photo", stored.description);
    }

    @Test
    public void videoAndItsCoverUploadedToTheEnd() throws Exception {
        logIn();
        File clip = file("clip.mp4", 4500);
        File cover = file("cover.jpg", 300);
        ShareCore.getInstance().getQqShareHelper().shareVideo(cover.getPath(), clip.getPath(), "my video", "");

        waitFor(() -> video != null && video.finished);
        QzoneServer.StoredFile stored = server.file(IOUtil.getFileSha1(clip.getPath()));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), stored.data);
        // The cover must be linked to the same upload session as the video it belongs to.
        assertEquals(stored.session, server.file(IOUtil.getFileMd5(cover.getPath())).videoSession);
    }

    @Test
    public void brokenOffVideoUploadResumesAtTheServersOffset() throws Exception {
        logIn();
        File clip = file("clip.mp4", 4500);
        File cover = file("cover.jpg", 300);
        // The server's breakAt is set to 2000 for a 4500-byte clip, and the first attempt must end
        // with an error event.
        server.breakAt = 2000;
        ShareCore.getInstance().getQqShareHelper().shareVideo(cover.getPath(), clip.getPath(), "my video", "");
        waitFor(() -> error != null);
        // The second share of the same clip must complete, and the stored bytes must equal the
        // whole file.
        ShareCore.getInstance().getQqShareHelper().shareVideo(cover.getPath(), clip.getPath(), "my video", "");

        waitFor(() -> video != null && video.finished);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), server.file(IOUtil.getFileSha1(clip.getPath())).data);
    }

    @Test
    public void unreachableServerGivesTheUploadErrorText() throws Exception {
        logIn();
        // This replaces the property set in setUp with a loopback address the test expects to be
        // unreachable, so the upload fails to connect.
        System.setProperty("host.h5.qzone.qq.com", "http://127.0.0.1:1");
        ShareCore.getInstance().getQqShareHelper().shareImage(file("photo.jpg", 100).getPath(), "", false, "");

        waitFor(() -> error != null);
        // The error must carry the app's upload-error string, not the raw exception text.
        assertEquals(app.getString(ShareStrings.uploadError), error.message);
    }

    private void logIn() {
        EventBus.getDefault().post(new QqLoginRequest(activity, false, null));
        Robolectric.buildActivity(QQLoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The login result arrives on the main looper, so it is idled before the helper is asked
        // whether it is logged in.
        idle();
        assertTrue(ShareCore.getQqHelper().isLoggedIn());
    }

    /**
     * Writes size random bytes to the cache directory. The random generator is seeded with the
     * size, so a given size always gives the same content and checksum.
     */
    private File file(String name, int size) throws Exception {
        File file = new File(app.getCacheDir(), name);
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms, idling the main looper each time, and fails with "timed out" once
        // 10000 ms have passed without the condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }
}
