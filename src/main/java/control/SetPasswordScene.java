/*
 * A Callable that sends one core request carrying the encoded password and returns the reply's
 * error code. It can be run directly or submitted to an executor.
 */
package control;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.concurrent.Callable;

import app.glass.core.GlassSdk;
import app.util.PasswordEncoder;
import glass.control.CoreModule;

/**
 * Sets the glasses password: core type 4 with the encoded password, the same form the bind with
 * password sends. Returns the reply's errorCode, 0 on success.
 */
public class SetPasswordScene implements Callable<Integer> {

    private final String password;

    public SetPasswordScene(String password) {
        this.password = password;
    }

    @Override
    public Integer call() throws Exception {
        SyncData req = new SyncData();
        req.putInt("type", 4);
        req.putString("password", PasswordEncoder.encode(password));
        // Reads -1 when the reply has no numeric errorCode. That way a missing field is never
        // mistaken for the success code 0.
        return CoreModule.getInstance(GlassSdk.getContext()).sendAndWait(req).getInt("errorCode", -1);
    }
}
