/*
 * Holds picture request items in a control_req list, which starts empty so items can be added at
 * once.
 */
package com.zenvevio.glass.share.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QQPicReqListBean implements Serializable {
    public List<QQPicReqItemBean> control_req;

    public QQPicReqListBean() {
        control_req = new ArrayList<>();
    }
}
