/*
 * Fetches the names of the photos or videos stored on the glass and turns each acceptable name
 * into a GlassMediaItem for a FileListCallback. execute picks the folder from type, requests
 * listfiles.cgi with the bond token and submits the request through the bond certificate.
 * onSuccess parses an XML body rooted at photos or videos, skips names that could leave their
 * folder and passes the items on with a count of 0. A failed request, a parse error or a submit
 * error all reach the callback as a null list, which is how callers tell a failure from an empty
 * listing.
 */
package com.zenvevio.glass.sdk.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import app.glass.core.GlassSdk;
import glass.GlassLog;
import net.bravotix.HttpScene;
import glass.storage.GlassMediaItem;

public class FileListScene implements HttpScene.Listener {

    public interface FileListCallback {
        void onFileListReady(List<GlassMediaItem> fileList, int count);
    }

    private String host; //ip address
    private int type;


    @Root(name = "videos")
    private static class VideoListResponse {
        /**
         * With inline and entry "name", the name elements sit directly under the root, e.g.
         * <photos><name>a.jpg</name></photos>; required=false lets an empty root parse, leaving
         * names null.
         */
        @ElementList(entry = "name", inline = true, required = false)
        public List<String> names;
    }

    @Root(name = "photos")
    private static class PhotoListResponse {
        @ElementList(entry = "name", inline = true, required = false)
        public List<String> names;
    }

    private FileListCallback listener;

    public FileListScene(String host, int type, FileListCallback listener) {
        this.host = host;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void onSuccess(HttpScene scene, String content) {
        Serializer serializer = new Persister();
        List<String> names;
        List<GlassMediaItem> fileList = new ArrayList<>();

        try {
            // type 1 lists photos, anything else lists videos
            if (type == 1) {
                PhotoListResponse response = serializer.read(PhotoListResponse.class, content);
                names = response.names;
            } else {
                VideoListResponse response = serializer.read(VideoListResponse.class, content);
                names = response.names;
            }

            // An empty listing becomes an empty list, so on success the callback always gets a
            // non-null list.
            if (names == null) {
                names = new ArrayList<>();
            }

        } catch (Exception e) {
            GlassLog.warnFormat("HttpSceneGetFileList", "serializer read failed, content: %s", content);
            onFailure(scene, content);
            return;
        }

        for (String name : names) {
            if (!isPlainFileName(name)) {
                GlassLog.warnFormat("HttpSceneGetFileList", "ignore invalid file name: %s", name);
                continue;
            }
            GlassMediaItem item = new GlassMediaItem();
            item.setRemoteName(name);
            // The item keeps the numeric type used for the request, so a photo listing gives items
            // of media type 1.
            item.setMediaType(type);
            fileList.add(item);
        }

        if (listener != null) {
            listener.onFileListReady(fileList, 0);
        }

    }

    @Override
    public void onFailure(HttpScene scene, String content) {
        if (listener != null) {
            listener.onFileListReady(null, 0);
        }
    }

    /**
     * Rejects null, empty, any name holding a forward or back slash, and the dot entries; "../x"
     * and ".." are skipped while "IMG_1.jpg" passes. Accepted names are later put into download
     * URLs.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty()
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !".".equals(name) && !"..".equals(name);
    }

    public void execute() {
        String url;
        String path = type == 1 ? "photos" : "videos";
        url = String.format(Locale.ENGLISH, "http://" + host + "/listfiles.cgi?%s", path);
        HttpScene scene = new HttpScene(url, DefaultSyncManager.getInstance().getBondToken(), null);
        try {
            GlassSdk.getInstance()
                    .getBondCertificate()
                    .submitScene(scene, this);
        } catch (Exception e) {
            // No bond certificate stored: reported as a failed listing, as FileDeleteScene does.
            onFailure(null, null);
        }
    }

}
