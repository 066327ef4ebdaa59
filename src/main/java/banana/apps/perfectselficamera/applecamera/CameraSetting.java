/*
 * Makes a single switch the whole screen, checked from the sound_enable flag of the private
 * MyPREFERENCES file (false when unset), and writes every toggle straight back.
 */
package banana.apps.perfectselficamera.applecamera;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import unnamed.BaseActivity;

/** The settings: the shutter sound, stored as sound_enable and read by the camera at each capture. */
public class CameraSetting extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = getSharedPreferences("MyPREFERENCES", MODE_PRIVATE);
		Switch soundSwitch = new Switch(this);
		soundSwitch.setText("Shutter sound");
		soundSwitch.setChecked(prefs.getBoolean("sound_enable", false));
		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// apply updates the in-memory preferences at once and writes to disk later, so a
				// capture right after sees the new value.
				prefs.edit().putBoolean("sound_enable", checked).apply();
			}
		});
		setContentView(soundSwitch);
	}
}
