// Stand-in for the support library's ActionBarActivity, which no registry here serves: a plain
// Activity. The manifest's theme gives the action bar that shows the options menu.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
