// Stand-in for the Umeng share SDK's com.umeng.socialize.PlatformConfig (not served by Maven
// Central). No sharing runs here, so the platform keys are not used.
package com.umeng.socialize;

public class PlatformConfig {

	/**
	 * Umeng's own class stores these keys for its share calls, but this stub drops them.
	 */
	public static void setWeixin(String appId, String appSecret) {
	}

	public static void setSinaWeibo(String appKey, String appSecret) {
	}

	public static void setQQZone(String appId, String appKey) {
	}
}
