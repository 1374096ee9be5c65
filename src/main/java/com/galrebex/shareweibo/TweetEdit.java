/*
 * Ties an EditText to a counter TextView. A watcher added in the constructor calls showCount after
 * every change, and the constructor also shows the count for any text already present.
 */
package com.galrebex.shareweibo;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 微博输入框：在 TextView 中显示已输入的字数，随输入更新。
 */
public class TweetEdit {

	private final EditText mEdit;
	private final TextView mCount;

	public TweetEdit(EditText edit, TextView count) {
		mEdit = edit;
		mCount = count;
		mEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				showCount();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		showCount();
	}

	public void setText(String text) {
		mEdit.setText(text);
		// Moves the cursor after the last character; setText has already refreshed the counter
		// through the watcher.
		mEdit.setSelection(mEdit.getText().length());
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mEdit.addTextChangedListener(watcher);
	}

	private void showCount() {
		// Counts chars, so "hello" shows 5.
		mCount.setText(String.valueOf(mEdit.getText().length()));
	}
}
