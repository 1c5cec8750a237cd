package com.zenvevio.glass.wxapi;

import com.zenvevio.glass.share.login.WxLoginActivity;

/**
 * The entry WeChat calls back with the login reply (WeChat looks for <package>.wxapi.WXEntryActivity).
 */
public class WXEntryActivity extends WxLoginActivity {
}
