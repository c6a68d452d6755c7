/*
 * One set of enterprise NFC options, as EnterpriseNfcAdapter reads them and hands them to the
 * device, and as the settings tasks in PrefsFragment build them.
 */
package com.android.settings.EnterpriseSettings;

public class NfcEnterprise {
	public int techFlags, pollingMode, baudRate;
	public boolean p2P, skipNdef, enableCE, enableNfcLock, enableCPUBoost;
}
