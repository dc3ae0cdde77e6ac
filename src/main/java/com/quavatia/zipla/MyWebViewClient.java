/*
 * Loads each followed link into the same web view and returns true, so no other app opens it.
 */
package com.quavatia.zipla;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links followed on the help and info pages inside the web view.
 */
public class MyWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
