/*
 * String ids for the share errors: no network and upload failure.
 */
package share;

import com.zenvevio.glass.R;

public class ShareStrings {
    public static final int noNetwork = R.string.str_share_no_network;
    public static final int uploadError = R.string.str_share_upload_error;
}
