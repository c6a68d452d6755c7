package com.telvevel.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.Switch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefsFragmentTest {
	static final File CONF = new File("/enterprise/nfc/libnfc-enterprise.conf");
	static final String NFC_OFF = "Turn NFC on to change enterprise NFC settings";
	static final String NO_CONF = "libnfc-enterprise.conf not present. Perform NFC off/on to create it";
	/**
	 * These rows are enabled only while the conf file exists, as
	 * openingReaderModeReadsTheConfigurationAgain shows.
	 */
	static final String[] READER_ROWS = {"ndef_support_key", "card_Detection", "card_communication", "cpu_speed"};

	final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	MainActivity activity;
	PrefsFragment fragment;

	static void writeConf(String text) throws IOException {
		CONF.getParentFile().mkdirs();
		Files.writeString(CONF.toPath(), text);
	}

	@After
	public void removeConf() {
		CONF.delete();
	}

	/**
	 * The NFC feature is set before the activity is built, so NfcAdapter.getDefaultAdapter finds
	 * an adapter. setup() takes the activity through create and resume, so the options menu with
	 * the switch exists, and MainActivity has put the fragment at android.R.id.content.
	 */
	void start() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		fragment = (PrefsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	void startWithNfcOn() {
		start();
		nfcSwitch().performClick();
	}

	Switch nfcSwitch() {
		// The switch is the action view of menu item R.id.item1, which is read from the menu
		// Robolectric recorded.
		return (Switch) shadowOf(activity).getOptionsMenu().findItem(R.id.item1).getActionView();
	}

	boolean nfcOn() {
		return NfcAdapter.getDefaultAdapter(activity).isEnabled();
	}

	/**
	 * The cast is not checked here, so asking for the wrong preference type fails with
	 * ClassCastException in the caller.
	 */
	@SuppressWarnings("unchecked")
	<T extends Preference> T pref(String key) {
		return (T) fragment.findPreference(key);
	}

	boolean checked(String key) {
		return this.<CheckBoxPreference>pref(key).isChecked();
	}

	void tap(String key) {
		// A click on a CheckBoxPreference flips it and then calls its change and click listeners.
		// The test goes through this path instead of setting the checked state itself.
		pref(key).performClick(fragment.getPreferenceScreen());
	}

	void choose(String key, Object value) {
		Preference preference = pref(key);
		// This calls the listener without setting the preference's value. Any checked state or
		// summary seen afterwards must therefore come from the fragment's own listener. A
		// preference with no listener gives a NullPointerException here.
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	/** Runs the main looper until the settings task has dismissed its progress dialog. */
	static void awaitTask() throws InterruptedException {
		// The deadline is 20 seconds, so a task that never ends fails the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper.idleMainLooper();
		// The loop sleeps and idles the looper again, because the task finishes off the main
		// thread and posts its end back. If no dialog was ever shown, getLatestDialog is null and
		// this line throws, so call this only after a change that starts a task.
		while (ShadowDialog.getLatestDialog().isShowing()) {
			assertTrue("the settings task did not end", System.currentTimeMillis() < end);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	String secure(String key) {
		return Settings.Secure.getString(resolver, key);
	}

	void putSecure(String... keysAndValues) {
		// Arguments come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			Settings.Secure.putString(resolver, keysAndValues[i], keysAndValues[i + 1]);
	}

	/** What the device stand-in last logged that it received. */
	static String device() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NfcActivityManager");
		// An empty string means nothing reached the device, which uncheckingAllCardsStartsNothing
		// relies on.
		return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
	}

	void assertReaderRowsEnabled(boolean enabled) {
		for (String key : READER_ROWS)
			assertEquals(key, enabled, pref(key).isEnabled());
	}

	@Test
	public void openingTheScreenReadsSecureAndWritesDefaults() {
		putSecure("enable_nfc_on_lock", "true", "polling_modes", "Standard", "type_all_key", "false",
				"type_a_key", "false", "type_b_key", "true", "type_f_key", "true", "type_v_key", "false");
		start();
		assertTrue(checked("enable_nfc_on_lock"));
		assertEquals("Standard", pref("card_Detection").getSummary());
		// Only type B and type F are true, so the summary joins just those two names with a comma
		// and no space.
		assertEquals("Type B,Type F", pref("supported_cards").getSummary());
		assertFalse(checked("type_all_key"));
		assertFalse(checked("type_a_key"));
		assertTrue(checked("type_b_key"));
		// baudrate_a was never put; opening the screen writes its default back to Secure.
		assertEquals("106kbps", secure("baudrate_a"));
		assertEquals("No restriction", pref("baudrate_b").getSummary());
		assertEquals("false", secure("ndef_support_key"));
		assertEquals("true", secure("ce_key"));
		assertReaderRowsEnabled(false);
		assertTrue(ShadowToast.showedToast(NO_CONF));
	}

	@Test
	public void nfcSwitchTurnsNfcOnAndOff() {
		start();
		assertFalse(pref("p2p_key").isEnabled());
		nfcSwitch().performClick();
		assertTrue(nfcOn());
		for (String key : new String[] {"reader_mode", "p2p_key", "enable_nfc_on_lock", "resetDialog"})
			assertTrue(key, pref(key).isEnabled());
		// With NFC on but no conf file, ce_key stays disabled while the other four rows open up.
		assertFalse(pref("ce_key").isEnabled());
		nfcSwitch().performClick();
		assertFalse(nfcOn());
		assertFalse(pref("reader_mode").isEnabled());
		assertFalse(pref("resetDialog").isEnabled());
		assertEquals(NFC_OFF, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void togglingARowFlipsItAndAppliesTheWholeSettings() throws Exception {
		// This file gives pollingMode 2 and baudRate 9. Each toggle sends the whole set, so these
		// values must appear unchanged after every row.
		writeConf("NXP_CORE_CONF_EXTN={20,\nA0,43,01,50\n}\nSKIP_NDEF=0\n");
		startWithNfcOn();
		String[][] rows = {{"p2p_key", "p2P"}, {"enable_nfc_on_lock", "enableNfcLock"},
				{"ndef_support_key", "skipNdef"}, {"cpu_speed", "enableCPUBoost"}, {"ce_key", "enableCE"}};
		for (String[] row : rows) {
			boolean wanted = !checked(row[0]);
			// ce_key is driven through its change listener. Its checked state is still asserted
			// below, so the fragment's listener has to set it.
			if (row[0].equals("ce_key"))
				choose(row[0], wanted);
			else
				tap(row[0]);
			awaitTask();
			assertEquals(row[0], wanted, checked(row[0]));
			assertEquals(row[0], String.valueOf(wanted), secure(row[0]));
			assertTrue(device(), device().contains(row[1] + "=" + wanted));
			// The trailing spaces keep a value such as 15 from also matching 150.
			assertTrue(device().contains("techFlags=15 ") && device().contains("pollingMode=2 baudRate=9 "));
			assertTrue(nfcOn());
		}
	}

	@Test
	public void choosingAPollingModeSendsItsNumber() throws Exception {
		startWithNfcOn();
		choose("card_Detection", "Standard");
		awaitTask();
		assertEquals("Standard", secure("polling_modes"));
		assertEquals("Standard", pref("card_Detection").getSummary());
		assertTrue(device(), device().contains("pollingMode=1 "));
	}

	@Test
	public void choosingBaudRatesSendsTheCombinedBits() throws Exception {
		startWithNfcOn();
		choose("baudrate_a", "No restriction");
		awaitTask();
		// The defaults are baudrate_a 106kbps and baudrate_b No restriction, which give 1 + 8 = 9.
		// Setting A to No restriction gives 2 + 8 = 10.
		assertTrue(device(), device().contains("baudRate=10 "));
		choose("baudrate_b", "106kbps");
		awaitTask();
		// Setting B to 106kbps then gives 2 + 4 = 6.
		assertTrue(device(), device().contains("baudRate=6 "));
		assertEquals("106kbps", secure("baudrate_b"));
	}

	@Test
	public void choosingCardTypesChangesTheMask() throws Exception {
		startWithNfcOn();
		tap("type_a_key");
		awaitTask();
		// Unchecking A drops bit 1 and the all-types bit 16 from 31, giving 2 + 4 + 8 = 14.
		assertTrue(device(), device().startsWith("techFlags=14 "));
		assertEquals("Type B,Type F,Type V", pref("supported_cards").getSummary());
		assertFalse(checked("type_all_key"));
		tap("type_a_key");
		awaitTask();
		assertTrue(device(), device().startsWith("techFlags=31 "));
		assertTrue(checked("type_all_key"));
		assertEquals("All cards (default)", pref("supported_cards").getSummary());

		tap("type_b_key");
		awaitTask();
		// Unchecking B gives 1 + 4 + 8 = 13.
		assertTrue(device(), device().startsWith("techFlags=13 "));
		tap("type_all_key");
		awaitTask();
		for (String key : new String[] {"type_all_key", "type_a_key", "type_b_key", "type_f_key", "type_v_key"}) {
			assertTrue(key, checked(key));
			assertEquals(key, "true", secure(key));
		}
		assertTrue(device(), device().startsWith("techFlags=31 "));
	}

	@Test
	public void restoreDefaultsAsksThenResetsEverything() throws Exception {
		putSecure("enable_nfc_on_lock", "true", "polling_modes", "Standard", "baudrate_a", "No restriction",
				"type_all_key", "false", "type_a_key", "false", "ndef_support_key", "true", "cpu_speed", "true");
		startWithNfcOn();
		tap("resetDialog");
		// resetDialog does not stay checked; its tap only opens the confirmation.
		assertFalse(checked("resetDialog"));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitTask();
		// The positive button starts the task. The device then receives exactly the default set:
		// all types, p2P on, pollingMode 2, baudRate 9, and every other flag off.
		assertEquals("techFlags=31 p2P=true skipNdef=false enableNfcLock=false pollingMode=2 baudRate=9"
				+ " enableCE=false enableCPUBoost=false", device());
		assertEquals("Hybrid (default)", secure("polling_modes"));
		assertEquals("106kbps", secure("baudrate_a"));
		assertEquals("true", secure("type_a_key"));
		assertEquals("false", secure("enable_nfc_on_lock"));
		assertTrue(checked("p2p_key"));
		assertFalse(checked("enable_nfc_on_lock"));
		assertTrue(checked("type_all_key") && checked("type_a_key"));
		assertEquals("Hybrid (default)", pref("card_Detection").getSummary());
		assertEquals("106kbps", pref("baudrate_a").getSummary());
		assertEquals("All cards (default)", pref("supported_cards").getSummary());
		assertTrue(nfcOn());
		// A change after the reset sends the defaults, not the choices from before it.
		tap("p2p_key");
		awaitTask();
		// These values show that the fragment's settings were reset in memory as well as in
		// Secure.
		assertTrue(device(), device().contains(" skipNdef=false enableNfcLock=false pollingMode=2 baudRate=9 "));
		assertTrue(device(), device().endsWith(" enableCPUBoost=false"));
	}

	@Test
	public void openingReaderModeReadsTheConfigurationAgain() throws Exception {
		startWithNfcOn();
		assertReaderRowsEnabled(false);
		writeConf("NXP_CORE_CONF_EXTN={20,\nA0,43,01,00\n}\nSKIP_NDEF=0\n");
		tap("reader_mode");
		assertReaderRowsEnabled(true);
		CONF.delete();
		// Clearing the toasts makes sure the text checked below comes from the second tap, not the
		// first.
		ShadowToast.reset();
		tap("reader_mode");
		assertReaderRowsEnabled(false);
		assertEquals(NO_CONF, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChangeWhileATaskRunsIsIgnored() throws Exception {
		startWithNfcOn();
		tap("p2p_key");
		tap("enable_nfc_on_lock");
		awaitTask();
		// The second tap came while the p2p task was running. It left neither the checkbox nor
		// Secure changed, and the device saw only one call.
		assertFalse(checked("enable_nfc_on_lock"));
		assertEquals("false", secure("enable_nfc_on_lock"));
		assertEquals(1, ShadowLog.getLogsForTag("NfcActivityManager").size());
		tap("enable_nfc_on_lock");
		awaitTask();
		assertTrue(checked("enable_nfc_on_lock"));
	}

	@Test
	public void noCardTypeReadsNone() {
		putSecure("type_all_key", "false", "type_a_key", "false", "type_b_key", "false", "type_f_key", "false",
				"type_v_key", "false");
		start();
		// With every type key false, including type_all_key, the summary is "None".
		assertEquals("None", pref("supported_cards").getSummary());
	}

	@Test
	public void uncheckingAllCardsStartsNothing() {
		startWithNfcOn();
		// type_all_key starts checked, and tapping it leaves it checked without opening a dialog
		// or calling the device.
		tap("type_all_key");
		assertTrue(checked("type_all_key"));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("", device());
	}
}
