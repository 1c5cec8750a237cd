/*
 * Holds video request items in a control_req list, which starts empty so items can be added at
 * once.
 */
package com.zenvevio.glass.share.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QQVideoReqListBean implements Serializable {
    public List<QQVideoReqItemBean> control_req;

    public QQVideoReqListBean() {
        control_req = new ArrayList<>();
    }
}
