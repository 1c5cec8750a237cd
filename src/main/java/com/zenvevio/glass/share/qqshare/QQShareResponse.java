/*
 * Reply to every upload request, with code and data from ApiResponse; UploadSlice carries flag (0
 * continue, 1 done), session, offset and slice size for the next step.
 */
package com.zenvevio.glass.share.qqshare;

import app.net.ApiResponse;

import com.google.gson.annotations.SerializedName;

public class QQShareResponse extends ApiResponse<QQShareResponse.UploadSlice> {

    public class UploadSlice {
        @SerializedName("flag")
        public int flag;

        @SerializedName("session")
        public String session;

        @SerializedName("offset")
        public int offset;

        @SerializedName("slice_size")
        public int sliceSize;
    }

}
