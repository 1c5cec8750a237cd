/*
 * Loads the web_url argument in a WebView with JavaScript enabled and destroys the WebView
 * together with the view.
 */
package web;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.fragment.AppContentFragment;

import com.zenvevio.glass.R;

/**
 * Shows the page named by the "web_url" argument.
 */
public class WebFragment extends AppContentFragment {

    private WebView webView;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_web;
    }

    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.tv_web_back).setOnClickListener(v -> finish());
        webView = view.findViewById(R.id.web_view);
        // A plain WebViewClient keeps clicked links inside this WebView instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Without arguments or a URL, the page stays blank.
        if (getArguments() != null && getArguments().getString("web_url") != null) {
            webView.loadUrl(getArguments().getString("web_url"));
        }
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        super.onDestroyView();
    }
}
