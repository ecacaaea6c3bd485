/*
 * Stand-in for Baidu's update SDK (no registry serves it): told when an
 * update check has finished.
 */
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {
	void onCheckComplete();
}
