/*
 * Base Activity that pairs each screen with one worker thread. onCreate builds a Thread whose
 * run() calls execute(), a hook for subclasses, and startLongTimeThread() starts it. finish()
 * raises both interrupt flags, interrupts the thread and drops it, so work that polls
 * threadIsInterrupted() can stop. showMessageDialog() opens the MessagesDialog screen and ignores
 * any exception.
 */
package com.galrebex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galrebex.dialog.MessagesDialog;
import com.galrebex.util.ILongTimeTaskCallable;

public class GalrebexActivity extends Activity implements ILongTimeTaskCallable {

	protected boolean threadIsInterrupted = false;
	protected Thread thread = null;
	protected boolean taskIsInterrupted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The thread is built here but not started. A Thread can be started only once, so a second
		// startLongTimeThread() call throws IllegalThreadStateException.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		});
	}

	protected boolean threadIsInterrupted() {
		return this.threadIsInterrupted;
	}

	protected boolean startLongTimeThread() {
		boolean started = false;
		if (this.thread != null) {
			this.thread.start();
			started = true;
		}
		return started;
	}

	@Override
	public void finish() {
		// The flags are set before the interrupt, so a loop in execute() that polls them stops
		// even when it is not blocked in an interruptible call.
		this.threadIsInterrupted = true;
		this.taskIsInterrupted = true;
		if (this.thread != null) {
			try {
				this.thread.interrupt();
			} catch (SecurityException e) {
				;
			}
			// Once the field is cleared, a later startLongTimeThread() returns false.
			this.thread = null;
		}
		super.finish();
	}

	protected void startActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		this.startActivity(intent);
	}

	protected void showMessageDialog(String msg, int type) {
		try {
			Intent intent = MessagesDialog.createIntent(this, msg, type);
			this.startActivity(intent);
		} catch (final Exception e) {
			;
		}
	}

	protected void showMessageDialog(int msg, int type) {
		try {
			Intent intent = MessagesDialog.createIntent(this, msg, type);
			this.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the worker thread, not the UI thread, and does nothing unless a subclass overrides
	 * it.
	 */
	@Override
	public void execute() {

	}
}
