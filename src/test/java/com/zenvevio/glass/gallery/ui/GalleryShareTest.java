/*
 * Tests the gallery share panel without the main app. setUp repeats the app's start-up steps and
 * starts a local QzoneServer, which a system property names in place of the QZone web host. It
 * also marks the QQ app as installed and opens a bare Host activity that Screen reads. The panel
 * is opened from the video player or directly with photo paths; panel() finds it in the fragment
 * tree, and shareToQzone walks through the login, the text and the mobile-data prompt. Each test
 * checks the bytes the server stored against the local file, and tearDown unregisters the share
 * core and stops the server.
 */
package com.zenvevio.glass.gallery.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;

import com.zenvevio.glass.app.LqGlassEventReceiver;
import com.zenvevio.glass.app.main.Screen;
import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.plugin.externalshare.Plugin;
import com.zenvevio.glass.share.login.QQLoginActivity;
import com.zenvevio.glass.app.main.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import app.common.AppProperties;
import app.common.IOUtil;
import app.eventbus.EventBus;
import app.glass.core.GlassSdk;
import app.promptres.IdRes;
import app.resources.IdResources;
import app.share.ShareCore;
import app.share.ViewIds;
import app.storage.StoragePaths;
import glass.GlassUtils;
import glass.storage.GlassMediaItem;
import qzone.QzoneServer;

