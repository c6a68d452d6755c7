/*
 * Checks how EnterpriseNfcAdapter builds an NfcEnterprise from Settings.Secure keys and from the
 * file at PrefsFragmentTest.CONF. Each case writes that file through PrefsFragmentTest.writeConf,
 * reads back with getNfcEnterpriseSettings and compares the fields. The After hook deletes the
 * file, so no case sees another case's file.
 */
package com.telvevel.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.android.settings.EnterpriseSettings.EnterpriseNfcAdapter;
import com.android.settings.EnterpriseSettings.NfcEnterprise;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseNfcAdapterTest {
	final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	final EnterpriseNfcAdapter adapter = new EnterpriseNfcAdapter(RuntimeEnvironment.getApplication());

	@After
	public void removeConf() {
		PrefsFragmentTest.CONF.delete();
	}

	/**
	 * Each call rewrites the file and reads again, so one test can check several files in a row,
	 * as the last checks of confRulesForOtherValues do.
	 */
	NfcEnterprise readConf(String text) throws Exception {
		PrefsFragmentTest.writeConf(text);
		return adapter.getNfcEnterpriseSettings();
	}

	@Test
	public void readsSecureKeysAndTheConfFile() throws Exception {
		Settings.Secure.putString(resolver, "p2p_key", "TRUE");
		Settings.Secure.putString(resolver, "ce_key", "");
		Settings.Secure.putString(resolver, "type_a_key", "true");
		Settings.Secure.putString(resolver, "type_f_key", "false");
		Settings.Secure.putString(resolver, "type_v_key", "true");
		NfcEnterprise settings = readConf("NXP_CORE_CONF_EXTN={20, 02, 0C, 02,\nA0, 40, 01, 00,\nA0, 43, 01, 00\n}\n"
				+ "NXP_RF_CONF_BLK_1={\nA0, 0D, 06, 35\n}\nNXP_RF_CONF_BLK_2={\nA0, 0D, 06, 46\n}\nSKIP_NDEF=1\n");
		assertTrue(settings.p2P);
		assertTrue(settings.enableCE);
		assertEquals("true", Settings.Secure.getString(resolver, "ce_key"));
		assertFalse(settings.enableCPUBoost);
		// cpu_speed was never put, yet after the read it holds "false", so reading writes a
		// default back for this unset key.
		assertEquals("false", Settings.Secure.getString(resolver, "cpu_speed"));
		assertFalse(settings.enableNfcLock);
		// A on, B unset, F off and V on give 1 + 2 + 8 = 11: an unset type key counts as on, and
		// the bits are A=1, B=2, F=4, V=8.
		assertEquals(1 + 2 + 8, settings.techFlags);
		assertEquals(1, settings.pollingMode);
		// These are the values expected from the two RF blocks written above; the blocks in the
		// next test give 1 + 8 instead.
		assertEquals(2 + 4, settings.baudRate);
		assertTrue(settings.skipNdef);
	}

	@Test
	public void confRulesForOtherValues() throws Exception {
		NfcEnterprise settings = readConf("NXP_CORE_CONF_EXTN={20,\nA0,43,01,50\n"
				+ "NXP_RF_CONF_BLK_1={\nA0, 0D, 06, 34\nNXP_RF_CONF_BLK_2={\nA0, 0D, 06, 52\nSKIP_NDEF=0\n");
		assertEquals(2, settings.pollingMode);
		assertEquals(1 + 8, settings.baudRate);
		assertFalse(settings.skipNdef);
		assertEquals(0, readConf("NXP_CORE_CONF_EXTN={20,\nA0,43,01,00\nSKIP_NDEF=0\n").pollingMode);
		// A section whose opening row holds A0, 40 and 43 is passed over with the rows after it.
		assertEquals(0, readConf("NXP_CORE_CONF_EXTN={A0,40,01,00,A0,43,01,50\nA0,43,01,50\n").pollingMode);
	}

	@Test
	public void missingConfGivesPollingMode3AndAllTypesGive31() {
		NfcEnterprise settings = adapter.getNfcEnterpriseSettings();
		assertEquals(3, settings.pollingMode);
		assertEquals(0x1f, settings.techFlags);
	}
}
