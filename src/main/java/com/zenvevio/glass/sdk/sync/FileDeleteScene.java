/*
 * Asks the glass over HTTP to delete one media file and reports the outcome to a DeleteCallback.
 * execute builds a deletefiles.cgi URL from the host, the type folder and the URL-encoded remote
 * name. It then submits an HttpScene carrying the bond token through the bond certificate, which
 * answers with onSuccess or onFailure. onSuccess parses the XML reply and sends a nonzero result
 * or a parse error through onFailure, so each response gives the callback one true or one false.
 * An exception while building or submitting the request also ends in onFailure, with null
 * arguments.
 */
package com.zenvevio.glass.sdk.sync;

import java.net.URLEncoder;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import app.glass.core.GlassSdk;
import glass.GlassLog;
import net.bravotix.HttpScene;
import glass.storage.GlassMediaItem;

public class FileDeleteScene implements HttpScene.Listener {
    public interface DeleteCallback {
        void onResult(GlassMediaItem media, boolean ok);
    }

    private String host; //ip address
    private GlassMediaItem file;
    private DeleteCallback callback;


    /**
     * Maps a reply such as <smartglass><result>0</result></smartglass> onto the single int field.
     */
    @Root(name = "smartglass")
    private static class DeleteResponse {
        @Element(name = "result")
        public int result;
    }

    public FileDeleteScene(String host, GlassMediaItem file, DeleteCallback callback) {
        this.host = host;
        this.callback = callback;
        this.file = file;
    }

    @Override
    public void onSuccess(HttpScene scene, String content) {
        Serializer serializer = new Persister();

        try {
            // Result 0 counts as success; another result, or a parse error, is reported as failure.
            DeleteResponse response = serializer.read(DeleteResponse.class, content);
            if (response.result != 0) {
                onFailure(scene, content);
                return;
            }
            if (callback != null) {
                callback.onResult(file, true);
            }

            GlassLog.verboseFormat("HttpSceneDeleteFile", "delete file[%s] succeed!", file.getRemoteName());

        } catch (Exception e) {
            onFailure(scene, content);
        }
    }

    @Override
    public void onFailure(HttpScene scene, String content) {
        // Reached from HTTP failures, from rejected replies in onSuccess and from execute, so file
        // must be non-null in every path.
        GlassLog.verboseFormat("HttpSceneDeleteFile", "delete file[%s] failed!", file.getRemoteName());
        if (callback != null) {
            callback.onResult(file, false);
        }
    }

    public void execute() {
        String url;
        // media type 1 is a photo
        String path = file.getMediaType() == 1 ? "photos" : "videos";
        try {
            // The query has two bare parameters, folder then name. For example, a photo named "a
            // b.jpg" gives deletefiles.cgi?photos&a+b.jpg, because URLEncoder turns a space into a
            // plus sign.
            url = String.format(Locale.ENGLISH, "http://" + host + "/deletefiles.cgi?%s&%s", path, URLEncoder.encode(file.getRemoteName(), "UTF-8"));
            HttpScene scene = new HttpScene(url, DefaultSyncManager.getInstance().getBondToken(), null);
            GlassSdk.getInstance()
                    .getBondCertificate()
                    .submitScene(scene, this);
        } catch (Exception e) {
            onFailure(null, null);
        }
    }

}
