/*
 * Parses the JSON push response carried as a String in messages whose what is 1, and passes the
 * result to NotifyReceiver's show methods. A state of 0 ends processing. Otherwise push_type 0
 * stores the push interval, builds a PushSource from the nested source object and shows a game
 * notification. push_type 1 shows a link notification, and any other type shows nothing.
 */
package com.talvodex.notify;

import android.os.Handler;
import android.os.Message;

import com.talvodex.notify.model.PushSource;
import com.fgwansdk.util.PushScheduler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PushMessageHandler extends Handler {

	/**
	 * Provides the context that PushScheduler and the show methods read, so it depends on
	 * onReceive having already set that context.
	 */
	final NotifyReceiver receiver;
	
	PushMessageHandler(NotifyReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public void handleMessage(Message msg) {

		super.handleMessage(msg);

		// Messages with any other what value are ignored.
		if (msg.what == 1) {
			try {
				// msg.obj must hold the response body as a String of JSON.
				JSONObject response = new JSONObject((String)msg.obj);
				
				// A state of 0 returns before data is read; any other value requires the data
				// object to exist.
				if (response.getInt("state") == 0) {
					return;
				}
				
				JSONObject data = response.getJSONObject("data");
				
				int pushId = data.getInt("push_id");
				String pushName = data.getString("push_name");
				String pushDesc = data.getString("push_desc");
				// 0 应用；1链接
				int pushType = data.getInt("push_type");

				switch (pushType) {
				case 0:					// 应用

					// Saved before the source is parsed, so the new interval is kept even if a
					// later field is missing and no notification appears.
					int pushInterval = data.getInt("push_interval");
					PushScheduler.setPushInterval(receiver.context, pushInterval);

					JSONObject jSource = data.getJSONObject("source");
					PushSource pushSource = new PushSource();
					pushSource.setSourceId(jSource.getInt("source_id"));	
					pushSource.setSourceName(jSource.getString("source_name"));
					pushSource.setSourceDesc(jSource.getString("source_desc"));
					pushSource.setSourceDetail(jSource.getString("source_detail"));
					pushSource.setUpdateTime(jSource.getLong("update_time"));
					pushSource.setIcon(jSource.getString("icon"));
					pushSource.setSort(jSource.getString("sort"));
					pushSource.setVersionCode(jSource.getInt("version_code"));
					pushSource.setVersionName(jSource.getString("version_name"));
					pushSource.setPlatformCode(jSource.getInt("platform_code"));
					pushSource.setPlatformName(jSource.getString("platform_name"));
					pushSource.setSize(jSource.getInt("size"));
					pushSource.setApkPackage(jSource.getString("apk_package"));
					pushSource.setPackageUrl(jSource.getString("package_url"));
					
					// Screenshot entries are copied as raw JSON values, with no type check or
					// conversion.
					JSONArray jPictures = jSource.getJSONArray("screenshot");
					List<Object> screenshot = new ArrayList<Object>();
					for (int i=0; i<jPictures.length(); i++) {
						screenshot.add(jPictures.get(i));
					}
					pushSource.setScreenshots(screenshot);
					
					receiver.showGameNotification(pushId, pushName, pushDesc, pushSource);
					
					break;
				case 1:					// 链接

					String pushUrl = data.getString("push_url");
					receiver.showUrlNotification(pushId, pushName, pushDesc, pushUrl);
					
					break;
				}

			} catch (JSONException e) {
				// Any missing or mistyped field ends up here, for example a push without
				// push_desc, and no notification is shown.
				e.printStackTrace();
			}
		}
	}
}
