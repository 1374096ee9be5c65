/*
 * Takes only a message resource id and shows two buttons: the left one labelled dialog_exit_label
 * and the right one cancel, both using the base answer codes.
 */
package com.galrebex.dialog;

import android.content.Context;
import android.content.Intent;

import com.galrebex.ctmusic.R;

/**
 * 启动出错时的对话框：左键“退出”回 DIALOG_LEFT_MESSAGE（调用者据此退出），右键“取消”回 DIALOG_RIGHT_MESSAGE。
 */
public class InteractiveDialog extends DialogActivity {

	public static Intent createIntent(Context context, int msg, int type) {
		return intent(context, InteractiveDialog.class, msg, type);
	}

	@Override
	protected void setButtons() {
		setTwoButtons(R.string.dialog_exit_label, R.string.cancel);
	}
}
