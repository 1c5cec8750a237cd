/*
 * String ids for the auth canceled and failed messages, plus the wx app id and secret, both kept
 * as string resources.
 */
package share;

import com.zenvevio.glass.R;

public class StringIds {
    public static final int authCanceled = R.string.str_auth_canceled;
    public static final int authFailed = R.string.str_auth_failed;
    public static final int wxAppId = R.string.wx_app_id;
    public static final int wxAppSecret = R.string.wx_app_secret;
}
