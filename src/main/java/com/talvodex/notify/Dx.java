/*
 * Shows one pushed game that arrives in the intent as a serialized PushSource under the key
 * "game". Its icon loads through ImageLoader into the icon view, and its name, description and
 * detail fill three text views. The download button passes the game's package URL to
 * DownloadCompleteHandler.
 */
package com.talvodex.notify;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fgwan.library.R;
import com.fgwansdk.util.ImageLoader;
import com.talvodex.notify.model.PushSource;

// 游戏推送通知打开的页面：图标、名称、简介、详情和下载按钮
public class Dx extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fg_dx);

		// The extra has to be a PushSource; any other Serializable under "game" makes this cast
		// throw.
		final PushSource game = (PushSource) getIntent().getSerializableExtra("game");
		ImageView icon = (ImageView) findViewById(R.id.dx_icon);
		new ImageLoader(this).loadImage(game.getIcon(), icon, new ImageLoadCallback(null));
		((TextView) findViewById(R.id.dx_name)).setText(game.getSourceName());
		((TextView) findViewById(R.id.dx_desc)).setText(game.getSourceDesc());
		((TextView) findViewById(R.id.dx_detail)).setText(game.getSourceDetail());
		// game is final so the listener can still read its package URL on a tap, long after
		// onCreate has returned.
		findViewById(R.id.dx_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadCompleteHandler.download(Dx.this, game.getPackageUrl());
			}
		});
	}
}
