/*
 * Stand-in for the enterprise NFC device's own framework class, which can't be had here: it holds
 * only what EnterpriseNfcAdapter calls. Instead of programming an NFC controller, it logs the eight
 * values it was handed under the tag NfcActivityManager, so what reached the device can be read
 * back. The build puts it in place of android-all's class of this name for Robolectric (pom.xml).
 */
package android.nfc;

import android.app.Activity;
import android.util.Log;

public final class NfcActivityManager {
	public NfcActivityManager(NfcAdapter adapter) {
	}

	public void enableNFCEnterpriseSettings(Activity activity, int techFlags, boolean p2P, boolean skipNdef,
			boolean enableNfcLock, int pollingMode, int baudRate, boolean enableCE, boolean enableCPUBoost) {
		Log.i("NfcActivityManager", "techFlags=" + techFlags + " p2P=" + p2P + " skipNdef=" + skipNdef
				+ " enableNfcLock=" + enableNfcLock + " pollingMode=" + pollingMode + " baudRate=" + baudRate
				+ " enableCE=" + enableCE + " enableCPUBoost=" + enableCPUBoost);
	}
}
