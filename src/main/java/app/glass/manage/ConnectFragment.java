/*
 * Each time the fragment becomes visible it subscribes to the bus, then finishes at once if the
 * service is already connected, or else starts a connect unless an earlier try failed; when hidden
 * it unsubscribes. GATT state events decide the outcome, and failed decides what the single button
 * does: cancel while connecting, retry after a failure.
 */
package app.glass.manage;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevio.glass.R;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.greenrobot.eventbus.ThreadMode;

import app.device.GattSyncManager;
import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.fragment.AppContentFragment;
import app.fragment.AppFragment;
import events.GattStateEvent;

/**
 * Connects the bonded glasses. Finishes with RESULT_OK once connected; a failed try offers a
 * retry, and cancel drops the attempt.
 */
public class ConnectFragment extends AppContentFragment {

    private TextView tipsView;
    private Button operateButton;
    /**
     * Set by the first idle event after a connect and cleared by connect, so later idle events
     * don't redo the failure text.
     */
    private boolean failed = false;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_connect;
    }

    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
        tipsView = view.findViewById(R.id.tv_connect_tips);
        operateButton = view.findViewById(R.id.btn_operate);
        operateButton.setOnClickListener(v -> onOperateClick());
    }

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();
        // The check keeps a repeated visible callback from registering the fragment twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (DefaultSyncManager.getInstance().isServiceConnected()) {
            setResult(RESULT_OK);
            finish();
        } else if (!failed) {
            connect();
        }
    }

    @Override
    protected void dispatchInvisible(AppFragment next) {
        super.dispatchInvisible(next);
        EventBus.getDefault().unregister(this);
    }

    private void connect() {
        failed = false;
        tipsView.setText(R.string.str_connecting_glass);
        operateButton.setText(R.string.str_cancel);
        DefaultSyncManager.getInstance().connectBondedDevice();
    }

    private void onOperateClick() {
        if (failed) {
            connect();
        } else {
            DefaultSyncManager.getInstance().disconnect();
            // Cancel finishes without setting any result.
            finish();
        }
    }

    /**
     * MAIN delivery lets the handler change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent event) {
        if (event.newState == GattSyncManager.State.STATE_CONNECTED) {
            setResult(RESULT_OK);
            finish();
        } else if (event.newState == GattSyncManager.State.STATE_IDLE && !failed) {
            failed = true;
            tipsView.setText(R.string.str_connect_glass_failed);
            operateButton.setText(R.string.str_retry);
        }
    }
}
