/*
 * Calls finish right after super.onCreate and never sets a view, so it is finishing as soon as it
 * is created.
 */
package banana.apps.perfectselficamera.applecamera;

import android.os.Bundle;

import unnamed.BaseActivity;

/** Started in a cleared task, it closes itself and with it the app. */
public class ExitActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
