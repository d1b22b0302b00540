package com.evdevik.android.taxi.driver.driver_utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Fragment that shows the web page at urlPath, with its title put in the activity's title
 * (Activity.setTitle).
 */
public class ShowWeb extends Fragment {
	private String title;
	private String urlPath;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (title != null) {
			getActivity().setTitle(title);
		}
		WebView webView = new WebView(getActivity());
		// links open in the page itself, not in a browser
		webView.setWebViewClient(new WebViewClient());
		if (urlPath != null) {
			webView.loadUrl(urlPath);
		}
		return webView;
	}
}
