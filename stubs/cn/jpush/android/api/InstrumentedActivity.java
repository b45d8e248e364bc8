// Stand-in for the JPush SDK's cn.jpush.android.api.InstrumentedActivity (not served by Maven
// Central): a plain Activity base class.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
