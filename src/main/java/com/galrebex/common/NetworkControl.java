/*
 * Reads the active network from ConnectivityManager and wraps its type and extra info in a
 * NetType. Callers then ask isWap whether a proxy is needed. When there is no connectivity service
 * or no active network, getNetType returns null instead of a NetType, so callers must check for
 * null.
 */
package com.galrebex.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断当前网络类型：移动网络的接入点名称含 "wap" 时需走代理。
 */
public final class NetworkControl {

	private NetworkControl() {
	}

	/**
	 * @return 当前活动网络的类型，没有活动网络时为 null
	 */
	public static NetType getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			return null;
		}
		// On mobile connections getExtraInfo carries the access point name. It may be null, and
		// isWap treats null as not wap.
		return new NetType(info.getType(), info.getExtraInfo());
	}

	public static final class NetType {
		private final int type;
		private final String apn;

		NetType(int type, String apn) {
			this.type = type;
			this.apn = apn;
		}

		/** 移动网络且接入点为 wap（如 cmwap、ctwap、uniwap） */
		public boolean isWap() {
			// The type must be mobile and the name must contain "wap" in any case. For example,
			// "CMWAP" on mobile gives true, "cmnet" gives false, and a wap name on Wi-Fi gives
			// false.
			return type == ConnectivityManager.TYPE_MOBILE && apn != null
					&& apn.toLowerCase().contains("wap");
		}
	}
}
