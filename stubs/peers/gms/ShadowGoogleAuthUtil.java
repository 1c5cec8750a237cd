package gms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stands in for Google sign-in through Play services: a Google account on the phone gets an OAuth
 * token for any scope; an unknown account name fails.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                // Built from name and scope alone, with no server call, so a pair always gets the
                // same token.
                return "ya29." + UUID.nameUUIDFromBytes((accountName + scope).getBytes());
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
