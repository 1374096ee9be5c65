/*
 * Adds only the string and resource-id factories. Layout and buttons come from the base defaults,
 * which hide the two-button row and wire the single OK button.
 */
package com.galrebex.dialog;

import android.content.Context;
import android.content.Intent;

/**
 * 提示对话框：一个确定键，回 DIALOG_LEFT_MESSAGE。
 */
public class MessagesDialog extends DialogActivity {

	public static Intent createIntent(Context context, String msg, int type) {
		return intent(context, MessagesDialog.class, msg, type);
	}

	public static Intent createIntent(Context context, int msg, int type) {
		return intent(context, MessagesDialog.class, msg, type);
	}
}
