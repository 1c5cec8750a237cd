/*
 * Opens the mobile access point connection screen on each resume. When that screen returns OK, the
 * live stream starts with the returned TCP address and port and the WLAN address; cancelling
 * finishes this screen. The disconnect and start-failure dialogs either reopen the connection
 * screen or finish.
 */
package app.calriza;

import android.app.Activity;
import android.os.Bundle;

import com.zenvevio.glass.R;
import app.connect.MobileApConnectFragment;
import com.zenvevio.glass.app.livepreview.LiveDisplayBaseFragment;

public final class LivePrepareFragment extends LiveDisplayBaseFragment {

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle params, Bundle resultData) {
        if (R.id.request_code_connect_mobile_ap == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                String tcpServerIp = resultData.getString("ip_address",  "");
                // Falls back to -1 when the result lacks a port, and startLive then skips the TCP
                // channel.
                int tcpServerPort = resultData.getInt("tcp_channel_port", -1);
                startLive(tcpServerIp, tcpServerPort, getWlanAddress());
            } else if (Activity.RESULT_CANCELED == resultCode) {
                finish();
            }
        } else if (R.id.request_code_rtmp_disconnect == requestCode
                || R.id.request_code_rtmp_start_live_failed == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                Bundle args = new Bundle();
                args.putBoolean("fragment_disable_transit_anim", true);
                startFragmentForResult(R.id.request_code_connect_mobile_ap, MobileApConnectFragment.class, args);
            } else if (Activity.RESULT_CANCELED == resultCode) {
                finish();
            }
        }
        super.onFragmentFinish(requestCode, resultCode, params, resultData);
    }

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = new Bundle();
        args.putBoolean("fragment_disable_transit_anim", true);
        startFragmentForResult(R.id.request_code_connect_mobile_ap, MobileApConnectFragment.class, args);

        // After asking for the connection screen, keeps the video view's screen-on flag set and
        // resumes the view.
        videoView.setKeepScreenOn(true);
        videoView.onResume();
    }
}
