/*
 * A serializable request item for a QQ album picture upload. Its fields mirror the nested
 * control_req keys listed in the constructor's Javadoc. Every value is held as a String, including
 * the numeric and flag fields, and each one stays null until a caller sets it. The constructor and
 * BizReq create all the nested objects up front, so a caller can go straight to paths like
 * biz_req.stExtendInfo.mapParams.vid without null checks.
 */
package com.zenvevio.glass.share.bean;

import java.io.Serializable;

public class QQPicReqItemBean implements Serializable {
    /**
     * QQ相册请求的bean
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
     * 	control_req.biz_req.sPicDesc 描述
     * 	control_req.biz_req.iAlbumTypeID 上传到的相册id
     * 	control_req.biz_req.iUploadTime
     * 	control_req.biz_req.iNeedFeeds 是否要同步到空间1为需要 0为不需要
     * 	control_req.biz_req.stExtendInfo.mapParams.vid
     * 	control_req.biz_req.stExternalMapExt.is_pic_video_mix_feeds
     * 	control_req.biz_req.stExternalMapExt.is_client_upload_cover
     * 	control_req.env.refer
     *
     * 	control_req[0].biz_req.stExtendInfo.mapParams.vid
     * VidForAppid
     * 	control_req[0].biz_req.stExternalMapExt.is_client_upload_cover
     * 1: 客户端自己上传一张封面图， 0： 服务器抠第一帧作为默认封面
     * 	control_req[0].biz_req.stExternalMapExt.is_pic_video_mix_feeds
     * 1: 视频分享摇一摇， 0： 不是
     */
    public QQPicReqItemBean () {
        // The three nested objects are built here, so a fresh bean never has a null token, biz_req
        // or env.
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
    public BizReq biz_req;
    public Env env;

    /**
     * Token, BizReq and Env are non-static inner classes, so creating one outside this class needs
     * an enclosing bean, for example bean.new Token().
     */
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
        public String iNeedFeeds;
        /**
         * Both extension objects are created when their field is set up, so the two-level paths
         * under BizReq can be written right away.
         */
        public ExtendInfo stExtendInfo = new ExtendInfo();
        public ExternalMapExt stExternalMapExt = new ExternalMapExt();

        public class ExtendInfo {
            public MapParams mapParams = new MapParams();

            public class MapParams {
                public String vid;
            }
        }

        public class ExternalMapExt {
            public String is_pic_video_mix_feeds;
            public String is_client_upload_cover;
        }
    }

    public class Env {
        public String refer;
    }
}
