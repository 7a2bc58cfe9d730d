/*
 * Builds a multi-choice list of contact phone entries and, on Send, texts the invite to every
 * ticked number, reporting the outcome to native code through JniHelp.nativeSendSMS. Names and
 * numbers are filled in the same loop, so list position i and mNumbers index i always refer to the
 * same entry.
 */
package com.dalralor.mhsj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalralor.mhsj.lib.R;

import java.util.ArrayList;
import java.util.List;

/** Lists the phone's contacts that have a number; Send texts each ticked one an invite. */
public class SendSMSDialog extends AlertDialog {
	private final List<String> mNumbers = new ArrayList<String>();
	private final ListView mListView;

	public SendSMSDialog(Game game) {
		super(game);
		setTitle(R.string.invite_friends);
		List<String> names = new ArrayList<String>();
		Cursor cursor = game.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0) + "  " + cursor.getString(1));
				mNumbers.add(cursor.getString(1));
			}
			cursor.close();
		}
		mListView = new ListView(game);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(new ArrayAdapter<String>(game, android.R.layout.simple_list_item_multiple_choice, names));
		setView(mListView);
		// Not cancelable, so the dialog ends only through Send or Cancel, and each of these
		// reports a result to the native side.
		setCancelable(false);
		setButton(BUTTON_POSITIVE, game.getString(R.string.send), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				send();
			}
		});
		setButton(BUTTON_NEGATIVE, game.getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				JniHelp.nativeSendSMS(0);
			}
		});
	}

	private void send() {
		String text = getContext().getString(R.string.sms_invite, SdkProxy.getInstance().getDownloadAddress(),
				GameInfo.getUid());
		SmsManager sms = SmsManager.getDefault();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		// divideMessage splits a long invite into SMS-sized parts, which are then sent together as
		// one multipart message to each recipient.
		ArrayList<String> parts = sms.divideMessage(text);
		int sent = 0;
		for (int i = 0; i < mNumbers.size(); i++) {
			if (checked.get(i)) {
				sms.sendMultipartTextMessage(mNumbers.get(i), null, parts, null, null);
				sent++;
			}
		}
		// Reports 1 if at least one text went out and 0 otherwise; for example, three ticked gives
		// sent=3 and reports 1, while none ticked reports 0.
		JniHelp.nativeSendSMS(sent > 0 ? 1 : 0);
	}
}
