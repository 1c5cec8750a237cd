/*
 * Shows the outcome for a state code. The main text says started only for 4 and failed for every
 * other code, and the sub text picks the download, disconnect or transfer tips. Its button only
 * finishes the page.
 */
package upgrade;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.fragment.AppContentFragment;

import com.zenvevio.glass.R;

/**
 * Ends an upgrade step with the glasses' state code (argument "state"): 4 the upgrade started, 3
 * the ROM download failed, 7, 8 and 9 the transfer failed, 10 the glasses disconnected.
 */
public class UpgradeFinishedFragment extends AppContentFragment {

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_upgrade_finished;
    }

    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
        super.onContentViewCreated(view, savedInstanceState);
        TextView mainTips = view.findViewById(R.id.tv_main_tips);
        TextView subTips = view.findViewById(R.id.tv_sub_tips);
        Button operate = view.findViewById(R.id.btn_operate);
        operate.setOnClickListener(v -> finish());

        // The arguments must be set; a missing state key reads as 0, which shows the failed text
        // with transfer tips.
        int state = getArguments().getInt("state");
        mainTips.setText(state == 4 ? R.string.str_upgrade_started : R.string.str_upgrade_failed);
        switch (state) {
            case 4:
                subTips.setText(R.string.str_upgrade_started_tips);
                break;
            case 3:
                subTips.setText(R.string.str_upgrade_download_failed_tips);
                break;
            case 10:
                subTips.setText(R.string.str_upgrade_disconnected_tips);
                break;
            // 7, 8, 9 and any unknown code share the transfer-failed tips.
            default:
                subTips.setText(R.string.str_upgrade_transfer_failed_tips);
                break;
        }
        // The result is OK for every state, failures included, so the opener learns only that this
        // page was shown.
        setResult(RESULT_OK);
    }
}
