package com.dalralor.mhsj;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalralor.mhsj.lib.R;

/** Shows the announcement page at url, with a button to close it. */
public class AnnouncementDialog extends AlertDialog {

	public AnnouncementDialog(Game game, String url) {
		super(game);
		setTitle(R.string.announcement);
		WebView webView = new WebView(game);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		setView(webView);
		setButton(BUTTON_NEGATIVE, game.getString(R.string.close), (OnClickListener) null);
	}
}
