/*
 * Runs a WeChat login end to end. A local WeChatServer is built with the app id and secret from
 * string resources and put in place of the API host through a system property. Posting a
 * WxLoginRequest on the EventBus starts an activity, and WXEntryActivity is built from that
 * intent. WeChatApp then answers the next launched intent, and the reply reaches the entry screen
 * through newIntent. Order matters: each getNextStartedActivity call takes the next launched
 * intent in turn.
 */
package com.zenvevio.glass.share.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zenvevio.glass.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.junit.Before;
import com.zenvevio.glass.app.main.Screen;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.eventbus.EventBus;
import qq.QqLoginCallback;
import request.WxLoginRequest;
import share.StringIds;
import wechat.WeChatApp;
import wechat.WeChatServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WxLoginTest {
    @Before
    public void startShareModule() {
        // The share module is started before each test, ahead of the request posted on the event
        // bus.
        Screen.startShareModule();
    }

    private WeChatServer server;

    @After
    public void tearDown() {
        // The host property is cleared and the server stopped after each test, so later tests do
        // not reach this server.
        System.clearProperty("host.api.weixin.qq.com");
        server.stop();
    }

    @Test
    public void wxLoginExchangesTheCodeForTheUsersToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new WeChatServer(app.getString(StringIds.wxAppId), app.getString(StringIds.wxAppSecret));
        System.setProperty("host.api.weixin.qq.com", server.url());
        WeChatApp.install(app);
        Activity asking = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array lets the anonymous callback hand the open id back to the test.
        String[] openId = new String[1];

        EventBus.getDefault().post(new WxLoginRequest(asking, new QqLoginCallback() {
            @Override
            public void onLoginSuccess(String id, String accessToken) {
                openId[0] = id;
            }
        }));
        // The first launched intent is the one the login request produced; it becomes the entry
        // activity's start intent.
        Intent entry = shadowOf(app).getNextStartedActivity();
        ActivityController<WXEntryActivity> screen = Robolectric.buildActivity(WXEntryActivity.class, entry).setup();
        // WeChatApp answers the intent the entry screen launched next.
        new WeChatApp(server).answer(app, shadowOf(app).getNextStartedActivity());
        // The intent launched by that answer is handed to the already-created entry screen as a
        // new intent.
        screen.newIntent(shadowOf(app).getNextStartedActivity());
        // Polls for up to 5 s of wall time, idling the main looper every 20 ms so the callback can
        // run.
        for (long end = System.currentTimeMillis() + 5000; openId[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(server.openId(), openId[0]);
        // The entry screen must finish itself once the login result is delivered.
        assertTrue(screen.get().isFinishing());
    }
}
