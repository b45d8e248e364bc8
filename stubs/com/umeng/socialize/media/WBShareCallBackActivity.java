// Stand-in for the Umeng share SDK's com.umeng.socialize.media.WBShareCallBackActivity (not
// served by Maven Central): the Weibo share callback screen. No sharing runs here, so it is a
// plain Activity.
package com.umeng.socialize.media;

import android.app.Activity;

/**
 * Umeng's class passes the Weibo client's share result back to the SDK, but this one handles no
 * intent.
 */
public class WBShareCallBackActivity extends Activity {
}
