/*
 * Base for the dialog activities. Subclasses add a createIntent built on the static intent helpers
 * and override getLayout, setButtons or onAnswer. onCreate sets the layout, picks the icon and
 * title from the type, fills in the message, and calls setButtons last so subclasses find the
 * views already in place. Every button goes through answer, and onAnswer sets the result before
 * finishing so the caller's onActivityResult receives the code.
 */
package com.galrebex.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.common.DialogCommon;
import com.galrebex.ctmusic.R;

/**
 * 对话框的共同部分：按类型（DialogCommon.ITYPE）显示图标和标题，显示消息（SMESSAGE 文字或 IMESSAGE 资源），
 * 左键/确定回 DIALOG_LEFT_MESSAGE，右键/取消回 DIALOG_RIGHT_MESSAGE，然后关闭。
 */
abstract class DialogActivity extends Activity {

	static Intent intent(Context context, Class<?> cls, String msg, int type) {
		// A string message goes under SMESSAGE, while the int overload stores a resource id under
		// IMESSAGE. onCreate uses SMESSAGE when both are present.
		return new Intent(context, cls).putExtra(DialogCommon.SMESSAGE, msg).putExtra(DialogCommon.ITYPE, type);
	}

	static Intent intent(Context context, Class<?> cls, int msg, int type) {
		return new Intent(context, cls).putExtra(DialogCommon.IMESSAGE, msg).putExtra(DialogCommon.ITYPE, type);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		Intent intent = getIntent();
		// A missing type counts as WARN.
		int type = intent.getIntExtra(DialogCommon.ITYPE, DialogCommon.WARN);
		// The warn icon and title are the defaults, so an unknown type shows as a warning.
		int icon = R.drawable.dialog_warn;
		int title = R.string.dialog_warn_label;
		switch (type) {
		case DialogCommon.SUCCESS:
			icon = R.drawable.dialog_success;
			title = R.string.dialog_success_label;
			break;
		case DialogCommon.ERROR:
			icon = R.drawable.dialog_error;
			title = R.string.dialog_error_label;
			break;
		case DialogCommon.NEWVERSION:
			icon = R.drawable.dialog_new_version;
			title = R.string.dialog_new_version_label;
			break;
		case DialogCommon.EXITHUIPAI:
			icon = R.drawable.dialog_exit;
			title = R.string.dialog_exit_label;
			break;
		case DialogCommon.DELETERECORD:
			// DELETERECORD changes only the title and keeps the warn icon.
			title = R.string.dialog_delete_label;
			break;
		}
		((ImageView) findViewById(R.id.dialog_message_icon)).setImageResource(icon);
		((TextView) findViewById(R.id.dialog_message_title)).setText(title);
		TextView content = (TextView) findViewById(R.id.dialog_message_conntent);
		String msg = intent.getStringExtra(DialogCommon.SMESSAGE);
		if (msg != null) {
			content.setText(msg);
		} else {
			content.setText(intent.getIntExtra(DialogCommon.IMESSAGE, 0));
		}
		setButtons();
	}

	protected int getLayout() {
		return R.layout.dialog_message;
	}

	/** 只有一个确定键：隐藏两键行 */
	protected void setButtons() {
		// The layout holds both a one-button row and a two-button row, and each button setup hides
		// the row it does not use.
		findViewById(R.id.dialog_twoRelative).setVisibility(View.GONE);
		answer(R.id.dialog_onemessage_ok, DialogCommon.DIALOG_LEFT_MESSAGE);
	}

	/** 左右两键：隐藏一键行 */
	protected void setTwoButtons(int leftLabel, int rightLabel) {
		findViewById(R.id.dialog_oneRelative).setVisibility(View.GONE);
		answer(R.id.dialog_message_ok, DialogCommon.DIALOG_LEFT_MESSAGE).setText(leftLabel);
		answer(R.id.dialog_message_cancel, DialogCommon.DIALOG_RIGHT_MESSAGE).setText(rightLabel);
	}

	/**
	 * Returns the button so setTwoButtons can chain setText onto it.
	 */
	protected Button answer(int id, final int result) {
		Button button = (Button) findViewById(id);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAnswer(result);
			}
		});
		return button;
	}

	protected void onAnswer(int result) {
		// The result must be set before finish to reach the caller.
		setResult(result);
		finish();
	}
}
