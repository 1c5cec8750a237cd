/*
 * Shows the outcome of a glasses operation. The integer "state flag" argument picks one of four
 * title and tip pairs: removal succeeded, binding failed, unbinding succeeded or search failed. In
 * the two failure cases the tip is HTML with the app color formatted into it, and tapping it opens
 * a help web page. The operate button finishes the page.
 */
package app.bind;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.fragment.AppContentFragment;

import com.zenvevio.glass.R;

import web.WebFragment;

import app.util.ColorHelper;

import java.util.Locale;

public class OperateResultFragment extends AppContentFragment {

    private ImageView   statusImage;
    private TextView    mainTips;
    private TextView    subTips;

    private int         stateFlag;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_operate_result;
    }

    @Override
    protected void onContentViewCreated(View contentView, Bundle savedInstanceState) {
        // With finishing on the back key turned off, the operate button is the way this page
        // offers to leave.
        setFinishOnKeyBack(false);
        statusImage = contentView.findViewById(R.id.iv_status);
        mainTips = contentView.findViewById(R.id.tv_main_tips);
        subTips = contentView.findViewById(R.id.tv_sub_tips);

        contentView.findViewById(R.id.btn_operate).setOnClickListener(this::onButtonClicked);
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();

        // A missing key reads as 0, the removal-success case. Values outside 0 to 3 match no case
        // and leave both texts as laid out. The arguments bundle must be set, since getArguments()
        // is used without a null check.
        stateFlag = getArguments().getInt("state flag", 0);
        switch (stateFlag) {
            case 0:
                mainTips.setText(R.string.str_remove_succeed_title);
                subTips.setText(R.string.str_remove_succeed_tips);
                break;
            case 1:
                mainTips.setText(R.string.str_bind_failed_title);
                // The failure tips are format strings. showColoredSubTips fills in the color
                // before the text is parsed as HTML.
                showColoredSubTips(getString(R.string.str_bind_failed_tips));
                subTips.setOnClickListener(this::openHelp);
                break;
            case 2:
                mainTips.setText(R.string.str_unbind_succeed_title);
                subTips.setText(R.string.str_unbind_succeed_tips);
                break;
            case 3:
                mainTips.setText(R.string.str_search_failed);
                showColoredSubTips(getString(R.string.str_no_device_found));
                subTips.setOnClickListener(this::openHelp);
                break;
        }
    }

    private void onButtonClicked(View v) {
        finish();
    }

    private void openHelp(View v) {
        Bundle args = new Bundle();
        args.putString("web_url", getString(R.string.glass_connect_interrupt));
        startFragmentForResult(R.id.request_code_binding_help, WebFragment.class, args);
    }

    private void showColoredSubTips(String s) {
        // Drop the alpha channel so the color fits an HTML RRGGBB value
        int appColor = ColorHelper.getColor(getContext(), R.color.app_color) & 0x00FFFFFF;
        // The masked int is the only format argument. Locale.ENGLISH keeps the digits ASCII
        // whatever the device locale is.
        subTips.setText(Html.fromHtml(String.format(Locale.ENGLISH, s, appColor)));
    }
}
