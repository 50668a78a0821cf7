/*
 * Shows a payments web page in a WebView, with a loading spinner over it that is hidden once the
 * page finishes loading. onCreate applies the host activity's theme and toolbar colors before any
 * view exists, and onCreateView inflates the layout, configures the WebView and starts the load.
 * Each instance holds its own spinner.
 */
package com.pridara.pra_vender.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.activity.PagamentoActivity;

public class PagamentoFragment extends DefaultFragment {

  private View mFragmentView;

  private WebView mWebView;
  public ProgressBar progressWV;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppCore.bncProtect(getActivity().getApplicationContext());
    setHasOptionsMenu(false);
    setupColor();
  }

  private void setupColor() {
    // The host must be a PagamentoActivity; any other host makes this cast throw
    // ClassCastException.
    PagamentoActivity pagamentoActivity = (PagamentoActivity) getActivity();
    pagamentoActivity.setTheme(R.style.CobrancaTheme);
    UtilColor.setupActivityColor(pagamentoActivity, pagamentoActivity.getToolbar());
  }


  @Override public void onResume() {
    super.onResume();
    AppCore.bncProtect(getActivity().getApplicationContext());
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mFragmentView = inflater.inflate(R.layout.fragment_pagamento, container, false);

    mWebView = (WebView) mFragmentView.findViewById(R.id.webview);
    progressWV = (ProgressBar) mFragmentView.findViewById(R.id.levy_loading_spinner);
    WebSettings webSettings = mWebView.getSettings();

    webSettings.setDefaultTextEncodingName("utf-8");
    webSettings.setJavaScriptEnabled(true);
    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    mWebView.loadUrl("https://www.asaas.com/parceiros/pravender");
    // The client is attached right after loadUrl in the same UI-thread call, so it is in place
    // before the asynchronous load reports completion.
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // This callback can run more than once for a single load, for example on redirects, and
        // hiding an already hidden spinner has no effect.
        progressWV.setVisibility(View.GONE);
        super.onPageFinished(view, url);
      }
    });
    return mFragmentView;
  }
}
