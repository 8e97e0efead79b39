package com.melvovio.app.modules.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvovio.app.BaseFragment;

/**
 * A social network's page in a web view, opened on the "url" argument; links stay in the view.
 */
public class SocialWebFragment extends BaseFragment {

    private String url;

    @Override
    public void initialize() {
        // A missing "url" argument becomes "".
        url = requireArguments().getString("url", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        // Scripts are turned on so that pages which rely on them work.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links load in this view instead of opening another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return webView;
    }
}
