/*
 * Launcher activity: shows PrefsFragment as its content. The fragment puts the NFC switch in the
 * action bar itself, through its options menu.
 */
package com.telvevel.nfc;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
	}
}
