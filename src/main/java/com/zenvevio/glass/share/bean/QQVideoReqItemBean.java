/*
 * A serializable request item for a QQ album video upload, with the same Token, Env and
 * string-field layout as the picture bean. It adds asy_upload and keeps a flatter BizReq with no
 * nested extension objects. The constructor creates token, biz_req and env, so callers can fill
 * nested fields directly.
 */
package com.zenvevio.glass.share.bean;

import java.io.Serializable;

public class QQVideoReqItemBean implements Serializable {
    /**
     * QQ相册请求视频的bean
     * 	control_req.token.type
     * 	control_req.token.data
     * 	control_req.token.appid
     * 	control_req.token.ext_key
     * 	control_req.check_type
     * 	control_req.appid
     * 	control_req.session
     * 	control_req.uin
     * 	control_req.cmd
     * 	control_req.file_len
     * 	control_req.checksum
     * 	control_req.asy_upload 0为同步上传 1为异步上传
     * 	control_req.biz_req.sPicDesc 描述
     * 	control_req.biz_req.iAlbumTypeID 上传到的相册id
     * 	control_req.biz_req.iUploadTime
     * 	control_req.biz_req.iIsNew 是否为新的视频
     * 	control_req.env.refer
     */

    public QQVideoReqItemBean (){
        token = new Token();
        biz_req = new BizReq();
        env = new Env();
    }

    public Token token;
    public String check_type;
    public String appid;
    public String cmd;
    public String session;
    public String uin;
    public String file_len;
    public String checksum;
    /**
     * Held as a String, so a caller must set it to "0" or "1" text, not to a number.
     */
    public String asy_upload;
    public BizReq biz_req;
    public Env env;

    public class Token {
        public String type;
        public String data;
        public String appid;
        public String ext_key;
    }

    public class BizReq {
        public String sPicDesc;
        public String iAlbumTypeID;
        public String iUploadTime;
        /**
         * The only numeric field in these beans. It defaults to 0 unless a caller sets it.
         */
        public int iIsNew;
    }

    public class Env {
        public String refer;
    }
}
