/*
 * Reads the default signature through the Robolectric application's resources and builds a
 * SceneQueue from it; the test fails if the constructor throws or leaves the queue's client field
 * null.
 */
package net.bravotix;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import res.AppStrings;

/** Bonding stores the default signature when the glasses send none; the queue must accept it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultCertificateTest {
    @Test
    public void defaultSignatureBuildsTheTrustedClient() {
        String cert = RuntimeEnvironment.getApplication().getString(AppStrings.DEFAULT_SIGNATURE);
        assertNotNull(new SceneQueue(cert).client);
    }
}
