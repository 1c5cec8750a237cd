/*
 * Drives the QQ row of the account page through one bind and one unbind. It hosts
 * AccountManageFragment on a ShareBaseActivity and taps the row while unbound, which starts the
 * login activity. It runs that activity with the captured intent, then taps again while bound and
 * confirms the prompt. The share module is started before each test, and the main looper is idled
 * after each step so that work posted to it, such as fragment transactions, runs before the next
 * check.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.Preference;

import com.tencent.tauth.Tencent;
import com.zenvevio.glass.R;
import com.zenvevio.glass.share.ShareBaseActivity;
import com.zenvevio.glass.share.login.QQLoginActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.junit.Before;
import com.zenvevio.glass.app.main.Screen;
import android.app.Application;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QqAccountTest {
    @Before
    public void startShareModule() {
        Screen.startShareModule();
    }


    @Test
    public void qqLoginShowsNicknameAndLogoutUnbinds() {
        ActivityController<ShareBaseActivity> host = Robolectric.buildActivity(ShareBaseActivity.class).setup();
        AccountManageFragment page = new AccountManageFragment();
        host.get().startFragment(page);
        // Idling runs the pending fragment transaction; only after it does the page hold its child
        // preference list at index 0, which the cast below relies on.
        shadowOf(Looper.getMainLooper()).idle();
        QqAccountPreferenceFragment list = (QqAccountPreferenceFragment) page.getChildFragmentManager().getFragments().get(0);
        Preference qq = list.findPreference(list.getString(R.string.key_account_manage_QQ));
        assertEquals(list.getString(R.string.str_account_unbind), qq.getSummary());

        // Not bound: the tap opens the QQ login screen, which signs in and returns.
        list.onPreferenceTreeClick(qq);
        Intent login = shadowOf(host.get()).getNextStartedActivity();
        ActivityController<QQLoginActivity> loginScreen = Robolectric.buildActivity(QQLoginActivity.class, login).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loginScreen.get().isFinishing());
        // Pausing and resuming the host is what lets the row read the new login state; the same
        // Preference object is checked throughout, so its summary must change in place.
        host.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tencent.ACCOUNT_NICKNAME, qq.getSummary());

        // Bound: the tap asks to confirm, and confirming logs out.
        list.onPreferenceTreeClick(qq);
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt's positive button is looked up in the host activity's own view tree, so the
        // prompt has to be shown inside it.
        host.get().findViewById(R.id.prompt_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.str_account_unbind), qq.getSummary());
    }
}