/**
 * The share panel as the video player opens it (and with photos): QZone share after the QQ login
 * it asks for, and the system share sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private QzoneServer server;
    private Host host;
    private Screen screen;
    private File mediaDir;

    // LQApplication's start-up steps the panel rests on (the glasses' SDK starts once per process).
    @Before
    public void setUp() throws Exception {
        // Properties go into the app's external files directory, as a path string.
        AppProperties.init(app, app.getExternalFilesDir(null).getPath());
        DataCenter.getInstance().init(app);
        new Plugin().init();
        // GlassSdk initialises once per process, so later tests reuse the first test's SDK; init
        // runs only while the SDK has no context yet.
        if (GlassSdk.getContext() == null) {
            GlassSdk.getInstance().init(app, new LqGlassEventReceiver());
        }
        GlassUtils.ensureDirectory(StoragePaths.volatileCacheDir);
        // This is the same media folder GalleryTest uses, under shared storage.
        mediaDir = new File(Environment.getExternalStorageDirectory(), "Tonot/glass_medias");
        GlassSdk.getInstance().setMediaSavePath(mediaDir.getPath());
        server = new QzoneServer(1000);
        // The property is set per test and cleared in tearDown, so it lives exactly as long as the
        // server it names.
        System.setProperty("host.h5.qzone.qq.com", server.url());
        // A PackageInfo named com.tencent.mobileqq makes the QQ app look installed to the shadow
        // package manager.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        // Screen wraps this activity, which was built without the app's start-up.
        screen = new Screen(Robolectric.buildActivity(Host.class).setup());
        host = (Host) screen.activity();
    }

    @After
    public void tearDown() throws Exception {
        // the next test's share core takes its place, so a share starts once
        EventBus.getDefault().unregister(ShareCore.getInstance());
        System.clearProperty("host.h5.qzone.qq.com");
        server.stop();
    }

    private File media(String name, int size) throws Exception {
        File file = new File(mediaDir, name);
        byte[] data = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size. For example,
        // 4500 always produces the same clip.mp4 content, while other sizes produce other content.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    /** The player of an imported video, its share button pressed. */
    private GalleryShareFragment shareFromPlayer(File video) throws Exception {
        GlassMediaItem item = new GlassMediaItem();
        // The row is inserted as an imported video, with type 2 and load state 2, as GalleryTest
        // stores its video rows.
        item.setMediaType(2);
        item.setRawPath(video.getPath());
        item.setRemoteName(video.getName());
        item.setLoadState(2);
        GlassSdk.getMediaStorage().insertMedias(Collections.singletonList(item), false);
        // The player shadow needs media info for this path before it can prepare. MediaInfo(4000,
        // 0) gives a 4000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        Bundle bundle = new Bundle();
        bundle.putString("video_path", video.getPath());
        bundle.putBoolean("video_loop", false);
        host.startFragmentForResult(IdResources.videoRequest, VideoFragment.class, bundle);
        Screen.idle();
        // a first tap brings back the controls the player hid
        Screen.until(() -> {
            // The click is repeated on every round because a single tap may only restore the
            // controls; until stops as soon as panel() finds the panel.
            host.findViewById(IdResources.shareButton).performClick();
            return panel() != null;
        });
        return panel();
    }

    /** The open panel, on the screen or held by the player. */
    private GalleryShareFragment panel() {
        // Each top-level fragment is checked along with its direct children only. A
        // GalleryShareFragment child takes the page's place, so the panel is found whether the
        // player holds it or it stands alone.
        for (Fragment page : host.getSupportFragmentManager().getFragments()) {
            for (Fragment fragment : page.getChildFragmentManager().getFragments()) {
                // If no child matches, page stays the top-level fragment, which is then tested
                // itself.
                page = fragment instanceof GalleryShareFragment ? fragment : page;
            }
            if (page instanceof GalleryShareFragment) {
                return (GalleryShareFragment) page;
            }
        }
        return null;
    }

    /** QZone in the panel, the QQ login it asks for, the text, send (on mobile data: confirmed). */
    private void shareToQzone(String text) throws Exception {
        screen.click("QZone");
        // the QQ login stays from an earlier test of this class
        Intent login = shadowOf(host).getNextStartedActivity();
        // When a login was started, the login activity is run from that very intent, so the share
        // goes on as logged in.
        if (login != null) {
            Robolectric.buildActivity(QQLoginActivity.class, login).setup();
            Screen.idle();
        }
        // type needs the panel's text field to be showing.
        screen.type(text);
        host.findViewById(ViewIds.sendButton).performClick();
        // In this environment, send always shows the mobile-data prompt, so the test must confirm
        // it before the upload starts.
        screen.waitFor("You are on mobile data. Share anyway?");
        host.findViewById(IdRes.positiveButton).performClick();
    }

    @Test
    public void videoSharedToQzoneFromThePlayer() throws Exception {
        File video = media("clip.mp4", 4500);
        DataSource source = DataSource.toDataSource(video.getPath());
        // The metadata gives a 320 by 240 clip lasting 4000 ms. The frame sits at 2_000_000 µs,
        // which is 2 s, the middle of the clip.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(source, 2_000_000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        GalleryShareFragment panel = shareFromPlayer(video);
        // The seek bar is taken before sharing, because the panel closes at the end and panel()
        // then returns null.
        SeekBar progress = panel.getView().findViewById(ViewIds.seekBar);

        shareToQzone("my video");
        // The panel closes once the share ends, and by then the progress must read 100.
        Screen.until(() -> panel() == null);
        assertEquals(100, progress.getProgress());
        assertEquals("Shared successfully", ShadowToast.getTextOfLatestToast());
        // The server keys uploaded videos by the SHA-1 of the file's content.
        assertArrayEquals(Files.readAllBytes(video.toPath()), server.file(IOUtil.getFileSha1(video.getPath())).data);
    }

    @Test
    public void photoSharedToQzoneFromThePanel() throws Exception {
        File photo = media("photo.jpg", 2500);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("share_pic_paths", new ArrayList<>(Collections.singletonList(photo.getPath())));
        host.startFragmentForResult(273, GalleryShareFragment.class, bundle);
        Screen.idle();
        // The panel must be open once idle returns; otherwise panel() is null and getView throws.
        SeekBar progress = panel().getView().findViewById(ViewIds.seekBar);

        shareToQzone("my photo");
        Screen.until(() -> panel() == null);
        assertEquals(100, progress.getProgress());
        // Photos are keyed by MD5, unlike videos, and the stored description must be the text
        // typed in the panel.
        QzoneServer.StoredFile stored = server.file(IOUtil.getFileMd5(photo.getPath()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), stored.data);
        assertEquals("my photo", stored.description);
    }

    @Test
    public void videoToTheSystemShareSheet() throws Exception {
        // No metadata is set here; the system share path needs only the file.
        shareFromPlayer(media("clip.mp4", 100));
        screen.click("More");
        // The chooser wraps the real SEND intent in its EXTRA_INTENT extra.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("clip.mp4"));
    }
}
