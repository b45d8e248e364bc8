/*
 * Subclass of the Umeng Weibo share callback activity that adds nothing.
 */
package com.brarero.broodon;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
