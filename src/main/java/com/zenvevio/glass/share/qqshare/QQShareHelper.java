/*
 * Uploads a picture, or a video followed by its cover picture, to a remote slice-upload service,
 * and reports progress and errors as EventBus events. Each upload begins with a control request
 * that carries the file's checksum and size. The reply either says the server already holds the
 * file (flag 1) or gives a session, a start offset and a slice size (flag 0). Slices are then read
 * one at a time on a single-thread executor, Base64-encoded and posted, and each reply, handled on
 * the main thread, queues the next read until a reply reports flag 1. For a video, the finished
 * upload's session becomes the cover's video id, and uploadedCount and totalCount span both files
 * so one progress count covers the pair. A non-zero code, a null reply, an unknown flag in a slice
 * reply or a request failure shuts the executor down and posts QzoneShareErrorEvent.
 */
package com.zenvevio.glass.share.qqshare;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import retrofit2.HttpException;

import com.google.gson.Gson;
import com.zenvevio.glass.share.bean.QQPicReqItemBean;
import com.zenvevio.glass.share.bean.QQPicReqListBean;
import com.zenvevio.glass.share.bean.QQUploadDataBean;
import com.zenvevio.glass.share.bean.QQVideoReqItemBean;
import com.zenvevio.glass.share.bean.QQVideoReqListBean;

import app.common.AppProperties;
import app.common.IOUtil;
import app.common.WifiUtil;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import app.eventbus.EventBus;

import glass.GlassUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import log.Logger;

import app.model.QzoneShareErrorEvent;
import model.QzoneShareProgressEvent;
import app.model.QzoneShareStartEvent;
import app.model.PicShareProgressEvent;

import app.net.ApiClient;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import app.share.ShareCore;
import share.ShareStrings;

public class QQShareHelper {

    /**
     * Built by ApiClient from UploadApi; every send method skips its request when this is null.
     */
    private UploadApi api;
    /**
     * Has one worker thread, so slice reads run strictly one after another and the shared
     * FileInputStream is never read from two threads at once. getExecutor creates it lazily and
     * again after shutdownExecutor stops it, so a later share can run.
     */
    private ExecutorService executor;
    /**
     * Requests in flight, created on first use. cancelAll unsubscribes them, isUploading checks
     * whether any are held, and the onCompleted of every observer empties the whole list.
     */
    private List<Subscription> subscriptions;
    /**
     * Application context taken once from AppProperties, used for the network check and the error
     * texts.
     */
    private Context context;
    /**
     * Shared by a video and its cover. startVideoUpload resets it to 0; when the server already
     * holds the video, it is set to the full video slice count. After that it rises by one for
     * each accepted video or cover slice.
     */
    private int uploadedCount;  // 已经上传的切片数量
    /**
     * Video slices plus cover slices, set in startVideoUpload or onVideoControlResponse; plain
     * picture uploads leave it untouched.
     */
    private int totalCount;  // 切片总数

    /**
     * Creates the service proxy and caches the context; no executor or subscription list exists
     * until first use.
     */
    public QQShareHelper() {
        api = ApiClient.getInstance().createService(UploadApi.class);
        context = AppProperties.getInstance().getContext();
    }

