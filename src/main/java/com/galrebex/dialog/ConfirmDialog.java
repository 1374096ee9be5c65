/*
 * Two-button dialog whose labels come from optional intent extras. The message is always a string,
 * since both factories here take a String.
 */
package com.galrebex.dialog;

import android.content.Context;
import android.content.Intent;

import com.galrebex.common.DialogCommon;
import com.galrebex.ctmusic.R;

/**
 * 确认对话框：左键（默认“确定”）回 DIALOG_LEFT_MESSAGE，右键（默认“取消”）回 DIALOG_RIGHT_MESSAGE。
 */
public class ConfirmDialog extends DialogActivity {

	public static Intent createIntent(Context context, String msg, int type) {
		return intent(context, ConfirmDialog.class, msg, type);
	}

	public static Intent createIntent(Context context, String msg, int type, int leftLabel, int rightLabel) {
		// The labels are resource ids. Without this overload, the defaults R.string.ok and
		// R.string.cancel apply.
		return createIntent(context, msg, type).putExtra(DialogCommon.LEFT_BUTTON_LABEL, leftLabel)
				.putExtra(DialogCommon.RIGHT_BUTTON_LABEL, rightLabel);
	}

	@Override
	protected void setButtons() {
		setTwoButtons(getIntent().getIntExtra(DialogCommon.LEFT_BUTTON_LABEL, R.string.ok),
				getIntent().getIntExtra(DialogCommon.RIGHT_BUTTON_LABEL, R.string.cancel));
	}
}
