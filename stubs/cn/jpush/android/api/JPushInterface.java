/*
 * Stand-in for the JPush push client: no registry serves it and its push
 * server can't be had here. Registration does nothing; no push arrives.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}
}
