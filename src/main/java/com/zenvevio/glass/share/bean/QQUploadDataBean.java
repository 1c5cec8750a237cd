/*
 * A serializable flat holder for one media upload request: uin, appid, session, offset, data and
 * cmd, all Strings and all null by default.
 */
package com.zenvevio.glass.share.bean;

import java.io.Serializable;

public class QQUploadDataBean implements Serializable {
    /**
     * QQ上传媒体的bean
     * 	control_req[0].uin
     * 	control_req[0].appid
     * 	control_req[0].session
     * 	control_req[0].offset
     * 	control_req[0].data
     * 	control_req[0].cmd
     *
     */
    public String uin;
    public String appid;
    public String session;
    public String offset;
    public String data;
    public String cmd;
}
