/*
 * A Gson-mapped Weixin token record: the open id, plus an access token and a refresh token that
 * each carry an absolute expiry in epoch seconds. It is stored under the snake_case keys given
 * here.
 */
package com.zenvevio.glass.share.login;

import com.google.gson.annotations.SerializedName;

class AuthToken {
    @SerializedName("openid")
    String openId;

    @SerializedName("access_token")
    String accessToken;

    @SerializedName("access_token_expire_time")
    long accessTokenExpireTime;

    @SerializedName("refresh_token")
    String refreshToken;

    @SerializedName("refresh_token_expire_time")
    long refreshTokenExpireTime;
}
