/*
 * Waits while the user confirms the bind on the device, with a cancel button and a link to a help
 * page. While visible it receives bind results from the event bus. It finishes with RESULT_OK on
 * success or code 272 on failure, and BindGlassFragment turns 272 into its failure screen.
 * Cancelling, by button or by the app going to the background, disconnects and finishes with
 * RESULT_CANCELED.
 */
package app.bind;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.fragment.AppContentFragment;
import app.fragment.AppFragment;
import app.log.Logger;
import events.BindResult;
import web.WebFragment;

import com.zenvevio.glass.R;
import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.greenrobot.eventbus.ThreadMode;

public class NeedUserConfirmFragment extends AppContentFragment {

  private void onCancelClicked(View view) {
    Logger.debug("NeedUserConfirmFragment", "onClickCancel");

    DefaultSyncManager.getInstance().disconnect();
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  private void onTipsClicked(View view) {
    Bundle params = new Bundle();
    params.putString("web_url", getString(R.string.glass_connect_interrupt));

    WebFragment webFragment = new WebFragment();
    webFragment.setArguments(params);

    startFragment(webFragment);
  }

  /**
   * Unsubscribes before calling the base class, the reverse of the order dispatchVisible uses.
   */
  @Override
  protected void dispatchInvisible(AppFragment fromFragment) {
    EventBus.getDefault().unregister(this);
    super.dispatchInvisible(fromFragment);
  }

  @Override
  protected void dispatchVisible() {
    super.dispatchVisible();
    EventBus.getDefault().register(this);
  }

  @Override
  protected int getContentLayoutId() {
    return R.layout.fragment_need_user_confirm;
  }

  @Override
  protected void onContentViewCreated(View contentView, Bundle savedInstanceState) {
    super.onContentViewCreated(contentView, savedInstanceState);
    contentView.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);
    contentView.findViewById(R.id.tv_connect_tips).setOnClickListener(this::onTipsClicked);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBindFinished(BindResult result) {
    // ignore this event received after the activity been destroyed(irregular path)
    if (getActivity() == null) {
      return;
    }

    // Key 277 is written only for a successful new binding.
    if (result.success && !result.alreadyBound) {
      DataCenter.getOperator().putInt(277, 1);
    }
    setResult(result.success ? Activity.RESULT_OK : 272);
    finish(false);
  }

  @Override
  public void onStop() {
    super.onStop();

    // The isDestroyed check keeps a stop that comes after destruction from running the cancel
    // path.
    if (!isDestroyed() && !DataCenter.getInstance().isForeground() && !hasChildFragment()) {
      onCancelClicked(null);
    }
  }
}