    /**
     * Returns the current executor, or a new single-thread one when none exists yet or
     * shutdownExecutor stopped the last one. A stopped executor would reject new tasks, so every
     * queue call goes through here.
     */
    private ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Queues one read of up to sliceSize bytes from the shared stream, then passes the Base64 text
     * to sendPicSliceReq with the same index and offset. Each read moves the stream position, so
     * slices must be read in order; the single-thread executor and the reply-driven chain keep
     * that order.
     */
    private void readPicSlice(final int index, final int offset, final int sliceSize,
            final int fileSliceCount, final String session, final FileInputStream inputStream, final boolean isCover) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int readByte;
                try {
                    byte[] buffer = new byte[sliceSize];
                    // read can return fewer bytes than asked: for a 2500-byte file and slice size
                    // 1000, the third read returns 500.
                    readByte = inputStream.read(buffer, 0, sliceSize);
                    if (readByte != -1) {
                        if (isCover) {
                            Logger.debug("QQShareHelper", "video cover data sliceSize: %d, readByte: &d", sliceSize,
                                readByte);
                        } else {
                            Logger.debug("QQShareHelper", "normal pic data sliceSize: %d, readByte: &d", sliceSize,
                                readByte);
                        }
                        // Encodes only the bytes read, so a short last slice carries none of the
                        // buffer's unused tail; NO_WRAP keeps the text on one line inside the JSON
                        // body.
                        String data = Base64.encodeToString(buffer, 0, readByte, Base64.NO_WRAP);
                        sendPicSliceReq(index, offset, readByte, session, data, inputStream, fileSliceCount, isCover);
                    } else {
                        // -1 means the stream is exhausted: nothing is sent and no event is
                        // posted.
                        GlassUtils.closeQuietly(inputStream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The read is queued behind any waiting task, so it runs only after the task that called
        // it has returned.
        getExecutor().execute(runnable);
    }

    /**
     * Video counterpart of readPicSlice with the same read, encode and end-of-stream rules. The
     * slice goes to uploadVideoSlice, and the cover path is carried along so the cover can follow
     * the last video slice.
     */
    private void readVideoSlice(final int index, final int offset, final int sliceSize,
            int fileSliceCount, String session, FileInputStream inputStream, String coverPath) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int readBytes;
                try {
                    byte[] buffer = new byte[sliceSize];
                    readBytes = inputStream.read(buffer, 0, sliceSize);
                    if (readBytes != -1) {
                        Logger.debug("QQShareHelper", "video data sliceSize: %d, readByte: %d", sliceSize, readBytes);
                        String data = Base64.encodeToString(buffer, 0, readBytes, Base64.NO_WRAP);
                        uploadVideoSlice(index, offset, readBytes, session, data, inputStream, fileSliceCount, coverPath);
                    } else {
                        GlassUtils.closeQuietly(inputStream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        getExecutor().execute(runnable);
    }

    /**
     * Runs on the executor. It counts video and cover slices at the server's slice size, opens the
     * video, moves past the offset and queues the first read with index 0. That read is queued
     * rather than run inline, so it starts after this task returns.
     */
    private void startVideoUpload(final int offset, final int sliceSize, final String session,
            final String videoPath, final String coverPath) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                File videoFile;
                FileInputStream inputStream;
                int fileSliceCount;
                int coverSliceCount;

                // Rejects a negative offset and a zero slice size, which calcSliceCount would
                // divide by. Returning here ends the upload with no event.
                if (offset < 0 || sliceSize == 0) {
                    return;
                }

                if (TextUtils.isEmpty(videoPath)) {
                    return;
                }

                videoFile = new File(videoPath);
                fileSliceCount = calcSliceCount(sliceSize, videoPath);
                coverSliceCount = calcSliceCount(sliceSize, coverPath);
                // Example: at slice size 1000, a 2500-byte video and an 800-byte cover give 3 + 1
                // = 4.
                totalCount = fileSliceCount + coverSliceCount;
                try {
                    inputStream = new FileInputStream(videoFile);
                    // A resumed upload goes on at the server's offset, past the bytes it already holds.
                    inputStream.skip(offset);
                    // Progress restarts at 0 of totalCount before the first video slice.
                    uploadedCount = 0;
                    readVideoSlice(0, offset, sliceSize, fileSliceCount, session, inputStream, coverPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        getExecutor().execute(runnable);
    }

    /**
     * Picture counterpart of startVideoUpload: the same checks, skip and first read, but it counts
     * only this file's slices and leaves the shared counters as they are, so a cover adds to the
     * counts its video set.
     */
    private void startPicUpload(final int offset, final int sliceSize, final String session,
            final String filePath, final boolean isCover) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                File file;
                FileInputStream inputStream;
                int fileSliceCount;

                // Same guards as in startVideoUpload, and for the same reason.
                if (offset < 0 || sliceSize == 0) {
                    return;
                }

                if (TextUtils.isEmpty(filePath)) {
                    return;
                }

                file = new File(filePath);
                // fileSliceCount travels with every slice so that a plain picture's progress is
                // reported against its own total.
                fileSliceCount = calcSliceCount(sliceSize, filePath);
                try {
                    inputStream = new FileInputStream(file);
                    inputStream.skip(offset);
                    readPicSlice(0, offset, sliceSize, fileSliceCount, session, inputStream, isCover);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        getExecutor().execute(runnable);
    }

    /**
     * 计算上传切片的总次数
     */
    private int calcSliceCount(int sliceSize, String filePath) {
        // Ceiling division of the file size by the slice size: 2500 bytes at 1000 gives 2 full
        // slices plus one for the 500-byte rest, so 3, while exactly 2000 gives 2. A file size of
        // 0 gives 0. sliceSize must not be 0, or the modulo below throws.
        long fileSize = IOUtil.getFileSize(filePath);
        long remain;
        // This local hides the totalCount field; the method writes no shared state.
        int totalCount = 0;
        if (fileSize != 0) {
            remain = fileSize % sliceSize;
            if (remain != 0) {
                totalCount = Long.valueOf(fileSize / sliceSize).intValue() + 1;
            } else {
                totalCount = Long.valueOf(fileSize / sliceSize).intValue();
            }
        }

        return totalCount;
    }

    /**
     * Opens a picture upload. After a network check and a start event, it sends a control request
     * keyed by the file's MD5 and size, and PicControlObserver handles the reply. A non-empty
     * videoId marks the picture as that video's cover, both in the request body and in how the
     * reply is handled.
     */
    private void sendPicControlReq(String path, String picSynopsis, boolean isFirst, String session, final String videoId) {
        // Without a network, only an error event with the no-network text is posted; no start
        // event comes before it.
        if (!WifiUtil.isNetworkAvailable(context)) {
            EventBus.getInstance().post(
                    new QzoneShareErrorEvent(context.getString(ShareStrings.noNetwork)));
            return;
        }
        EventBus.getInstance().post(new QzoneShareStartEvent());
        String md5 = IOUtil.getFileMd5(path);
        long fileSize = IOUtil.getFileSize(path);
        // An unreadable or empty file ends the share here, after the start event and with no error
        // event.
        if (TextUtils.isEmpty(md5) || fileSize <= 0) {
            return;
        }
        String url = buildPicControlUrl(md5);

        QQPicReqItemBean controlReq = createPicReqItem(md5, fileSize, picSynopsis, isFirst, session, videoId);
        // createPicReqItem returns null when the account is not logged in; this also ends quietly
        // after the start event.
        if (controlReq == null) {
            return;
        }

        QQPicReqListBean reqList = new QQPicReqListBean();
        reqList.control_req.add(controlReq);
        // The HTTP call runs on the io scheduler, and the reply is delivered on the main thread,
        // where the observers run.
        if (api != null) {
            Logger.debug("QQShareHelper", "doPicConReq, md5: %s", controlReq.checksum);
            Subscription subscription = api.sendPicControl(url, reqList)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new PicControlObserver(path, videoId));
            addSubscription(subscription);
        }
    }

    /**
     * 获取图片上传控制的url
     */
    private String buildPicControlUrl(String md5) {
        return "https://h5.qzone.qq.com/webapp/json/sliceUpload/FileBatchControl/" + md5;
    }

    /**
     * Posts one picture slice, with the index in the URL path and the offset in the body. The
     * observer keeps every argument so that the reply handler can queue the next slice at offset +
     * sliceByte with the same stream.
     */
    private void sendPicSliceReq(final int index, final int offset, final int sliceByte, final String session,
            final String data, final FileInputStream inputStream, final int fileSliceCount, final boolean isCover) {
        String url = buildPicSliceUrl(String.valueOf(index));

        QQUploadDataBean dataBean = new QQUploadDataBean();
        // Uses the logged-in account's uin; no login check is made at this step.
        dataBean.uin = ShareCore.getQqHelper().getUin();
        dataBean.appid = "openid_photo";
        dataBean.cmd = "FileUpload";
        dataBean.session = session;
        // The file position of this slice's first byte, as decimal text: for 1000-byte slices from
        // offset 0, slices 0, 1 and 2 send 0, 1000 and 2000.
        dataBean.offset = String.valueOf(offset);
        dataBean.data = data;
        if (api != null) {
            // The subscription below is added from the executor thread, because this method is
            // reached from inside readPicSlice's task.
            Logger.debug("QQShareHelper", "doPicDataReq, offset: %s", dataBean.offset);
            Subscription subscription = api.uploadSlice(url, dataBean)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new PicSliceObserver(index, offset, sliceByte, fileSliceCount, session, inputStream, isCover));
            addSubscription(subscription);
        }
    }

    private String buildPicSliceUrl(String index) {
        return "https://h5.qzone.qq.com/webapp/json/sliceUpload/FileUpload/" + index;
    }

    /**
     * Video counterpart of sendPicSliceReq, with the video app id, command and endpoint. It is
     * called from readVideoSlice's task on the executor thread.
     */
    private void uploadVideoSlice(final int index, final int offset, final int sliceByte, final String session,
            final String data, final FileInputStream inputStream, int fileSliceCount, final String coverPath) {
        String url = buildVideoSliceUrl(String.valueOf(index));

        QQUploadDataBean dataBean = new QQUploadDataBean();
        dataBean.uin = ShareCore.getQqHelper().getUin();
        dataBean.appid = "openid_video";
        dataBean.cmd = "FileUploadVideo";
        dataBean.session = session;
        dataBean.offset = String.valueOf(offset);
        dataBean.data = data;
        if (api != null) {
            Logger.debug("QQShareHelper", "doVideoDataReq, offset: %s", dataBean.offset);
            Subscription subscription = api.uploadSlice(url, dataBean)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new VideoSliceObserver(index, offset, sliceByte, session, inputStream, fileSliceCount, coverPath));
            addSubscription(subscription);
        }
    }

    private String buildVideoSliceUrl(String index) {
        return "https://h5.qzone.qq.com/webapp/json/sliceUpload/FileUploadVideo/" + index;
    }

    /**
     * coverPath is the cover picture and videoPath is the video. The video is identified by SHA-1, the
     * same value the control URL ends with.
     */
    public void shareVideo(String coverPath, String videoPath, String picSynopsis, String session) {
        if (!WifiUtil.isNetworkAvailable(context)) {
            EventBus.getInstance().post(
                    new QzoneShareErrorEvent(context.getString(ShareStrings.noNetwork)));
            return;
        }
        EventBus.getInstance().post(new QzoneShareStartEvent());
        String sha1 = IOUtil.getFileSha1(videoPath);
        long videoSize = IOUtil.getFileSize(videoPath);
        // Both checks end quietly after QzoneShareStartEvent has been posted.
        if (TextUtils.isEmpty(sha1) || videoSize <= 0) {
            return;
        }
        String url = buildPicControlUrl(sha1);

        // Returns null when the account is not logged in, which also ends quietly.
        QQVideoReqItemBean controlReq = createVideoReqItem(sha1, videoSize, picSynopsis, session);
        if (controlReq == null) {
            return;
        }

        QQVideoReqListBean reqList = new QQVideoReqListBean();
        reqList.control_req.add(controlReq);
        // VideoControlObserver passes the reply to onVideoControlResponse on the main thread.
        if (api != null) {
            Logger.debug("QQShareHelper", "doVideoConReq, sha1: %s", controlReq.checksum);
            Subscription subscription = api.sendVideoControl(url, reqList)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new VideoControlObserver(videoPath, coverPath));
            addSubscription(subscription);
        }
    }

    /**
     * Carries one picture slice's position, size and stream to onPicSliceResponse. Its onCompleted
     * empties the whole subscription list, not just this request's entry.
     */
    private class PicSliceObserver implements Observer<QQShareResponse> {

        private int index;
        private int offset;
        private String session;
        private FileInputStream inputStream;
        private int fileSliceCount;
        private boolean isCover;
        private int sliceByte;

        public PicSliceObserver(int index, int offset, int sliceByte, int fileSliceCount,
                String session, FileInputStream inputStream, boolean isCover) {
            this.index = index;
            this.offset = offset;
            this.sliceByte = sliceByte;
            this.fileSliceCount = fileSliceCount;
            this.session = session;
            this.inputStream = inputStream;
            this.isCover = isCover;
        }

        @Override
        public void onCompleted() {
            clearSubscriptions();
        }

        @Override
        public void onError(Throwable e) {
            handleError(e);
        }

        @Override
        public void onNext(QQShareResponse qqShareResponse) {
            onPicSliceResponse(qqShareResponse, index, offset, sliceByte, session, inputStream, fileSliceCount, isCover);
        }
    }

    /**
     * Carries one video slice's position, size, stream and cover path to onVideoSliceResponse;
     * request failures go to handleError.
     */
    private class VideoSliceObserver implements Observer<QQShareResponse> {

        private int index;
        private int offset;
        private String session;
        private FileInputStream inputStream;
        private String coverPath;
        private int sliceByte;
        private int fileSliceCount;

        public VideoSliceObserver(int index, int offset, int sliceByte, String session, FileInputStream inputStream,
                int fileSliceCount, String coverPath) {
            this.index = index;
            this.offset = offset;
            this.sliceByte = sliceByte;
            this.fileSliceCount = fileSliceCount;
            this.session = session;
            this.inputStream = inputStream;
            this.coverPath = coverPath;
        }

        @Override
        public void onCompleted() {
            clearSubscriptions();
        }

        @Override
        public void onError(Throwable e) {
            handleError(e);
        }

        @Override
        public void onNext(QQShareResponse qqShareResponse) {
            onVideoSliceResponse(qqShareResponse, index, offset, sliceByte, session, inputStream, fileSliceCount, coverPath);
        }
    }

    /**
     * Passes the picture path and the optional video id to onPicControlResponse, where the id
     * decides whether the picture is uploaded as a cover.
     */
    private class PicControlObserver implements Observer<QQShareResponse> {

        private String path;
        private String videoId;

        public PicControlObserver(String path, String videoId) {
            this.path = path;
            this.videoId = videoId;
        }

        @Override
        public void onCompleted() {
            clearSubscriptions();
        }

        @Override
        public void onError(Throwable e) {
            handleError(e);
        }

        @Override
        public void onNext(QQShareResponse qqShareResponse) {
            onPicControlResponse(qqShareResponse, path, videoId);
        }

    }

    /**
     * Passes both paths to onVideoControlResponse so the cover can be started once the video is
     * done or already present.
     */
    private class VideoControlObserver implements Observer<QQShareResponse> {

        private String videoPath;
        private String coverPath;

        public VideoControlObserver(String videoPath, String coverPath) {
            this.videoPath = videoPath;
            this.coverPath = coverPath;
        }

        @Override
        public void onCompleted() {
            clearSubscriptions();
        }

        @Override
        public void onError(Throwable e) {
            handleError(e);
        }

        @Override
        public void onNext(QQShareResponse qqShareResponse) {
            onVideoControlResponse(qqShareResponse, videoPath, coverPath);
        }
    }

    /**
     * flag 0 opens the channel at the server's offset and slice size. flag 1 means the server
     * already holds the video, so all video slices are reported as uploaded and the cover follows. A non-zero code or a
     * null response stops the executor and posts an error with no text.
     */
    private void onVideoControlResponse(QQShareResponse qqShareResponse, String videoPath, String coverPath) {
        if (qqShareResponse != null) {
            // Every reply is logged as JSON before it is examined.
            Logger.info("QQShareHelper", new Gson().toJson(qqShareResponse));
            if (qqShareResponse.getCode() == 0) {
                QQShareResponse.UploadSlice data = qqShareResponse.getData();
                // A success code with no data, or a flag other than 0 or 1, stops here with no
                // event.
                if (data != null) {
                    if (data.flag == 0) {
                        // 创建视频上传通道
                        startVideoUpload(data.offset, data.sliceSize, data.session, videoPath, coverPath);
                    } else if (data.flag == 1) {
                        // Example: at slice size 1000, a 2500-byte video and an 800-byte cover
                        // give uploadedCount 3 and totalCount 4, so progress jumps to 3 of 4
                        // before the cover starts.
                        uploadedCount = calcSliceCount(data.sliceSize, videoPath);
                        totalCount = uploadedCount + calcSliceCount(data.sliceSize, coverPath);
                        EventBus.getInstance().post(new QzoneShareProgressEvent(uploadedCount, totalCount, false));
                        // The control reply's session is passed as videoId, which makes
                        // sendPicControlReq upload the picture as a cover linked to that video.
                        sendPicControlReq(coverPath, null, false, null, data.session);
                    }
                }
            } else {
                //如果出错，关闭线程
                shutdownExecutor();
                EventBus.getInstance().post(
                        new QzoneShareErrorEvent(null));
            }
        } else {
            //如果出错，关闭线程
            shutdownExecutor();
            EventBus.getInstance().post(
                    new QzoneShareErrorEvent(null));
        }
    }

    /**
     * Flag 0 counts the slice and queues the next read; flag 1 counts the final slice and hands
     * over to the cover; any other flag, a non-zero code or a null reply closes the stream, stops
     * the executor and posts an error with no text.
     */
    private void onVideoSliceResponse(QQShareResponse qqShareResponse, int index, int offset, int sliceByte, String session,
            FileInputStream inputStream, int fileSliceCount, String coverPath) {
        if (qqShareResponse != null) {
            Logger.info("QQShareHelper", new Gson().toJson(qqShareResponse));
            if (qqShareResponse.getCode() == 0) {
                QQShareResponse.UploadSlice data = qqShareResponse.getData();
                // A success code with no data ends the chain with no event.
                if (data != null) {
                    if (data.flag == 0) {
                        this.uploadedCount++;
                        // The next read asks for sliceByte bytes, the size of the slice just sent.
                        // readVideoSlice only queues the read, so the progress event below is
                        // usually posted before that read runs.
                        readVideoSlice(index + 1, offset + sliceByte, sliceByte, fileSliceCount, session,
                                inputStream, coverPath);
                        EventBus.getInstance().post(new QzoneShareProgressEvent(uploadedCount, totalCount, false));
                    } else if (data.flag == 1) {
                        this.uploadedCount++;
                        EventBus.getInstance().post(new QzoneShareProgressEvent(uploadedCount, totalCount, false));
                        // 上传完毕: the cover follows, linked to the video by its upload session
                        sendPicControlReq(coverPath, null, false, null, session);
                    } else {
                        GlassUtils.closeQuietly(inputStream);
                        //如果出错，关闭线程
                        shutdownExecutor();
                        EventBus.getInstance().post(
                                new QzoneShareErrorEvent(null));
                    }
                }
            } else {
                GlassUtils.closeQuietly(inputStream);
                //如果出错，关闭线程
                shutdownExecutor();
                EventBus.getInstance().post(
                        new QzoneShareErrorEvent(null));
            }
        } else {
            GlassUtils.closeQuietly(inputStream);
            //如果出错，关闭线程
            shutdownExecutor();
            EventBus.getInstance().post(
                    new QzoneShareErrorEvent(null));
        }
    }

    /**
     * isCover marks the picture as a video cover. Cover slices add to the shared counters and post
     * QzoneShareProgressEvent. Plain pictures post PicShareProgressEvent with this file's own slice count.
     */
    private void onPicSliceResponse(QQShareResponse qqShareResponse, int index, int offset, int sliceByte,
            String session, FileInputStream inputStream, int fileSliceCount, boolean isCover) {
        // A null reply, a non-zero code or an unknown flag closes the stream and stops the
        // executor; a success code with no data stops with no event.
        if (qqShareResponse != null) {
            Logger.info("QQShareHelper", new Gson().toJson(qqShareResponse));
            if (qqShareResponse.getCode() == 0) {
                QQShareResponse.UploadSlice data = qqShareResponse.getData();
                if (data != null) {
                    if (data.flag == 0) {
                        // The next read asks for sliceByte bytes, the size of the slice just sent.
                        // The read is only queued, so the progress event is posted right after it.
                        readPicSlice(index + 1, offset + sliceByte, sliceByte, fileSliceCount, session, inputStream,
                                isCover);
                        if (isCover) {
                            // Continues the count the video started: with three video slices and a
                            // two-slice cover, the first cover slice turns 3 of 5 into 4 of 5.
                            uploadedCount++;
                            EventBus.getInstance().post(new QzoneShareProgressEvent(uploadedCount, totalCount, false));
                        } else {
                            // index + 1 is the number of slices accepted so far. After slice 0 of
                            // 3, for example, this is PicShareProgressEvent(1, 3).
                            EventBus.getInstance().post(new PicShareProgressEvent(index + 1, fileSliceCount, false));
                        }
                    } else if (data.flag == 1) {
                        // The last slice: the event's final argument is true, and for a cover this
                        // is the last step of the video share.
                        if (isCover) {
                            uploadedCount++;
                            EventBus.getInstance().post(new QzoneShareProgressEvent(uploadedCount, totalCount, true));
                        } else {
                            EventBus.getInstance().post(new PicShareProgressEvent(index + 1, fileSliceCount, true));
                        }
                    } else {
                        GlassUtils.closeQuietly(inputStream);
                        //如果出错，关闭线程
                        shutdownExecutor();
                        EventBus.getInstance().post(
                                new QzoneShareErrorEvent(null));
                    }
                }
            } else {
                GlassUtils.closeQuietly(inputStream);
                //如果出错，关闭线程
                shutdownExecutor();
                EventBus.getInstance().post(
                        new QzoneShareErrorEvent(null));
            }
        } else {
            GlassUtils.closeQuietly(inputStream);
            //如果出错，关闭线程
            shutdownExecutor();
            EventBus.getInstance().post(
                    new QzoneShareErrorEvent(null));
        }
    }

    /**
     * Starts the slice upload at the server's offset and slice size when flag is 0, as a cover
     * when videoId is set. When flag is 1, the server already holds the picture, so a finished
     * event with zero counts is posted of the matching kind. A non-zero code or a null reply stops
     * the executor and posts an error with no text.
     */
    private void onPicControlResponse(QQShareResponse qqShareResponse, String picPath, String videoId) {
        if (qqShareResponse != null) {
            Logger.info("QQShareHelper", new Gson().toJson(qqShareResponse));
            if (qqShareResponse.getCode() == 0) {
                QQShareResponse.UploadSlice data = qqShareResponse.getData();
                // A success code with no data, or a flag other than 0 or 1, ends with no event.
                if (data != null) {
                    if (data.flag == 0) {
                        if (!TextUtils.isEmpty(videoId)) {
                            // 上传封面
                            startPicUpload(data.offset, data.sliceSize, data.session, picPath, true);
                        } else {
                            startPicUpload(data.offset, data.sliceSize, data.session, picPath, false);
                        }
                    } else if (data.flag == 1) {
                        if (!TextUtils.isEmpty(videoId)) {
                            // For a cover already on the server, this finishes the video share
                            // without raising uploadedCount.
                            EventBus.getInstance().post(new QzoneShareProgressEvent(0, 0, true));
                        } else {
                            EventBus.getInstance().post(new PicShareProgressEvent(0, 0, true));
                        }
                    }
                }
            } else {
                //如果出错，关闭线程
                shutdownExecutor();
                EventBus.getInstance().post(
                        new QzoneShareErrorEvent(null));
            }
        } else {
            //如果出错，关闭线程
            shutdownExecutor();
            EventBus.getInstance().post(
                    new QzoneShareErrorEvent(null));
        }
    }

    /**
     * QQ空间分享建立上传图片通道
     */
    public void shareImage(String filePath, String msgText, boolean isFirst, String session) {
        // No video id is passed, so the picture uploads as a plain picture and reports
        // PicShareProgressEvent; isFirst becomes iNeedFeeds 1 or 0 in the control request.
        sendPicControlReq(filePath, msgText, isFirst, session, null);
    }

    /**
     * True only while the list holds a subscription. Each observer's onCompleted empties the list,
     * so this reflects only requests sent since the last one completed.
     */
    public boolean isUploading() {
        return subscriptions != null && subscriptions.size() > 0;
    }

    /**
     * Unsubscribes every live request so that no further reply reaches an observer, and so no
     * observer queues a next slice. The executor is not shut down here.
     */
    public void cancelAll() {
        if (subscriptions == null) {
            return;
        }

        for (Subscription subscription : subscriptions) {
            if (subscription == null || subscription.isUnsubscribed()) {
                continue;
            }
            subscription.unsubscribe();
        }
        subscriptions.clear();
    }

    private interface UploadApi {
        @POST
        Observable<QQShareResponse> uploadSlice(
                @Url String endPoint, @Body QQUploadDataBean body);

        @POST
        Observable<QQShareResponse> sendVideoControl(
                @Url String endPoint, @Body QQVideoReqListBean body);

        @POST
        Observable<QQShareResponse> sendPicControl(
                @Url String endPoint, @Body QQPicReqListBean body);
    }

    /**
     * Drops the references without unsubscribing; called when any request completes and from
     * handleError.
     */
    private void clearSubscriptions() {
        if (subscriptions == null) {
            return;
        }
        subscriptions.clear();
    }

    /**
     * Creates the list on first use. It is called from whichever thread sends the request: the
     * executor thread for slices, and the caller's thread or the main thread for control requests.
     */
    private void addSubscription(Subscription subscription) {
        if (subscriptions == null) {
            subscriptions = new ArrayList<Subscription>();
        }

        subscriptions.add(subscription);
    }

    /**
     * Connection errors and HttpException errors get the upload error text. Any other error posts an event
     * with null text. Every path clears the subscriptions and stops the executor.
     */
    private void handleError(Throwable error) {
        String errorText = null;
        // The client's logging interceptor wraps connection errors in an IOException.
        if (error instanceof ConnectException || error.getCause() instanceof ConnectException) {
            errorText = context.getString(ShareStrings.uploadError);
            Logger.error("QQShareHelper", "403" + error.getMessage());
        } else if (error instanceof HttpException) {
            HttpException httpError = (HttpException) error;
            errorText = context.getString(ShareStrings.uploadError);
            // Logs the HTTP status code and message.
            Logger.error("QQShareHelper", httpError.code() + httpError.message());
        }
        // Clearing the list and shutting the executor down means no further slice is read, because
        // shutdownNow also discards reads that are still queued.
        clearSubscriptions();
        shutdownExecutor();
        EventBus.getInstance().post(new QzoneShareErrorEvent(errorText));
    }

    /**
     * Does nothing when no executor exists or it is already stopped; otherwise it stops the worker
     * and discards queued reads, and getExecutor makes a new one for the next upload.
     */
    private void shutdownExecutor() {
        if (executor == null || executor.isShutdown()) {
            return;
        }
        executor.shutdownNow();
    }

    /**
     * Builds the video control item from the logged-in account's uin, access token and app id. It
     * returns null when the account is not logged in, and shareVideo treats that as a quiet stop.
     * iUploadTime is the current time in milliseconds, as text.
     */
    private QQVideoReqItemBean createVideoReqItem(String sha1, long videoSize, String picSynopsis, String session) {
        if (!ShareCore.getQqHelper().isLoggedIn()) {
            return null;
        }

        QQVideoReqItemBean controlReq = new QQVideoReqItemBean();
        controlReq.uin = ShareCore.getQqHelper().getUin();
        controlReq.appid = "openid_video";
        controlReq.checksum = sha1;
        controlReq.check_type = "1";
        controlReq.file_len = String.valueOf(videoSize);
        controlReq.session = session;
        controlReq.asy_upload = "0";
        controlReq.cmd = "FileUploadVideo";
        controlReq.token.type = "8";
        controlReq.token.data = ShareCore.getQqHelper().getAccessToken();
        controlReq.token.ext_key = ShareCore.getQqHelper().getUin();
        controlReq.token.appid = ShareCore.getQqHelper().getAppId();
        controlReq.env.refer = "openapi";
        controlReq.biz_req.sPicDesc = picSynopsis;
        controlReq.biz_req.iAlbumTypeID = "1";
        controlReq.biz_req.iIsNew = 111;
        controlReq.biz_req.iUploadTime = String.valueOf(System.currentTimeMillis());

        return controlReq;
    }

    /**
     * Picture version of createVideoReqItem with the same login rule and token fields; isFirst
     * sets iNeedFeeds to 1 or 0.
     */
    private QQPicReqItemBean createPicReqItem(String checksum, long fileSize, String picSynopsis,
            boolean isFirst, String session, String videoId) {
        if (!ShareCore.getQqHelper().isLoggedIn()) {
            return null;
        }

        QQPicReqItemBean controlReq = new QQPicReqItemBean();
        controlReq.uin = ShareCore.getQqHelper().getUin();
        controlReq.appid = "openid_photo";
        controlReq.checksum = checksum;
        controlReq.check_type = "0";
        controlReq.file_len = String.valueOf(fileSize);
        controlReq.session = session;
        controlReq.cmd = "FileUpload";
        controlReq.token.type = "8";
        controlReq.token.data = ShareCore.getQqHelper().getAccessToken();
        controlReq.token.ext_key = ShareCore.getQqHelper().getUin();
        controlReq.token.appid = ShareCore.getQqHelper().getAppId();
        controlReq.env.refer = "openapi";
        controlReq.biz_req.sPicDesc = picSynopsis;
        controlReq.biz_req.iAlbumTypeID = "1";
        controlReq.biz_req.iNeedFeeds = isFirst ? "1" : "0";
        controlReq.biz_req.iUploadTime = String.valueOf(System.currentTimeMillis());

        // A non-empty video id links this picture to its video as the cover, setting vid and the
        // two cover-related flags.
        if (!TextUtils.isEmpty(videoId)) {
            controlReq.biz_req.stExtendInfo.mapParams.vid = videoId;
            controlReq.biz_req.stExternalMapExt.is_client_upload_cover = "1";
            controlReq.biz_req.stExternalMapExt.is_pic_video_mix_feeds = "1";
        }

        return controlReq;
    }
}
