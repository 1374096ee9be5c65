/*
 * Shows dialog_checkbox with only its OK button wired. When OK is pressed, onAnswer stores the
 * checkbox choice through Configure before the base class sets the result and finishes.
 */
package com.galrebex.dialog;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.ctmusic.R;

/**
 * 带“下次不再提示”的提示框：确定时勾选了就存 ignore_pop_dialog=1，回 DIALOG_LEFT_MESSAGE。
 */
public class CheckBoxDialog extends DialogActivity {

	public static Intent createIntent(Context context, String msg, int type) {
		return intent(context, CheckBoxDialog.class, msg, type);
	}

	@Override
	protected int getLayout() {
		return R.layout.dialog_checkbox;
	}

	@Override
	protected void setButtons() {
		// Replaces the base setButtons entirely, so no button row is hidden and only this OK
		// button answers.
		answer(R.id.dialog_message_ok, DialogCommon.DIALOG_LEFT_MESSAGE);
	}

	@Override
	protected void onAnswer(int result) {
		// Leaving the box unchecked leaves any stored value unchanged.
		if (((CheckBox) findViewById(R.id.dialog_update_checkbox)).isChecked()) {
			Configure.insertOrUpdate(Configure.IGNORE_POP_DIALOG, Configure.TRUE);
		}
		super.onAnswer(result);
	}
}
