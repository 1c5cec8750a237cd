/*
 * Constant string resource ids for the connect error, default error and default signature
 * messages.
 */
package res;

import com.zenvevio.glass.R;

public class AppStrings {
    public static final int CONNECT_ERROR = R.string.str_connect_error;
    public static final int DEFAULT_ERROR = R.string.str_default_error;
    public static final int DEFAULT_SIGNATURE = R.string.str_default_signature;
}
