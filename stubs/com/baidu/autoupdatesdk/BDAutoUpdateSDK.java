/*
 * Stand-in for Baidu's update SDK: no registry serves it and there is no
 * update server here, so every check finishes with no newer version.
 */
package com.baidu.autoupdatesdk;

import android.content.Context;

public class BDAutoUpdateSDK {
	public static void uiUpdateAction(Context context, UICheckUpdateCallback callback) {
		callback.onCheckComplete();
	}
}
