/*
 * Wraps one int preference, the history maximum. Common.MAX_HISTORY_RECORD is its default, both
 * when seeded and when read.
 */
package com.galrebex.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.galrebex.common.Common;

/**
 * 应用的偏好设置：历史记录最大保存数量。
 */
public final class Preferences {
	private static final String HISTORY_SETTING_MAX = "history_setting_max";

	private Preferences() {
	}

	/** 首次运行时写入默认值，已有的值保持不变。 */
	public static void setupDefaults(SharedPreferences prefs, Resources resources) {
		// The contains check avoids overwriting a value the user already chose.
		if (!prefs.contains(HISTORY_SETTING_MAX)) {
			setHistorySettingMax(prefs, Common.MAX_HISTORY_RECORD);
		}
	}

	public static int getHistorySettingMax(SharedPreferences prefs) {
		return prefs.getInt(HISTORY_SETTING_MAX, Common.MAX_HISTORY_RECORD);
	}

	public static void setHistorySettingMax(SharedPreferences prefs, int max) {
		// commit writes synchronously, so the value is stored by the time the call returns.
		prefs.edit().putInt(HISTORY_SETTING_MAX, max).commit();
	}
}
