/*
 * startLive posts a create request, made of session fields plus the title, on the io scheduler and
 * handles the reply on the main thread; stopLive closes the room whose id the last successful
 * start stored. live and roomId are the shared state: a start sets both only on success, and a
 * stop clears both.
 */
package app.live;

import com.google.gson.JsonObject;

import app.net.ApiClient;
import app.share.ShareCore;
import log.Logger;
import qq.QqSessionManager;
import retrofit2.http.Body;
import retrofit2.http.POST;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Opens and closes a QZone live room for the QQ user. The room's RTMP push URL goes to the
 * listener; the relay to it is the caller's.
 */
public class LiveStreamer {

    public interface LiveListener {
        void onPushUrlReady(String rtmpUrl);

        void onLiveFailed();
    }

    private interface LiveApi {
        @POST("https://h5.qzone.qq.com/webapp/json/liveRoom/create")
        Observable<JsonObject> create(@Body JsonObject request);

        @POST("https://h5.qzone.qq.com/webapp/json/liveRoom/close")
        Observable<JsonObject> close(@Body JsonObject request);
    }

    private static final String TAG = "LiveStreamer";
    private final LiveApi api = ApiClient.getInstance().createService(LiveApi.class);
    /**
     * A failed start leaves this unchanged; stopLive always clears it.
     */
    private boolean live;
    private String roomId;

    /**
     * alreadyLive: a room opened before this screen was recreated is still publishing.
     */
    public LiveStreamer(boolean alreadyLive) {
        // No room id comes with alreadyLive, so a later stopLive only clears the flag and sends no
        // close.
        live = alreadyLive;
    }

    public void startLive(String description, LiveListener listener) {
        JsonObject request = sessionRequest();
        request.addProperty("title", description);
        api.create(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    JsonObject data = response.getAsJsonObject("data");
                    // A non-zero ret or a missing data object counts as failure, and live and
                    // roomId stay untouched.
                    if (response.get("ret").getAsInt() != 0 || data == null) {
                        Logger.w(TAG, "open room failed " + response);
                        listener.onLiveFailed();
                        return;
                    }
                    roomId = data.get("room_id").getAsString();
                    live = true;
                    // Both callbacks reach the listener on the main thread.
                    listener.onPushUrlReady(data.get("push_url").getAsString());
                }, error -> {
                    Logger.w(TAG, "open room failed " + error);
                    listener.onLiveFailed();
                });
    }

    public void stopLive() {
        live = false;
        if (roomId == null) {
            return;
        }
        JsonObject request = sessionRequest();
        request.addProperty("room_id", roomId);
        // Cleared before the call, so a second stopLive sends nothing even while the first close
        // is still in flight.
        roomId = null;
        // No observeOn: the result is only logged, on the io thread.
        api.close(request)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> Logger.i(TAG, "close room " + response),
                        error -> Logger.w(TAG, "close room failed " + error));
    }

    /**
     * Every request starts with uin, token and appid from the share helper's session, in a new
     * object on each call.
     */
    private static JsonObject sessionRequest() {
        QqSessionManager qq = ShareCore.getQqHelper();
        JsonObject request = new JsonObject();
        request.addProperty("uin", qq.getUin());
        request.addProperty("token", qq.getAccessToken());
        request.addProperty("appid", qq.getAppId());
        return request;
    }

    public boolean isLive() {
        return live;
    }
}
