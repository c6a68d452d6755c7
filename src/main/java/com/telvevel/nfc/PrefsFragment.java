/*
 * Shows and applies enterprise NFC options: card detection polling mode, baud rates for types A
 * and B, the enabled card types A/B/F/V, peer-to-peer, card emulation, NFC on the lock screen,
 * NDEF skipping and CPU boost. Each value is stored as a string in Settings.Secure, and the screen
 * reads that store back at startup. The update methods copy those strings into the checkboxes and
 * into mirror fields, which the change tasks later read. onPreferenceChange rebuilds the card-type
 * mask and starts one AsyncTask per key; the task flips the row, builds a full NfcEnterprise in
 * the background, applies it through EnterpriseNfcAdapter and usually restarts NFC. A single
 * flag_showing_dialog guard and one shared ProgressDialog allow only one such task at a time, and
 * an action bar switch turns the adapter on and off.
 */
package com.telvevel.nfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.android.settings.EnterpriseSettings.EnterpriseNfcAdapter;
import com.android.settings.EnterpriseSettings.NfcEnterprise;

/**
 * Serves as its own listener for preference changes, preference clicks and the NFC on/off switch.
 * onCreate must run before any callback, because it binds every preference field and seeds the
 * mirror fields that the callbacks read.
 */
public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener,
Preference.OnPreferenceClickListener,CompoundButton.OnCheckedChangeListener {
	/**
	 * Created and placed in the action bar by onCreate, then replaced by the menu item's action
	 * view in onCreateOptionsMenu. Both switches get this fragment as their checked-change
	 * listener.
	 */
	Switch mActionBarSwitch;
	/**
	 * The card-type checkboxes are static, so every instance of this fragment shares whatever the
	 * latest onCreate looked up. LongOperation, the sync block and the card-type tasks all read
	 * and set them through these fields.
	 */
	static CheckBoxPreference mtypeF;
	static CheckBoxPreference mtypeB;
	static CheckBoxPreference mtypeV;
	static CheckBoxPreference mtypeAll;
	static CheckBoxPreference mtypeA;
	private CheckBoxPreference mCpuBoost;
	private CheckBoxPreference mNfcLock;
	private CheckBoxPreference mndefsupport;
	private CheckBoxPreference mP2p;
	/**
	 * Card-emulation checkbox. onCreate checks it unconditionally and the switch handlers keep it
	 * disabled, so its state reaches the platform only through the enableCE field of each
	 * NfcEnterprise built below.
	 */
	private CheckBoxPreference mce;
	private NfcAdapter mNfcAdapter;
	/**
	 * Root adapter of the supported-cards sub-screen. The card-type tasks call
	 * notifyDataSetChanged on it after changing the summary, so an open list shows the new text.
	 */
	private BaseAdapter supportedCardsAdapter;
	/**
	 * flags is the card-type bit mask: A=0x1, B=0x2, F=0x4, V=0x8, and 0x1f when all four are set
	 * in the card-type paths. baudRate combines type A bits (1 for 106kbps, 2 for No restriction)
	 * with type B bits (4 and 8). onPreferenceChange resets both, and the task it starts then
	 * reads them; in baudRate's case the task also ORs in its bits.
	 */
	int flags = 0, baudRate = 0;
	private ListPreference  mPollingModeList;
	private ListPreference  mBaudRateAList,mBaudRateBList;
	private PreferenceScreen mBaudRateList;
	/**
	 * Source of the current enterprise configuration through getNfcEnterpriseSettings, and the
	 * target of every change through setNfcEnterpriseSettings.
	 */
	private EnterpriseNfcAdapter mEnterpriseNfcAdapter;
	private PreferenceScreen mSupportedCards; 
	private PreferenceScreen mReaderMode;
	/**
	 * A change to this preference only opens a confirmation dialog. Confirming it runs
	 * LongOperation, which restores every setting to its default.
	 */
	private Preference resetDialogPreference;
	private Intent startIntent;
	/**
	 * Progress dialog shared by LongOperation and every onPreferenceChange task. Each task
	 * replaces it in onPreExecute and dismisses it in onPostExecute, and onPause and onStop
	 * dismiss whichever one is current.
	 */
	private ProgressDialog dialog; 
	/**
	 * Guard for the settings tasks: 0 means idle and 1 means a task is running. A branch of
	 * onPreferenceChange starts a task only when the guard is 0 and then sets it to 1; the task's
	 * onPostExecute sets it back to 0. A change made while a task runs is therefore ignored.
	 */
	int flag_showing_dialog = 0;
	/**
	 * Polling mode last read from the enterprise settings. The value 3 makes the update methods
	 * and onPreferenceClick disable the reader-mode rows. The field is public static, so all
	 * instances share it.
	 */
	public static int confpollingmode;
	/**
	 * Polling mode as display text: Low Power, Standard or Hybrid (default). Every task maps it to
	 * the numeric pollingMode, so updateCurrentPollingModesSummary must set it before the first
	 * change arrives.
	 */
	String pollingmode;
	/**
	 * Baud rate choices for types A and B as display text. The baud-rate update methods seed them
	 * and every task maps them to baudRate bits with equalsIgnoreCase, so they must be non-null
	 * before any task runs.
	 */
	String baudRateA1, baudRateB1;
	/**
	 * Mirrors ndef_support_key; the tasks send it as skipNdef.
	 */
	boolean ndefsupport;
	/**
	 * Mirrors cpu_speed; the tasks send it as enableCPUBoost. It defaults to true when the Secure
	 * value is missing.
	 */
	boolean cpuBoost;
	boolean nfcLock;


	/**
	 * Builds the screen from R.xml.preferences, looks up each row by key and registers this
	 * fragment as its listener. It then reads the enterprise settings and syncs every row with
	 * Settings.Secure. Every key used here must exist in the XML, because each looked-up row is
	 * used at once without a null check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		Log.i("NfcSettings", "after addPreferencesFromResource");
		resetDialogPreference = getPreferenceScreen().findPreference("resetDialog");
		Log.i("NfcSettings", "after resetDialogPreference");
		// The change listener returns false, so this preference never stores a value. It serves
		// only as a trigger for the confirmation dialog.
		resetDialogPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Log.i("NfcSettings"," Inside resetDialogPreference");
				AlertDialog.Builder builder = new AlertDialog.Builder(PrefsFragment.this.getActivity());
				builder.setMessage("Are you sure?")
				.setPositiveButton("Confirm",
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						// LongOperation's constructor builds the shared ProgressDialog, so the
						// task is created here on the UI thread just before execute.
						new LongOperation(getActivity()).execute("");
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					// Cancel adds no action; AlertDialog closes itself when a button is pressed.
					public void onClick(final DialogInterface dialog,
							final int id) {
					}
				});
				builder.show();
				return false;
			}
		});
		// Adapter that the switch handlers and every task use to read, enable and disable NFC.
		mNfcAdapter=NfcAdapter.getDefaultAdapter(getActivity());
		startIntent = getActivity().getIntent();
		mReaderMode = (PreferenceScreen) this.findPreference("reader_mode");
		mReaderMode.setOnPreferenceClickListener(this);
		mP2p = (CheckBoxPreference) this.findPreference("p2p_key");
		mP2p.setOnPreferenceChangeListener(this);
		mce = (CheckBoxPreference) this.findPreference("ce_key");
		mce.setOnPreferenceChangeListener(this);
		// Card emulation starts checked every time the screen is created. Unlike the other rows,
		// its Secure key is not read back here.
		mce.setChecked(true);
		mCpuBoost = (CheckBoxPreference) this.findPreference("cpu_speed");
		mCpuBoost.setOnPreferenceChangeListener(this);
		mNfcLock=(CheckBoxPreference) this.findPreference("enable_nfc_on_lock");
		mNfcLock.setOnPreferenceChangeListener(this);
		mSupportedCards = (PreferenceScreen) this.findPreference("supported_cards");
		// Captured once, before any task can run, so the card-type tasks can refresh the
		// sub-screen's list later.
		supportedCardsAdapter = (BaseAdapter) mSupportedCards.getRootAdapter();
		mndefsupport = (CheckBoxPreference)this.findPreference("ndef_support_key");
		mndefsupport.setOnPreferenceChangeListener(this);
		mPollingModeList =(ListPreference) this.findPreference("card_Detection");
		mPollingModeList.setOnPreferenceChangeListener(this);
		mBaudRateList = (PreferenceScreen) this.findPreference("card_communication");
		mBaudRateAList = (ListPreference) this.findPreference("baudrate_a");
		mBaudRateAList.setOnPreferenceChangeListener(this);
		mBaudRateBList = (ListPreference) this.findPreference("baudrate_b");
		mBaudRateBList.setOnPreferenceChangeListener(this);
		mtypeAll = (CheckBoxPreference) this.findPreference("type_all_key");
		mtypeAll.setOnPreferenceChangeListener(this);
		mtypeA = (CheckBoxPreference) this.findPreference("type_a_key");
		mtypeA.setOnPreferenceChangeListener(this);
		mtypeB = (CheckBoxPreference) this.findPreference("type_b_key");
		mtypeB.setOnPreferenceChangeListener(this);
		mtypeF = (CheckBoxPreference) this.findPreference("type_f_key");
		mtypeF.setOnPreferenceChangeListener(this);
		mtypeV = (CheckBoxPreference) this.findPreference("type_v_key");
		mtypeV.setOnPreferenceChangeListener(this);
		mEnterpriseNfcAdapter = new EnterpriseNfcAdapter(getActivity());
		// Fetched before the update calls because updateCurrentNdefSupport, updateCurrentCpuBoost,
		// updateCurrentPollingModesSummary and updateCurrentBaudRateASummary disable their rows
		// when confpollingmode is 3.
		NfcEnterprise mNfcEnterprise= mEnterpriseNfcAdapter.getNfcEnterpriseSettings();
		confpollingmode = mNfcEnterprise.pollingMode;
		// Each update call reads its Settings.Secure key, writes a default back when the key is
		// missing or empty, and sets the matching row and mirror field. They must all run before
		// onPreferenceChange can fire, because its tasks read pollingmode, baudRateA1, baudRateB1,
		// ndefsupport and cpuBoost.
		updateCurrentp2pSupport();
		updateCurrentLockSupport();
		updateCurrentNdefSupport();
		updateCurrentCpuBoost();
		updateCurrentPollingModesSummary();
		updateCurrentBaudRateASummary();
		updateCurrentBaudRateBSummary();
		// Runs last and writes all four single-type keys back to Secure on every path, so the
		// card-type tasks always find non-null values later.
		updateCurrentCardTypes();
		Log.i("NfcSettings", "Values getNfcEnterpriseSettings flags : "+mNfcEnterprise.techFlags + " skipNdef : " + mNfcEnterprise.skipNdef +
				" pollingMode " + mNfcEnterprise.pollingMode + " p2p "+ mNfcEnterprise.p2P + " enableNfcLock "+mNfcEnterprise.enableNfcLock +
				" BaudRate " + mNfcEnterprise.baudRate);
		Activity activity = getActivity();
		mActionBarSwitch = new Switch(activity);

		// The switch goes into the action bar only when the host is a PreferenceActivity.
		// Otherwise it is created but not shown until onCreateOptionsMenu replaces it.
		if (activity instanceof PreferenceActivity) {
			final int padding = activity.getResources().getDimensionPixelSize(
					R.dimen.action_bar_switch_padding);
			mActionBarSwitch.setPaddingRelative(0, 0, padding, 0);
			activity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
					ActionBar.DISPLAY_SHOW_CUSTOM);
			activity.getActionBar().setCustomView(mActionBarSwitch,
					new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
							ActionBar.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER_VERTICAL | Gravity.END));
		}
		mActionBarSwitch.setOnCheckedChangeListener(this);
		// The state is set after the listener is attached. When NFC is already on, the change from
		// unchecked to checked therefore fires onCheckedChanged once, which calls enable() and
		// enables the NFC-dependent rows.
		mActionBarSwitch.setChecked(mNfcAdapter.isEnabled());
		// Requests onCreateOptionsMenu, which swaps this switch for the menu's own.
		setHasOptionsMenu(true);
	 }

	@Override
	public void onResume() {
		Log.i("NfcSettings", " OnResume called... ");
		super.onResume();
	}
	
	/**
	 * Dismisses a running task's progress dialog so it is not left attached to a window that is
	 * going away. The task keeps running, and its onPostExecute checks isShowing before it
	 * dismisses again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	@Override
	public void onStop() {
		super.onStop();	
		// Repeats the onPause check. A second dismiss is skipped because isShowing is false by
		// then.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	} 
	
	/**
	 * Only logs and changes no state.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
		      String key) {
		Log.i("NfcSettings", "Reader mode clicked shared... ");
	}

	/**
	 * Inflates the menu and takes over its switch. It then shows NFC state and enables or disables
	 * the NFC-dependent rows to match the adapter.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.main, menu);
		MenuItem toggleservice = menu.findItem(R.id.item1);
		// Replaces the switch created in onCreate with the menu item's action view. From here on
		// the field refers to the visible menu switch.
		mActionBarSwitch = (Switch) toggleservice.getActionView();

		// While NFC is off, the NFC-dependent rows start disabled and the user is told to turn NFC
		// on. setChecked runs here before this fragment becomes the switch's listener, so it does
		// not call onCheckedChanged.
		if (mNfcAdapter.isEnabled()) {
			mActionBarSwitch.setChecked(true);
		}
		else {
			mActionBarSwitch.setChecked(false);
			mReaderMode.setEnabled(false);
			mP2p.setEnabled(false);
			mce.setEnabled(false);
			mNfcLock.setEnabled(false);
			resetDialogPreference.setEnabled(false);
			Toast.makeText(getActivity(), "Turn NFC on to change enterprise NFC settings", Toast.LENGTH_LONG).show();
			Toast.makeText(getActivity(), "Turn NFC on to change enterprise NFC settings", Toast.LENGTH_LONG).show();
		}

		mActionBarSwitch.setOnCheckedChangeListener(this);
		// This is the same state as was just set, so the listener is not notified.
		mActionBarSwitch.setChecked(mNfcAdapter.isEnabled());
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	/**
	 * Called by either switch. Turning it on calls enable() and re-enables the reader mode, P2P,
	 * lock and reset rows. Turning it off calls disable(), disables those rows and shows the
	 * toast. Card emulation stays disabled in both cases.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.i("NfcSettings", "DesiredState" + isChecked);
		if(isChecked) {
			mNfcAdapter.enable();
			mReaderMode.setEnabled(true);
			mP2p.setEnabled(true);
			mce.setEnabled(false);
			mNfcLock.setEnabled(true);
			resetDialogPreference.setEnabled(true);
		}
		else {
			mNfcAdapter.disable();
			mReaderMode.setEnabled(false);
			mP2p.setEnabled(false);
			mce.setEnabled(false);
			mNfcLock.setEnabled(false);
			resetDialogPreference.setEnabled(false);
			Toast.makeText(getActivity(), "Turn NFC on to change enterprise NFC settings", Toast.LENGTH_LONG).show();
			Toast.makeText(getActivity(), "Turn NFC on to change enterprise NFC settings", Toast.LENGTH_LONG).show();
		}
		// When the event comes from the switch stored in the field, this changes nothing, since
		// the state already matches.
		mActionBarSwitch.setChecked(isChecked);
	}
	
	/**
	 * Restores every enterprise NFC setting to its default. onPreExecute sets the rows and shows
	 * the dialog; doInBackground writes the defaults to Settings.Secure and the platform and
	 * restarts NFC; onPostExecute dismisses the dialog. It never tests flag_showing_dialog, but it
	 * clears the flag when done.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {
		public LongOperation( Activity activity){
			// Builds the shared progress dialog with the given activity. onPreExecute then
			// configures and shows it.
			dialog = new ProgressDialog(activity);
		}
		@Override
		protected String doInBackground(String... params) {
			Log.i("NfcSettings", "doInBackground start");
			// These default strings are the same texts that the update methods and the task
			// mappings expect. For example, Hybrid (default) maps to pollingMode 2, and 106kbps
			// and No restriction map to baud bits 1 and 8.
			Secure.putString(getActivity().getContentResolver(), "polling_modes", "Hybrid (default)");
			Secure.putString(getActivity().getContentResolver(), "baudrate_a", "106kbps");
			Secure.putString(getActivity().getContentResolver(), "baudrate_b", "No restriction");
			Secure.putString(getActivity().getContentResolver(), "p2p_key", "true");
			Secure.putString(getActivity().getContentResolver(), "enable_nfc_on_lock", "false");
			Secure.putString(getActivity().getContentResolver(), "type_all_key", "true");
			Secure.putString(getActivity().getContentResolver(), "type_a_key", "true");
			Secure.putString(getActivity().getContentResolver(), "type_b_key", "true");
			Secure.putString(getActivity().getContentResolver(), "type_f_key", "true");
			Secure.putString(getActivity().getContentResolver(), "type_v_key", "true");
			Secure.putString(getActivity().getContentResolver(), "ndef_support_key", "false");
			Secure.putString(getActivity().getContentResolver(), "ce_key", "false");
			Secure.putString(getActivity().getContentResolver(), "cpu_speed", "false");
			Log.i("NfcSettings", "doInBackground mtypeAll.setChecked(true);");
			// Numeric form of the same defaults, set directly instead of being derived from the
			// rows.
			NfcEnterprise mNfcEnterprise = new NfcEnterprise();
			// 0x1f is the mask the card-type tasks send when A, B, F and V are all enabled,
			// because they promote 0xf to 0x1f.
			mNfcEnterprise.techFlags = 0x1f;
			mNfcEnterprise.p2P = true;
			mNfcEnterprise.enableNfcLock = false;
			mNfcEnterprise.skipNdef = false;
			// 2 is the value the tasks assign for Hybrid (default).
			mNfcEnterprise.pollingMode = 0x2;
			mNfcEnterprise.enableCE = false;
			// 0x9 = 1 | 8, meaning type A at 106kbps plus type B with No restriction. The tasks
			// compute the same number from the default strings.
			mNfcEnterprise.baudRate = 0x9;
			mNfcEnterprise.enableCPUBoost = false;
			// Recomputes the supported-cards summary from the keys just written, on the UI thread.
			// With type_all_key set to true, the result is All cards (default).
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					updateCurrentCardsSummary();
				}
			});
			// Applies the defaults, then turns NFC off, waits two seconds, turns it on and waits
			// three more. The dialog stays up while the adapter restarts with the new settings.
			mEnterpriseNfcAdapter.setNfcEnterpriseSettings(getActivity(),mNfcEnterprise);
			Log.i("NfcSettings", "doInBackground end");
			mNfcAdapter.disable();
			// Interrupted sleeps are swallowed, so the restart sequence always runs to the end.
			try{
				Thread.sleep(2000);
			}catch(Exception e) {
			}
			mNfcAdapter.enable();
			try{
				Thread.sleep(3000);
			}catch(Exception e) {
			}
			return null;
		}

		/**
		 * Waits one more second on the UI thread, then clears the task guard. It dismisses the
		 * dialog only if onPause or onStop has not already done so.
		 */
		@Override
		protected void onPostExecute(String result) {
			try{
				Thread.sleep(1000);
			}catch(Exception e) {
			}
			flag_showing_dialog = 0;
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
			Log.i("NfcSettings", "NfcEnterprise onPostExecute ");
		}


		/**
		 * Runs on the UI thread before the background work: it shows the blocking dialog, then
		 * sets each row to its reset value. The rows are set directly, so none of them starts an
		 * onPreferenceChange task.
		 */
		@Override
		protected void onPreExecute() {
			dialog.setTitle("Please wait...");
			dialog.setMessage("Applying settings");
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			mtypeAll.setChecked(true);
			mtypeA.setChecked(true);
			mtypeB.setChecked(true);
			mtypeF.setChecked(true);
			mtypeV.setChecked(true);
			mP2p.setChecked(true);
			Log.i("NfcSettings", "doInBackground \tmP2pTarget.setChecked(false);");
			mndefsupport.setChecked(false);
			mCpuBoost.setChecked(false);
			Log.i("NfcSettings", "doInBackground \tmndefsupport.setChecked(false);");
			mNfcLock.setChecked(false);
			Log.i("NfcSettings", "doInBackground \tmNfcLock.setChecked(false);");
			// ListPreference rows get both a value and a summary, because nothing here derives the
			// summary from the value.
			mPollingModeList.setValue("Hybrid (default)");
			mPollingModeList.setSummary("Hybrid (default)");
			mce.setChecked(false);
			mBaudRateAList.setValue("106kbps");
			mBaudRateAList.setSummary("106kbps");
			mBaudRateBList.setValue("No restriction");
			mBaudRateBList.setSummary("No restriction");
			// The mirror fields that later tasks send take the same defaults.
			pollingmode = "Hybrid (default)";
			baudRateA1 = "106kbps";
			baudRateB1 = "No restriction";
			ndefsupport = false;
			cpuBoost = false;
			Log.i("NfcSettings", "NfcEnterprise object ");
			
		}


		@Override
		protected void onProgressUpdate(Void... values) {


		}
	}
	/**
	 * Rebuilds only the supported-cards summary from the type_all_key and single-type strings in
	 * Settings.Secure; no checkbox changes. A missing or empty key counts as enabled. flag tracks
	 * the result: 0 means nothing enabled yet, 1 means all cards, and 2 means at least one single
	 * type.
	 */
	private void updateCurrentCardsSummary() {
		String summary = "";
		int flag=0;
		String typeAll = Settings.Secure.getString(getActivity().getContentResolver(),
				"type_all_key");
		Log.e("NfcSettings", "Update cards " + summary+ " " + flag);
		// Boolean.parseBoolean is true only for the text true, in any case. With type_all_key true,
		// the summary becomes All cards (default), and flag 1 makes every type block below skip
		// its own text.
		if ((typeAll != null) && (!typeAll.equals(""))) {
			if(Boolean.parseBoolean(typeAll)) {
				flag=1;
				summary = summary.concat("All cards (default)");
			}    	
		}
		else {
			flag=1;
			summary = summary.concat("All cards (default)");
		}
	    String typeA = Settings.Secure.getString(getActivity().getContentResolver(),
				"type_a_key");
	    Log.e("NfcSettings", "Update cards "+summary + " "+flag);
	    // With flag 1 the outer test passes and the inner one skips, so nothing is added. With
	    // flag 0, a present value adds Type A only if it reads true. A missing value takes the
	    // else branch and adds Type A anyway.
	    if((typeA!=null) && (!typeA.equals("")) || flag==1) {
	    	if(flag!=1) {
    		if(Boolean.parseBoolean(typeA)) {
				summary = summary.concat("Type A");
				flag=2;
			}
	    	}
	    }
		  else {
			  Log.e("NfcSettings", "Update cards inside A if"+summary + " "+flag);
			  summary = summary.concat("Type A");
			  flag=2;
		  }  
	    String typeB = Settings.Secure.getString(getActivity().getContentResolver(),
	    		"type_b_key");
	    Log.e("NfcSettings", "Update cards "+summary + " "+flag);
	    
	    // Types B, F and V append their names with a leading comma. Example: All false, A false, B
	    // true, F true and V false gives ,Type B,Type F. The comma strip below turns that into
	    // Type B,Type F.
	    if((typeB!=null) && (!typeB.equals("")) || flag==1) {
	    	if(flag!=1) {
    		if(Boolean.parseBoolean(typeB)) {
				flag=2;
				summary = summary.concat(",Type B");
			}
	    	}
	    }
		    else {
		    	Log.e("NfcSettings", "Update cards inside B if"+summary + " "+flag);
		    	summary = summary.concat(",Type B");
		    	flag=2;
		    }
	    String typeF = Settings.Secure.getString(getActivity().getContentResolver(),
				"type_f_key");
	    Log.e("NfcSettings", "Update cards "+summary + " "+flag);
	    if((typeF!=null) && (!typeF.equals("")) || flag==1) {
	    	if(flag!=1) {
    		if(Boolean.parseBoolean(typeF)) {
				flag=2;
				summary = summary.concat(",Type F");
			}
	    	}
	    }
		    else {
		    	Log.e("NfcSettings", "Update cards inside F if"+summary + " "+flag);
		    	summary = summary.concat(",Type F");
		    	flag=2;
		    }
	    String typeV = Settings.Secure.getString(getActivity().getContentResolver(),
				"type_v_key");
	    Log.e("NfcSettings", "Update cards "+summary + " "+flag);
	    if((typeV!=null) && (!typeV.equals("")) || flag==1) {
	    	if(flag!=1) {
    		if(Boolean.parseBoolean(typeV)) {
				flag=2;
				summary = summary.concat(",Type V");
			}
	    	}
	    }
		    else {
		    	Log.e("NfcSettings", "Update cards inside V if"+summary + " "+flag);
		    	summary = summary.concat(",Type V");
		    	flag=2;
		    }
	    Log.e("NfcSettings", "Update cards "+summary + " "+flag);
	    if(summary.startsWith(",")) {
	    	summary = summary.replaceFirst(",","");
	    }
	    Log.e("NfcSettings", "Update cards "+summary + " "+flag);
	    mSupportedCards.setSummary(summary);
	    
	    // flag still 0 means neither all cards nor any single type, for example when every key
	    // reads false. The empty summary is then replaced by None.
	    if(flag == 0) {
	    	mSupportedCards.setSummary("None");
	    }
  }
	
	
	/**
	 * Follows the same walk as updateCurrentCardsSummary, but it also sets each card-type checkbox
	 * and writes the normalized value back to Settings.Secure, turning missing keys into true. It
	 * is called from onCreate and when reader mode opens, and it writes all four single-type keys
	 * on every path.
	 */
	private void updateCurrentCardTypes() {
		String summary = "";
		int flag=0;
		String typeAll = Settings.Secure.getString(getActivity().getContentResolver(),
				"type_all_key");
		Log.e("NfcSettings", "Update cards " + summary+ " " + flag);
		// When type_all_key is true (or missing, in the else branch), All and every single type
		// are checked and written as true. The later blocks then skip because flag is 1.
		if ((typeAll != null) && (!typeAll.equals(""))) {
			if(Boolean.parseBoolean(typeAll)) {
				flag=1;
				mtypeAll.setChecked(true);
				Secure.putString(getActivity().getContentResolver(), "type_all_key", "true");
				mtypeA.setChecked(true);
				Secure.putString(getActivity().getContentResolver(), "type_a_key", "true");
				mtypeB.setChecked(true);
				Secure.putString(getActivity().getContentResolver(), "type_b_key", "true");
				mtypeF.setChecked(true);
				Secure.putString(getActivity().getContentResolver(), "type_f_key", "true");
				mtypeV.setChecked(true);
				Secure.putString(getActivity().getContentResolver(), "type_v_key", "true");
				summary = summary.concat("All cards (default)");
			}
			else {
				// type_all_key false only unchecks the All box; the blocks below handle the single
				// types.
				mtypeAll.setChecked(false);
				Secure.putString(getActivity().getContentResolver(), "type_all_key", "false");
			}
		}
		else {
			flag=1;
			mtypeAll.setChecked(true);
			Secure.putString(getActivity().getContentResolver(), "type_all_key", "true");
			mtypeA.setChecked(true);
			Secure.putString(getActivity().getContentResolver(), "type_a_key", "true");
			mtypeB.setChecked(true);
			Secure.putString(getActivity().getContentResolver(), "type_b_key", "true");
			mtypeF.setChecked(true);
			Secure.putString(getActivity().getContentResolver(), "type_f_key", "true");
			mtypeV.setChecked(true);
			Secure.putString(getActivity().getContentResolver(), "type_v_key", "true");
			summary = summary.concat("All cards (default)");
		}
		String typeA = Settings.Secure.getString(getActivity().getContentResolver(),
				"type_a_key");
		Log.e("NfcSettings", "Update cards "+summary + " "+flag);
		// With flag 0, each type follows its Secure value. true checks the box, writes true and
		// adds the name; any other text unchecks it and writes false.
		if((typeA!=null) && (!typeA.equals("")) || flag==1) {
			if(flag!=1) {
				if(Boolean.parseBoolean(typeA)) {
					mtypeA.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_a_key", "true");
					summary = summary.concat("Type A");
					flag=2;
				}
				else {
					mtypeA.setChecked(false);
					Secure.putString(getActivity().getContentResolver(), "type_a_key", "false");
				}
				}
			}
		else {
			Log.e("NfcSettings", "Update cards inside A if"+summary + " "+flag);
			mtypeA.setChecked(true);
			Secure.putString(getActivity().getContentResolver(), "type_a_key", "true");
			summary = summary.concat("Type A");
			flag=2;
		}  
		String typeB = Settings.Secure.getString(getActivity().getContentResolver(),
				"type_b_key");
		Log.e("NfcSettings", "Update cards "+summary + " "+flag);
		
		if((typeB!=null) && (!typeB.equals("")) || flag==1) {
			if(flag!=1) {
				if(Boolean.parseBoolean(typeB)) {
					flag=2;
					mtypeB.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_b_key", "true");
					summary = summary.concat(",Type B");
				}
				else {
					mtypeB.setChecked(false);
					Secure.putString(getActivity().getContentResolver(), "type_b_key", "false");
				}
			}
			}
		else {
			Log.e("NfcSettings", "Update cards inside B if"+summary + " "+flag);
			mtypeB.setChecked(true);
			Secure.putString(getActivity().getContentResolver(), "type_b_key", "true");
			summary = summary.concat(",Type B");
			flag=2;
		}
		String typeF = Settings.Secure.getString(getActivity().getContentResolver(),
				"type_f_key");
		Log.e("NfcSettings", "Update cards "+summary + " "+flag);
		if((typeF!=null) && (!typeF.equals("")) || flag==1) {
			if(flag!=1) {
				if(Boolean.parseBoolean(typeF)) {
					flag=2;
					mtypeF.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_f_key", "true");
					summary = summary.concat(",Type F");
				}
				else {
					mtypeF.setChecked(false);
					Secure.putString(getActivity().getContentResolver(), "type_f_key", "false");
				}
			}
			}
		else {
			Log.e("NfcSettings", "Update cards inside F if"+summary + " "+flag);
			mtypeF.setChecked(true);
			Secure.putString(getActivity().getContentResolver(), "type_f_key", "true");
			summary = summary.concat(",Type F");
			flag=2;
		}
		String typeV = Settings.Secure.getString(getActivity().getContentResolver(),
				"type_v_key");
		Log.e("NfcSettings", "Update cards "+summary + " "+flag);
		if((typeV!=null) && (!typeV.equals("")) || flag==1) {
			if(flag!=1) {
				if(Boolean.parseBoolean(typeV)) {
					flag=2;
					mtypeV.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_v_key", "true");
					summary = summary.concat(",Type V");
				}
				else {
					mtypeV.setChecked(false);
					Secure.putString(getActivity().getContentResolver(), "type_v_key", "false");
				}
			}
			}
		else {
			Log.e("NfcSettings", "Update cards inside V if"+summary + " "+flag);
			mtypeV.setChecked(true);
			Secure.putString(getActivity().getContentResolver(), "type_v_key", "true");
			summary = summary.concat(",Type V");
			flag=2;
		}
		Log.e("NfcSettings", "Update cards "+summary + " "+flag);
		if(summary.startsWith(",")) {
			summary = summary.replaceFirst(",","");
		}
		Log.e("NfcSettings", "Update cards "+summary + " "+flag);
		// Example: All false, A true, B false, F false and V true gives Type A,Type V. If nothing
		// is enabled, flag stays 0 and the summary becomes None.
		mSupportedCards.setSummary(summary);
		
		if(flag == 0) {
			mSupportedCards.setSummary("None");
		}
}
	
	/**
	 * Copies p2p_key into the P2P checkbox. A present value is written back unchanged, and a
	 * missing or empty key becomes true. parseBoolean treats any text other than true, in any
	 * case, as false.
	 */
	private void updateCurrentp2pSupport() {
		Log.i("NfcSettings", "Updating P2P....");
		String p2p = Settings.Secure.getString(getActivity().getContentResolver(),
				"p2p_key");
		if(p2p != null && !p2p.equals( "") ) {
			Log.i("NfcSettings", "Updating P2P....else");
			Settings.Secure.putString(getActivity().getContentResolver(), "p2p_key",p2p);
			mP2p.setChecked(Boolean.parseBoolean(p2p));
		}
		else {
			Log.i("NfcSettings", "Updating P2P....if");
			Settings.Secure.putString(getActivity().getContentResolver(), "p2p_key","true");
			mP2p.setChecked(true);

		}
	} 
	
	/**
	 * Same pattern for enable_nfc_on_lock, with a default of false.
	 */
	private void updateCurrentLockSupport() {
		String nfc_lock = Settings.Secure.getString(getActivity().getContentResolver(),"enable_nfc_on_lock");
		if(nfc_lock != null && !nfc_lock.equals("") ) {
			Settings.Secure.putString(getActivity().getContentResolver(), "enable_nfc_on_lock",nfc_lock);
			mNfcLock.setChecked(Boolean.parseBoolean(nfc_lock));
		}
		else
		{
			Settings.Secure.putString(getActivity().getContentResolver(), "enable_nfc_on_lock", "false");
			mNfcLock.setChecked(false);
		}
	}
	
	/**
	 * Loads ndef_support_key into the checkbox and into ndefsupport, defaulting to false; the
	 * tasks send it as skipNdef. The row is disabled when confpollingmode is 3 and never
	 * re-enabled here; onPreferenceClick does that.
	 */
	void updateCurrentNdefSupport() {
		if(confpollingmode == 3)
			mndefsupport.setEnabled(false);
		String ndef_support = Settings.Secure.getString(getActivity().getContentResolver(),
				"ndef_support_key");
		Log.i("NfcSettings", "after updateCurrentNdefSupport : Settings.Secure.getString " + ndef_support );
		if(ndef_support != null && !ndef_support.equals( "") ) {
			Settings.Secure.putString(getActivity().getContentResolver(), "ndef_support_key",ndef_support);
			ndefsupport = Boolean.parseBoolean(ndef_support);
			mndefsupport.setChecked(ndefsupport);
		}
		else
		{
			Settings.Secure.putString(getActivity().getContentResolver(), "ndef_support_key", "false");
			mndefsupport.setChecked(false);
			ndefsupport = false;
		}
	}
	
	/**
	 * Loads cpu_speed into the checkbox and into cpuBoost. Unlike the other boolean rows, a
	 * missing value defaults to true.
	 */
	void updateCurrentCpuBoost() {
		if(confpollingmode == 3)
			mCpuBoost.setEnabled(false);
		String cpu_boost = Settings.Secure.getString(getActivity().getContentResolver(),"cpu_speed");
		Log.i("NfcSettings", "after updateCurrentCpuBoost : Settings.Secure.getString " + cpu_boost);
		if(cpu_boost != null && !cpu_boost.equals( "") ) {
			Settings.Secure.putString(getActivity().getContentResolver(), "cpu_speed",cpu_boost);
			cpuBoost = Boolean.parseBoolean(cpu_boost);
			mCpuBoost.setChecked(cpuBoost);
		}
		else
		{
			Settings.Secure.putString(getActivity().getContentResolver(), "cpu_speed", "true");
			mCpuBoost.setChecked(true);
			cpuBoost = true;
		}
	}
	
	/**
	 * Sets the polling mode row, its summary and pollingmode from polling_modes. If the list has
	 * no value yet, it is first seeded with Hybrid (default). A present Secure value then wins;
	 * otherwise Hybrid (default) is written and used.
	 */
	private void updateCurrentPollingModesSummary() {
		if(confpollingmode == 3)
			mPollingModeList.setEnabled(false);
		String polling_mode = Settings.Secure.getString(getActivity().getContentResolver(),"polling_modes");
		    if (mPollingModeList != null) {
		      // listValue only shows whether the ListPreference already holds a value; nothing else
		      // reads it.
		      final String listValue = mPollingModeList.getValue();
		      if(listValue == null || listValue.isEmpty())
		      {
		    	  Log.d("NfcSettings", "####### Setting up ListPreference for First time with value = " + polling_mode);
		  	    Secure.putString(getActivity().getContentResolver(),"polling_modes","Hybrid (default)");
		          mPollingModeList.setValue("Hybrid (default)");
		          mPollingModeList.setSummary("Hybrid (default)");
		          pollingmode = "Hybrid (default)";
		      }
		      
		      if(polling_mode != null && !polling_mode.equals("") )
		      {
		    	  Secure.putString(getActivity().getContentResolver(),"polling_modes",polling_mode);
		    	  mPollingModeList.setValue(polling_mode);
		    	  mPollingModeList.setSummary(polling_mode);
		    	  pollingmode=polling_mode;
		      }
		    	  else
		    	  {
		    		  Secure.putString(getActivity().getContentResolver(),"polling_modes","Hybrid (default)");
		    		  mPollingModeList.setValue("Hybrid (default)");
			          mPollingModeList.setSummary("Hybrid (default)");
			          pollingmode = "Hybrid (default)";
		    	  }
		    	}
		  }

	/**
	 * Same seeding as the polling mode, for baudrate_a with a default of 106kbps. When
	 * confpollingmode is 3, it also disables the whole card communication screen, which holds both
	 * baud rate lists, and shows the toast.
	 */
	private void updateCurrentBaudRateASummary() {
		if(confpollingmode == 3)
		{
			mBaudRateList.setEnabled(false);
			Toast.makeText(getActivity(), "libnfc-enterprise.conf not present. Perform NFC off/on to create it",Toast.LENGTH_LONG).show();
		}
		String baudrate_a = Settings.Secure.getString(getActivity().getContentResolver(),"baudrate_a");
		Log.i("NfcSettings","baudrateA" + baudrate_a );
		  if (mBaudRateAList != null) {
		      final String listValue = mBaudRateAList.getValue();
		      if(listValue == null || listValue.isEmpty())
		      {
		  	    Secure.putString(getActivity().getContentResolver(),"baudrate_a","106kbps");
		          mBaudRateAList.setValue("106kbps");
		          mBaudRateAList.setSummary("106kbps");
		          baudRateA1 = "106kbps";
		      }
		      
		      if(baudrate_a != null && !baudrate_a.equals("") )
		      {
		    	  Log.i("NfcSettings", "baudrateA else" + baudrate_a );
		    	  Secure.putString(getActivity().getContentResolver(),"baudrate_a",baudrate_a);
		    	  mBaudRateAList.setValue(baudrate_a);
		    	  mBaudRateAList.setSummary(baudrate_a);
		    	  baudRateA1=baudrate_a;
		      }
		    	  else
		    	  {
		    		  Log.i("NfcSettings", "baudrateA if" + baudrate_a );
		    		  Secure.putString(getActivity().getContentResolver(),"baudrate_a","106kbps");
		    		  mBaudRateAList.setValue("106kbps");
		          	  mBaudRateAList.setSummary("106kbps");
		    		  baudRateA1 = "106kbps";
		    	  }
		    	}
		  }

	/**
	 * Same pattern for baudrate_b, with a default of No restriction. It does not check
	 * confpollingmode; the shared screen is disabled by updateCurrentBaudRateASummary.
	 */
	private void updateCurrentBaudRateBSummary() {
		String baudrate_b = Settings.Secure.getString(getActivity().getContentResolver(),"baudrate_b");
		  if (mBaudRateBList != null) {
		      final String listValue = mBaudRateBList.getValue();
		      if(listValue == null || listValue.isEmpty())
		      {
		  	    Secure.putString(getActivity().getContentResolver(),"baudrate_b","No restriction");
		          mBaudRateBList.setValue("No restriction");
		          mBaudRateBList.setSummary("No restriction");
		          baudRateB1="No restriction";
		      }
		      
		      if(baudrate_b != null && !baudrate_b.equals("") )
		      {
		    	  Secure.putString(getActivity().getContentResolver(),"baudrate_b",baudrate_b);
		    	  mBaudRateBList.setSummary(baudrate_b);
		    	  mBaudRateBList.setValue(baudrate_b);
		    	  baudRateB1=baudrate_b;
		      }
		    	  else
		    	  {
		    		  Secure.putString(getActivity().getContentResolver(),"baudrate_b","No restriction");
		    		  mBaudRateBList.setValue("No restriction");
		          	  mBaudRateBList.setSummary("No restriction");
		          	baudRateB1="No restriction";
		    	  }
		    	}
		  }

	/**
	 * Handles every preference change. It first rebuilds flags from the four type keys, then
	 * starts at most one AsyncTask for the changed key. onPreExecute applies the new value to the
	 * row and to Settings.Secure and shows the dialog; doInBackground builds a full NfcEnterprise
	 * from the rows and mirror fields and applies it; onPostExecute clears the guard.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference,
			Object objValue) {
		Log.i("NfcSettings", "OnPreferenceChange");

		final String key=preference.getKey();
		// Reset on every change, so the type bits below and the baud bits ORed in the task start
		// from zero.
		flags=0;
		baudRate=0;
		String typeA = Settings.Secure.getString(getActivity().getContentResolver(),"type_a_key");
		Log.d("NfcSettings","typeA.equals = " + typeA);
		// A missing or empty key counts as enabled; an existing one counts only if it is exactly
		// true. Example: A true, B false, F missing and V true gives 0x1 | 0x4 | 0x8 = 0xd. With
		// all four enabled the mask is 0xf, and this path does not promote it to 0x1f.
		if((typeA != null) && (!typeA.equals(""))){
			if(typeA.equals("true"))
			{
				flags |= 0x1;
			}
		}
		else {
			flags |=0x1;
		}
		String typeB = Settings.Secure.getString(getActivity().getContentResolver(),"type_b_key");
		Log.d("NfcSettings","typeB.equals = " + typeB);
		if((typeB != null) && (!typeB.equals(""))){
			if(typeB.equals("true")) {
				flags |=0x2;
			}
		}
		else {
			flags |=0x2;
		}
		String typeF = Settings.Secure.getString(getActivity().getContentResolver(),"type_f_key");
		Log.d("NfcSettings","typeF.equals = " + typeF);
		if((typeF != null) && (!typeF.equals(""))){
			if(typeF.equals("true")) {
				flags |=0x4;
			}
		}
		else {
			flags |=0x4;
		}
		String typeV = Settings.Secure.getString(getActivity().getContentResolver(),"type_v_key");
		Log.d("NfcSettings","typeV.equals = " + typeV);
		if((typeV != null) && (!typeV.equals(""))){
			if(typeV.equals("true")) {
				flags |=0x8;
			}
		}	
		else {
			flags |=0x8;
		}
		

		// p2p_key is tested in its own if, and the ce_key chain after it is separate. A P2P change
		// therefore also runs through those comparisons without matching any of them.
		if ("p2p_key".equals(key)) {
			// The change is ignored while another task holds the guard. Because the method returns
			// false, the checkbox keeps its old state in that case.
			if(flag_showing_dialog == 0) {
				flag_showing_dialog = 1;
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						// The checkbox still shows its state from before this change, because the
						// framework never applies the value. Flipping it here produces the state
						// the user asked for.
						if (mP2p.isChecked() == true)
						{	
							mP2p.setChecked(false);
							Settings.Secure.putString(getActivity().getContentResolver(), "p2p_key", "false");
						}
						else {
							mP2p.setChecked(true);
							Settings.Secure.putString(getActivity().getContentResolver(), "p2p_key", "true");
						}
						// Show a progress dialog box indicating that the UI will take few seconds to update
						dialog = new ProgressDialog(PrefsFragment.this.getActivity());
						dialog.setTitle("Please wait...");
						dialog.setMessage("Applying settings");
						dialog.setCancelable(false);
						dialog.setIndeterminate(true);
						dialog.show();
					}


					@Override
					protected Void doInBackground(Void... params) {
						try {
							NfcEnterprise mNfcEnterprise = new NfcEnterprise();
						// flags comes from the mask rebuilt above. The other fields come from the
						// rows as flipped in onPreExecute and from the mirror fields.
						mNfcEnterprise.techFlags = flags;	
						mNfcEnterprise.p2P = mP2p.isChecked();
						mNfcEnterprise.enableNfcLock = mNfcLock.isChecked();
						mNfcEnterprise.enableCE = mce.isChecked();
						if(cpuBoost == true)
							mNfcEnterprise.enableCPUBoost = true;
						else
							mNfcEnterprise.enableCPUBoost = false;
						if(ndefsupport == true)
							mNfcEnterprise.skipNdef = true;
						else
							mNfcEnterprise.skipNdef = false;
						Log.d("NfcSettings", "Polling mode = " + pollingmode);
						// Text to number: Low Power gives 0, Standard 1 and Hybrid (default) 2.
						// Any other text leaves pollingMode unassigned here.
						if(pollingmode.equalsIgnoreCase("Low Power"))
							mNfcEnterprise.pollingMode = 0;
						else if(pollingmode.equalsIgnoreCase("Standard"))
							mNfcEnterprise.pollingMode = 1;
						else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
							mNfcEnterprise.pollingMode = 2;
						// Example: A at 106kbps with B at No restriction gives 1 | 8 = 9. A at No
						// restriction with B at 106kbps gives 2 | 4 = 6.
						if(baudRateA1.equalsIgnoreCase("106kbps"))
							baudRate |= 1;
						else if(baudRateA1.equalsIgnoreCase("No restriction"))
							baudRate |= 2;
						if(baudRateB1.equalsIgnoreCase("106kbps"))
							baudRate |= 4;
						else if(baudRateB1.equalsIgnoreCase("No restriction"))
							baudRate |= 8;
						mNfcEnterprise.baudRate=baudRate;
						// The settings are applied before NFC is cycled. The two-second and
						// three-second sleeps keep the dialog up while the adapter goes off and
						// comes back.
						mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(),mNfcEnterprise);
						// restart NFC so the new settings are loaded
						mNfcAdapter.disable();
					
						try {
							Thread.sleep(2000);
						}
						catch(Exception e) {
						}
						mNfcAdapter.enable();
						Thread.sleep(3000);
						
					}
					catch (Exception e){
					}
						// Exceptions inside the try are swallowed, so onPostExecute always runs
						// and releases the guard.
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
							try{
							Thread.sleep(1000);
							}
							catch(Exception e) {
							}
							// The guard is cleared only after the extra one-second wait, so any
							// change made during the whole sequence is ignored.
							flag_showing_dialog = 0;
							if(dialog.isShowing()) {
								dialog.dismiss();
							}
						}
				};
				
				task.execute((Void[])null);
			}

		} 
			// Card emulation uses the same toggle-and-apply pattern as P2P, with ce_key and mce.
			if("ce_key".equals(key)) {
				if(flag_showing_dialog == 0) {
					flag_showing_dialog = 1;
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
							if (mce.isChecked() == true)
							{	
								mce.setChecked(false);
								Settings.Secure.putString(getActivity().getContentResolver(), "ce_key", "false");
							}
							else {
								mce.setChecked(true);
								Settings.Secure.putString(getActivity().getContentResolver(), "ce_key", "true");
							}
							// Show a progress dialog box indicating that the UI will take few seconds to update
							dialog = new ProgressDialog(PrefsFragment.this.getActivity());
							dialog.setTitle("Please wait...");
							dialog.setMessage("Applying settings");
							dialog.setCancelable(false);
							dialog.setIndeterminate(true);
							dialog.show();
						}


						@Override
						protected Void doInBackground(Void... params) {
							try {
								NfcEnterprise mNfcEnterprise = new NfcEnterprise();
							mNfcEnterprise.techFlags = flags;	
							mNfcEnterprise.p2P = mP2p.isChecked();
							mNfcEnterprise.enableNfcLock = mNfcLock.isChecked();
							mNfcEnterprise.enableCE = mce.isChecked();
							if(cpuBoost == true)
								mNfcEnterprise.enableCPUBoost = true;
							else
								mNfcEnterprise.enableCPUBoost = false;
							if(ndefsupport == true)
								mNfcEnterprise.skipNdef = true;
							else
								mNfcEnterprise.skipNdef = false;
							if(pollingmode.equalsIgnoreCase("Low Power"))
								mNfcEnterprise.pollingMode = 0;
							else if(pollingmode.equalsIgnoreCase("Standard"))
								mNfcEnterprise.pollingMode = 1;
							else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
								mNfcEnterprise.pollingMode = 2;
							if(baudRateA1.equalsIgnoreCase("106kbps"))
								baudRate |= 1;
							else if(baudRateA1.equalsIgnoreCase("No restriction"))
								baudRate |= 2;
							if(baudRateB1.equalsIgnoreCase("106kbps"))
								baudRate |= 4;
							else if(baudRateB1.equalsIgnoreCase("No restriction"))
								baudRate |= 8;
							mNfcEnterprise.baudRate=baudRate;
							mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(), mNfcEnterprise);
							//disable nfc and enable nfc to load the settings
							mNfcAdapter.disable();
						
							try {
								Thread.sleep(2000);
							}
							catch(Exception e) {
							}
							mNfcAdapter.enable();
							Thread.sleep(3000);}
						
						catch (Exception e){
						}
							return null;
							
						}

						@Override
						protected void onPostExecute(Void result) {
								try {
										Thread.sleep(1000);
									} catch(Exception e) {
									}
								flag_showing_dialog = 0;
								if(dialog.isShowing()) {
									dialog.dismiss();
								}
						}
					};
					task.execute((Void[])null);
				}

			}
			else if("enable_nfc_on_lock".equals(key)) {
				// NFC on the lock screen uses the same pattern and also updates the nfcLock field
				// in onPreExecute.
				if(flag_showing_dialog == 0) {
					flag_showing_dialog = 1;
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {

							if (mNfcLock.isChecked() == true)
							{	
								Settings.Secure.putString(getActivity().getContentResolver(), "enable_nfc_on_lock", "false");
								nfcLock=false;
								mNfcLock.setChecked(false);
							}
							else {
								Settings.Secure.putString(getActivity().getContentResolver(), "enable_nfc_on_lock", "true");
								nfcLock=true;
								mNfcLock.setChecked(true);
							}
							// Show a progress dialog box indicating that the UI will take few seconds to update
							dialog = new ProgressDialog(PrefsFragment.this.getActivity());
							dialog.setTitle("Please wait...");
							dialog.setMessage("Applying settings");
							dialog.setCancelable(false);
							dialog.setIndeterminate(true);
							dialog.show();
						}


						@Override
						protected Void doInBackground(Void... params) {
							try {

							NfcEnterprise mNfcEnterprise = new NfcEnterprise();
							Log.i("NfcSettings", "Nfc lock flags before settings" + flags);
							mNfcEnterprise.techFlags = flags;	
							mNfcEnterprise.p2P = mP2p.isChecked();
							mNfcEnterprise.enableNfcLock = mNfcLock.isChecked();
							mNfcEnterprise.enableCE = mce.isChecked();
							if(cpuBoost == true)
								mNfcEnterprise.enableCPUBoost = true;
							else
								mNfcEnterprise.enableCPUBoost = false;
							if(ndefsupport == true)
								mNfcEnterprise.skipNdef = true;
							else
								mNfcEnterprise.skipNdef = false;
							if(pollingmode.equalsIgnoreCase("Low Power"))
								mNfcEnterprise.pollingMode = 0;
							else if(pollingmode.equalsIgnoreCase("Standard"))
								mNfcEnterprise.pollingMode = 1;
							else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
								mNfcEnterprise.pollingMode = 2;
							if(baudRateA1.equalsIgnoreCase("106kbps"))
								baudRate |= 1;
							else if(baudRateA1.equalsIgnoreCase("No restriction"))
								baudRate |= 2;
							if(baudRateB1.equalsIgnoreCase("106kbps"))
								baudRate |= 4;
							else if(baudRateB1.equalsIgnoreCase("No restriction"))
								baudRate |= 8;
							mNfcEnterprise.baudRate=baudRate;
							Log.i("NfcSettings", "Nfc lock flags after settings" + mNfcEnterprise.techFlags);
							mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(),mNfcEnterprise);
							mNfcAdapter.disable();
						
								try {
									Thread.sleep(2000);
								}
								catch(Exception e) {
								}
								mNfcAdapter.enable();
								Thread.sleep(3000);}
							catch (Exception e){
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {

							try{
								Thread.sleep(1000);
							}
							catch(Exception e) {
							}
							flag_showing_dialog = 0;
							if(dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					};
					task.execute((Void[])null);
				}
			}
			else if("ndef_support_key".equals(key)) {
				// ndefsupport is updated in onPreExecute, so doInBackground sends the new value as
				// skipNdef.
				if(flag_showing_dialog == 0) {
					flag_showing_dialog = 1;
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
							if (mndefsupport.isChecked() == true)
							{	
								mndefsupport.setChecked(false);
								Settings.Secure.putString(getActivity().getContentResolver(), "ndef_support_key", "false");
								ndefsupport = false;
							}
							else {
								Settings.Secure.putString(getActivity().getContentResolver(), "ndef_support_key", "true");
								ndefsupport = true;
								mndefsupport.setChecked(true);
							}
							// Show a progress dialog box indicating that the UI will take few seconds to update
							dialog = new ProgressDialog(PrefsFragment.this.getActivity());
							dialog.setTitle("Please wait...");
							dialog.setMessage("Applying settings");
							dialog.setCancelable(false);
							dialog.setIndeterminate(true);
							dialog.show();
						}


						@Override
						protected Void doInBackground(Void... params) {
							try {

							NfcEnterprise mNfcEnterprise = new NfcEnterprise();
							Log.i("NfcSettings", "Ndef support flags before settings" + flags);
							mNfcEnterprise.techFlags = flags;	
							mNfcEnterprise.p2P = mP2p.isChecked();
							mNfcEnterprise.enableNfcLock = mNfcLock.isChecked();
							mNfcEnterprise.enableCE = mce.isChecked();
							if(cpuBoost == true)
								mNfcEnterprise.enableCPUBoost = true;
							else
								mNfcEnterprise.enableCPUBoost = false;
							if(ndefsupport == true)
								mNfcEnterprise.skipNdef = true;
							else
								mNfcEnterprise.skipNdef = false;
							if(pollingmode.equalsIgnoreCase("Low Power"))
								mNfcEnterprise.pollingMode = 0;
							else if(pollingmode.equalsIgnoreCase("Standard"))
								mNfcEnterprise.pollingMode = 1;
							else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
								mNfcEnterprise.pollingMode = 2;
							if(baudRateA1.equalsIgnoreCase("106kbps"))
								baudRate |= 1;
							else if(baudRateA1.equalsIgnoreCase("No restriction"))
								baudRate |= 2;
							if(baudRateB1.equalsIgnoreCase("106kbps"))
								baudRate |= 4;
							else if(baudRateB1.equalsIgnoreCase("No restriction"))
								baudRate |= 8;
							mNfcEnterprise.baudRate=baudRate;
							Log.i("NfcSettings", "Ndef support flags after settings" + mNfcEnterprise.techFlags);
							mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(), mNfcEnterprise);
							mNfcAdapter.disable();
						
								try {
									Thread.sleep(2000);
								}
								catch(Exception e) {
								}
								mNfcAdapter.enable();
								try{
									Thread.sleep(3000);
								}
								catch(Exception e) {
								}
								// After NFC is back on, the same settings object is applied a
								// second time.
								mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(), mNfcEnterprise);
								}
								catch (Exception e){
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {

							try {
								Thread.sleep(1000);
							}
							catch(Exception e) {
							}
							flag_showing_dialog = 0;
							if(dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					};
					task.execute((Void[])null);
				}
			}
			else if("cpu_speed".equals(key)) {
				// cpuBoost is updated in onPreExecute before doInBackground reads it for
				// enableCPUBoost.
				if(flag_showing_dialog == 0) {
					flag_showing_dialog = 1;
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
							if (mCpuBoost.isChecked() == true)
							{	
								mCpuBoost.setChecked(false);
								Settings.Secure.putString(getActivity().getContentResolver(), "cpu_speed", "false");
								cpuBoost = false;
							}
							else {
								Settings.Secure.putString(getActivity().getContentResolver(), "cpu_speed", "true");
								cpuBoost = true;
								mCpuBoost.setChecked(true);
							}
							// Show a progress dialog box indicating that the UI will take few seconds to update
							dialog = new ProgressDialog(PrefsFragment.this.getActivity());
							dialog.setTitle("Please wait...");
							dialog.setMessage("Applying settings");
							dialog.setCancelable(false);
							dialog.setIndeterminate(true);
							dialog.show();
						}


						@Override
						protected Void doInBackground(Void... params) {
							try {

							NfcEnterprise mNfcEnterprise = new NfcEnterprise();
							Log.i("NfcSettings", "CPU Boost flags before settings" + flags);
							mNfcEnterprise.techFlags = flags;	
							mNfcEnterprise.p2P = mP2p.isChecked();
							mNfcEnterprise.enableNfcLock = mNfcLock.isChecked();
							mNfcEnterprise.enableCE = mce.isChecked();
							if(cpuBoost == true)
								mNfcEnterprise.enableCPUBoost = true;
							else
								mNfcEnterprise.enableCPUBoost = false;
							if(ndefsupport == true)
								mNfcEnterprise.skipNdef = true;
							else
								mNfcEnterprise.skipNdef = false;
							if(pollingmode.equalsIgnoreCase("Low Power"))
								mNfcEnterprise.pollingMode = 0;
							else if(pollingmode.equalsIgnoreCase("Standard"))
								mNfcEnterprise.pollingMode = 1;
							else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
								mNfcEnterprise.pollingMode = 2;
							if(baudRateA1.equalsIgnoreCase("106kbps"))
								baudRate |= 1;
							else if(baudRateA1.equalsIgnoreCase("No restriction"))
								baudRate |= 2;
							if(baudRateB1.equalsIgnoreCase("106kbps"))
								baudRate |= 4;
							else if(baudRateB1.equalsIgnoreCase("No restriction"))
								baudRate |= 8;
							mNfcEnterprise.baudRate=baudRate;
							Log.i("NfcSettings", "Ndef support flags after settings" + mNfcEnterprise.techFlags);
							mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(),mNfcEnterprise);
							mNfcAdapter.disable();
						
								try {
									Thread.sleep(2000);
								}
								catch(Exception e) {
								}
								mNfcAdapter.enable();
								Thread.sleep(3000);}
								catch (Exception e){
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							try {
								Thread.sleep(1000);
							}
							catch(Exception e) {
							}
							flag_showing_dialog = 0;
							if(dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					};
					task.execute((Void[])null);
				}
			}
			else if ("card_Detection".equals(key)) {
				if(flag_showing_dialog == 0) {
					flag_showing_dialog = 1;
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						// The new polling text arrives as objValue and is captured in a field when
						// the task is created. onPreExecute writes it to Secure and to the row.
						String polling_modes = (String)objValue;
						@Override
						protected void onPreExecute() {
							Settings.Secure.putString(getActivity().getContentResolver(), "polling_modes", polling_modes);
							mPollingModeList.setValue(polling_modes);
							mPollingModeList.setSummary(polling_modes);
							// Show a progress dialog box indicating that the UI will take few seconds to update
							dialog = new ProgressDialog(PrefsFragment.this.getActivity());
							dialog.setTitle("Please wait...");
							dialog.setMessage("Applying settings");
							dialog.setCancelable(false);
							dialog.setIndeterminate(true);
							dialog.show();
						}


						@Override
						protected Void doInBackground(Void... params) {
							try {
							Log.i("NfcSettings", "Polling mode : " + polling_modes);
							NfcEnterprise mNfcEnterprise = new NfcEnterprise();
							// pollingmode takes the new text on the background thread before the
							// mapping below runs, so this task sends the new mode. For example,
							// Standard gives pollingMode 1.
							pollingmode=polling_modes;
							mNfcEnterprise.techFlags = flags;
			
							mNfcEnterprise.p2P = mP2p.isChecked();
							mNfcEnterprise.enableNfcLock = mNfcLock.isChecked();
							mNfcEnterprise.enableCE = mce.isChecked();
							if(cpuBoost == true)
								mNfcEnterprise.enableCPUBoost = true;
							else
								mNfcEnterprise.enableCPUBoost = false;
							if(ndefsupport == true)
								mNfcEnterprise.skipNdef = true;
							else
								mNfcEnterprise.skipNdef = false;
							if(pollingmode.equalsIgnoreCase("Low Power"))
								mNfcEnterprise.pollingMode = 0;
							else if(pollingmode.equalsIgnoreCase("Standard"))
								mNfcEnterprise.pollingMode = 1;
							else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
								mNfcEnterprise.pollingMode = 2;
							if(baudRateA1.equalsIgnoreCase("106kbps"))
								baudRate |= 1;
							else if(baudRateA1.equalsIgnoreCase("No restriction"))
								baudRate |= 2;
							if(baudRateB1.equalsIgnoreCase("106kbps"))
								baudRate |= 4;
							else if(baudRateB1.equalsIgnoreCase("No restriction"))
								baudRate |= 8;
							mNfcEnterprise.baudRate=baudRate;
							mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(), mNfcEnterprise);
							//disable nfc and enable nfc to load the settings
							mNfcAdapter.disable();
						
								try{
									Thread.sleep(2000);
								} catch(Exception e) {
								}
								mNfcAdapter.enable();
								Thread.sleep(3000);
								
							} catch (Exception e){
							}
							return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						try {
							Thread.sleep(1000);
						}
						catch(Exception e) {
						}
						flag_showing_dialog = 0;
						if(dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				};
				task.execute((Void[])null);
					}
			}
			else if ("baudrate_a".equals(key)) {
				if(flag_showing_dialog == 0) {
					flag_showing_dialog = 1;
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					// The new text for type A, captured when the task is created.
					String baudRateA = (String)objValue;
					@Override
					protected void onPreExecute() {	
						Settings.Secure.putString(getActivity().getContentResolver(), "baudrate_a", baudRateA);
						mBaudRateAList.setValue(baudRateA);
						mBaudRateAList.setSummary(baudRateA);
						
						// Show a progress dialog box indicating that the UI will take few seconds to update
						dialog = new ProgressDialog(PrefsFragment.this.getActivity());
						dialog.setTitle("Please wait...");
						dialog.setMessage("Applying settings");
						dialog.setCancelable(false);
						dialog.setIndeterminate(true);
						dialog.show();
					}


					@Override
					protected Void doInBackground(Void... params) {
						try {
						Log.i("NfcSettings", "Baud Rate : " + baudRateA);
						// baudRateA1 takes the new choice before the bits are computed. With B
						// still at No restriction, choosing No restriction for A gives 2 | 8 = 10.
						baudRateA1 = baudRateA;
						NfcEnterprise mNfcEnterprise = new NfcEnterprise();
						mNfcEnterprise.techFlags = flags;
		
						mNfcEnterprise.p2P = mP2p.isChecked();
						mNfcEnterprise.enableNfcLock = mNfcLock.isChecked();
						mNfcEnterprise.enableCE = mce.isChecked();
						if(cpuBoost == true)
							mNfcEnterprise.enableCPUBoost = true;
						else
							mNfcEnterprise.enableCPUBoost = false;
						if(ndefsupport == true)
							mNfcEnterprise.skipNdef = true;
						else
							mNfcEnterprise.skipNdef = false;
						if(pollingmode.equalsIgnoreCase("Low Power"))
							mNfcEnterprise.pollingMode = 0;
						else if(pollingmode.equalsIgnoreCase("Standard"))
							mNfcEnterprise.pollingMode = 1;
						else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
							mNfcEnterprise.pollingMode = 2;
						if(baudRateA1.equalsIgnoreCase("106kbps"))
							baudRate |= 1;
						else if(baudRateA1.equalsIgnoreCase("No restriction"))
							baudRate |= 2;
						if(baudRateB1.equalsIgnoreCase("106kbps"))
							baudRate |= 4;
						else if(baudRateB1.equalsIgnoreCase("No restriction"))
							baudRate |= 8;
						mNfcEnterprise.baudRate=baudRate;
						mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(), mNfcEnterprise);
						//disable nfc and enable nfc to load the settings
						mNfcAdapter.disable();
						
							try{
								Thread.sleep(2000);
							} catch(Exception e) {
							}
							mNfcAdapter.enable();
							Thread.sleep(3000);
							
						} catch (Exception e){
							
						}
						return null;
						
					}
					@Override
					protected void onPostExecute(Void result) {
						try{
							Thread.sleep(1000);
						} catch(Exception e) {
						}
						flag_showing_dialog = 0;
						if(dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				};
				task.execute((Void[])null);
			}
			}
			else if ("baudrate_b".equals(key)) {
				if(flag_showing_dialog == 0) {
					flag_showing_dialog = 1;
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

						String baudRateB = (String)objValue;
						@Override
						protected void onPreExecute() {

							
							Settings.Secure.putString(getActivity().getContentResolver(), "baudrate_b", baudRateB);
							mBaudRateBList.setValue(baudRateB);
							mBaudRateBList.setSummary(baudRateB);
							// Show a progress dialog box indicating that the UI will take few seconds to update
							dialog = new ProgressDialog(PrefsFragment.this.getActivity());
							dialog.setTitle("Please wait...");
							dialog.setMessage("Applying settings");
							dialog.setCancelable(false);
							dialog.setIndeterminate(true);
							dialog.show();
						}


						@Override
						protected Void doInBackground(Void... params) {
							try {
							Log.i("NfcSettings", "Baud Rate B : " + baudRateB);
							// baudRateB1 takes the new choice first. For example, A at 106kbps
							// with B at 106kbps gives 1 | 4 = 5.
							baudRateB1 = baudRateB;
							NfcEnterprise mNfcEnterprise = new NfcEnterprise();
							
							mNfcEnterprise.techFlags = flags;
			
							mNfcEnterprise.p2P = mP2p.isChecked();
							mNfcEnterprise.enableNfcLock = mNfcLock.isChecked();
							mNfcEnterprise.enableCE = mce.isChecked();
							if(cpuBoost == true)
								mNfcEnterprise.enableCPUBoost = true;
							else
								mNfcEnterprise.enableCPUBoost = false;
							if(ndefsupport == true)
								mNfcEnterprise.skipNdef = true;
							else
								mNfcEnterprise.skipNdef = false;
							if(pollingmode.equalsIgnoreCase("Low Power"))
								mNfcEnterprise.pollingMode = 0;
							else if(pollingmode.equalsIgnoreCase("Standard"))
								mNfcEnterprise.pollingMode = 1;
							else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
								mNfcEnterprise.pollingMode = 2;
							if(baudRateA1.equalsIgnoreCase("106kbps"))
								baudRate |= 1;
							else if(baudRateA1.equalsIgnoreCase("No restriction"))
								baudRate |= 2;
							if(baudRateB1.equalsIgnoreCase("106kbps"))
								baudRate |= 4;
							else if(baudRateB1.equalsIgnoreCase("No restriction"))
								baudRate |= 8;
							mNfcEnterprise.baudRate=baudRate;
							mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(), mNfcEnterprise);
							//disable nfc and enable nfc to load the settings
							mNfcAdapter.disable();
						
								try{
									Thread.sleep(2000);
								} catch(Exception e) {
								}
								mNfcAdapter.enable();
								Thread.sleep(3000);
								
							} catch (Exception e){
							
							}
							return null;
						
					}
					@Override
					protected void onPostExecute(Void result) {
						try{
							Thread.sleep(1000);
						} catch(Exception e) {
						}
						flag_showing_dialog = 0;
						if(dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				};
				task.execute((Void[])null);
			}
			}
			
		// keep the "all cards" box in line with the individual card type boxes
		if(!"type_all_key".equals(key)) {
				Log.i("NfcSettings", "cards !TypeAll Flags" + flags);
				// These tests see the states from before the change. If a type is unchecked while
				// the other three are checked and All is not, checking it completes the set, so
				// All is checked and its key written true. If that type, the others and All are
				// all checked, unchecking it means All is unchecked and written false.
				if("type_a_key".equals(key) && ((mtypeA.isChecked() == false) && (mtypeAll.isChecked() == false) && (mtypeB.isChecked() == true) && (mtypeF.isChecked() == true) && (mtypeV.isChecked() == true))) {
					mtypeAll.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_all_key", "true");
				}
				if("type_b_key".equals(key) && ((mtypeB.isChecked() == false)  && (mtypeAll.isChecked() == false) && (mtypeA.isChecked() == true) && (mtypeF.isChecked() == true) && (mtypeV.isChecked() == true))) {
					mtypeAll.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_all_key", "true");
				}
				if("type_f_key".equals(key) && ((mtypeF.isChecked() == false) && (mtypeAll.isChecked() == false) && (mtypeA.isChecked() == true) && (mtypeB.isChecked() == true) && (mtypeV.isChecked() == true))) {
					mtypeAll.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_all_key", "true");
				}
				if("type_v_key".equals(key) && ((mtypeV.isChecked() == false) && (mtypeAll.isChecked() == false) && (mtypeA.isChecked() == true) && (mtypeB.isChecked() == true) && (mtypeF.isChecked() == true))) {
					mtypeAll.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_all_key", "true");
				}
				if("type_a_key".equals(key) && ((mtypeA.isChecked() == true) && (mtypeAll.isChecked() == true) && (mtypeB.isChecked() == true) && (mtypeF.isChecked() == true) && (mtypeV.isChecked() == true))) {
					mtypeAll.setChecked(false);
					Secure.putString(getActivity().getContentResolver(), "type_all_key", "false");
				}
				if("type_b_key".equals(key) && ((mtypeB.isChecked() == true)  && (mtypeAll.isChecked() == true) && (mtypeA.isChecked() == true) && (mtypeF.isChecked() == true) && (mtypeV.isChecked() == true))) {
					mtypeAll.setChecked(false);
					Secure.putString(getActivity().getContentResolver(), "type_all_key", "false");
				}
				if("type_f_key".equals(key) && ((mtypeF.isChecked() == true) && (mtypeAll.isChecked() == true) && (mtypeA.isChecked() == true) && (mtypeB.isChecked() == true) && (mtypeV.isChecked() == true))) {
					mtypeAll.setChecked(false);
					Secure.putString(getActivity().getContentResolver(), "type_all_key", "false");
				}
				if("type_v_key".equals(key) && ((mtypeV.isChecked() == true) && (mtypeAll.isChecked() == true) && (mtypeA.isChecked() == true) && (mtypeB.isChecked() == true) && (mtypeF.isChecked() == true))) {
					mtypeAll.setChecked(false);
					Secure.putString(getActivity().getContentResolver(), "type_all_key", "false");
				}
			}
		
		// type_all_key acts only when All is currently unchecked, that is, when the user is
		// checking it. The task then checks every type and applies mask 0x1f. Unchecking All
		// starts nothing, and the box stays checked because the method returns false.
		if ("type_all_key".equals(key)) {
			if(flag_showing_dialog == 0) {
				flag_showing_dialog = 1;
				if(mtypeAll.isChecked() == false) {
					flags = 0;
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	
				@Override
				protected void onPreExecute() {

					// Sets All, each single type and their Secure keys before the dialog appears.
					mtypeAll.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_all_key", "true");
					mtypeA.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_a_key", "true");
					mtypeB.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_b_key", "true");
					mtypeF.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_f_key", "true");
					mtypeV.setChecked(true);
					Secure.putString(getActivity().getContentResolver(), "type_v_key", "true");
					// Show a progress dialog box indicating that the UI will take few seconds to update
					dialog = new ProgressDialog(PrefsFragment.this.getActivity());
					dialog.setTitle("Please wait...");
					dialog.setMessage("Applying settings");
					dialog.setCancelable(false);
					dialog.setIndeterminate(true);
					dialog.show();
				}


				

					@Override
					protected Void doInBackground(Void... params) {
						try {
						// The mask is fixed: 0xf is promoted to 0x1f, replacing the value rebuilt
						// at the top.
						flags = 0xf;
						if(flags == 0xf)
							flags = 0x1f;
						NfcEnterprise mNfcEnterprise_new = new NfcEnterprise();
					  Log.i("NfcSettings", "cards TypeAll Flags" + flags);
					  mNfcEnterprise_new.techFlags = flags;
					  mNfcEnterprise_new.p2P = mP2p.isChecked();
					  mNfcEnterprise_new.enableNfcLock = mNfcLock.isChecked();
					  mNfcEnterprise_new.enableCE = mce.isChecked();
						if(cpuBoost == true)
							mNfcEnterprise_new.enableCPUBoost = true;
						else
							mNfcEnterprise_new.enableCPUBoost = false;
						if(ndefsupport == true)
							mNfcEnterprise_new.skipNdef = true;
						else
							mNfcEnterprise_new.skipNdef = false;
						if(pollingmode.equalsIgnoreCase("Low Power"))
							mNfcEnterprise_new.pollingMode = 0;
						else if(pollingmode.equalsIgnoreCase("Standard"))
							mNfcEnterprise_new.pollingMode = 1;
						else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
							mNfcEnterprise_new.pollingMode = 2;
						if(baudRateA1.equalsIgnoreCase("106kbps"))
							baudRate |= 1;
						else if(baudRateA1.equalsIgnoreCase("No restriction"))
							baudRate |= 2;
						if(baudRateB1.equalsIgnoreCase("106kbps"))
							baudRate |= 4;
						else if(baudRateB1.equalsIgnoreCase("No restriction"))
							baudRate |= 8;
						  mNfcEnterprise_new.baudRate=baudRate;
						// The card-type tasks only apply the settings and wait two seconds; they
						// do not turn NFC off and on like the other keys.
						mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(),mNfcEnterprise_new);
						Thread.sleep(2000);
						} catch (Exception e){
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
							try {
								Thread.sleep(1000);
							}
							catch(Exception e) {
							}
							flag_showing_dialog = 0;
							if(dialog.isShowing()) {
								// The summary and list refresh only if the dialog is still
								// showing. If onPause or onStop already dismissed it, the refresh
								// is skipped.
								updateCurrentCardsSummary();
								supportedCardsAdapter.notifyDataSetChanged();
								dialog.dismiss();
							}
						}
					};
					task.execute((Void[])null);
				}
				// The guard is cleared here only when no task was started above.
				else
					flag_showing_dialog = 0;
			}
			
			
			
	} else if("type_a_key".equals(key)) {
		// For single card types, onPreExecute flips the box and its Secure key. doInBackground
		// then rebuilds the mask from the Secure keys instead of using the one computed at the
		// top.
		if(flag_showing_dialog == 0) {
			flag_showing_dialog = 1;
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					if (mtypeA.isChecked() == true)
					{	
						mtypeA.setChecked(false);
						Settings.Secure.putString(getActivity().getContentResolver(), "type_a_key", "false");
					}
					else {
						mtypeA.setChecked(true);
						Settings.Secure.putString(getActivity().getContentResolver(), "type_a_key", "true");
					}
					// Show a progress dialog box indicating that the UI will take few seconds to update
					dialog = new ProgressDialog(PrefsFragment.this.getActivity());
					dialog.setTitle("Please wait...");
					dialog.setMessage("Applying settings");
					dialog.setCancelable(false);
					dialog.setIndeterminate(true);
					dialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
					
					// Starts from zero and ORs in one bit for each key that reads exactly true.
					// Example: A false with B, F and V true gives 0x2 | 0x4 | 0x8 = 0xe. All four
					// true gives 0xf, which is promoted to 0x1f below.
					flags = 0;
					String aKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_a_key");
					String bKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_b_key");
					String fKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_f_key");
					String vKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_v_key");
					// updateCurrentCardTypes wrote all four keys during onCreate, so getString
					// returns text here. If it returned null, the call would throw and the catch
					// would end the task before anything is applied.
					if (aKey.equals("true"))
					{
						flags |=1;
					}
					if (bKey.equals("true")) {
						flags |=2;
					}
					if (fKey.equals("true")) {
						flags |=4;
					}
					if (vKey.equals("true")) {
						flags |=8;
					}
					//Check for all cards flags
					if(flags == 0xf)
						flags = 0x1f;
					NfcEnterprise mNfcEnterprise_new = new NfcEnterprise();
					Log.i("NfcSettings", "cards TypeA Flags" + flags);
					mNfcEnterprise_new.techFlags = flags;
					mNfcEnterprise_new.p2P = mP2p.isChecked();
					mNfcEnterprise_new.enableNfcLock = mNfcLock.isChecked();
					mNfcEnterprise_new.enableCE = mce.isChecked();
					if(cpuBoost == true)
						mNfcEnterprise_new.enableCPUBoost = true;
					else
						mNfcEnterprise_new.enableCPUBoost = false;
					if(ndefsupport == true)
						mNfcEnterprise_new.skipNdef = true;
					else
						mNfcEnterprise_new.skipNdef = false;
					if(pollingmode.equalsIgnoreCase("Low Power"))
						mNfcEnterprise_new.pollingMode = 0;
					else if(pollingmode.equalsIgnoreCase("Standard"))
						mNfcEnterprise_new.pollingMode = 1;
					else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
						mNfcEnterprise_new.pollingMode = 2;
					if(baudRateA1.equalsIgnoreCase("106kbps"))
						baudRate |= 1;
					else if(baudRateA1.equalsIgnoreCase("No restriction"))
						baudRate |= 2;
					if(baudRateB1.equalsIgnoreCase("106kbps"))
						baudRate |= 4;
					else if(baudRateB1.equalsIgnoreCase("No restriction"))
						baudRate |= 8;
					mNfcEnterprise_new.baudRate=baudRate;
					// The rows, the mirror fields and the rebuilt mask go to the platform in a
					// single call, followed by the two-second wait that keeps the dialog up.
					mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(),mNfcEnterprise_new);
					Thread.sleep(2000);
					} catch (Exception e){
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					try{
						Thread.sleep(1000);
					} catch(Exception e) {
					}
					flag_showing_dialog = 0;
					if(dialog.isShowing()) {
						updateCurrentCardsSummary();
						supportedCardsAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				}
			};
			task.execute((Void[])null);
		}
	}
	else if("type_b_key".equals(key)) {
		
		// Type B follows the same flip, mask rebuild and apply steps as type A.
		if(flag_showing_dialog == 0) {
			flag_showing_dialog = 1;
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				if (mtypeB.isChecked() == true)
				{	
					mtypeB.setChecked(false);
					Settings.Secure.putString(getActivity().getContentResolver(), "type_b_key", "false");
				}
				else {
					mtypeB.setChecked(true);
					Settings.Secure.putString(getActivity().getContentResolver(), "type_b_key", "true");
				}
				// Show a progress dialog box indicating that the UI will take few seconds to update
				dialog = new ProgressDialog(PrefsFragment.this.getActivity());
				dialog.setTitle("Please wait...");
				dialog.setMessage("Applying settings");
				dialog.setCancelable(false);
				dialog.setIndeterminate(true);
				dialog.show();
			}


			@Override
			protected Void doInBackground(Void... params) {
				try {
				flags = 0;
				String aKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_a_key");
				String bKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_b_key");
				String fKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_f_key");
				String vKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_v_key");
				if (aKey.equals("true"))
				{
					flags |=0x1;
				}
				if (bKey.equals("true")) {
					flags |=0x2;
				}
				if (fKey.equals("true")) {
					flags |=0x4;
				}
				if (vKey.equals("true")) {
					flags |=0x8;
				}
				if(flags == 0xf)
					flags = 0x1f;
				NfcEnterprise mNfcEnterprise_new = new NfcEnterprise();
			
				Log.i("NfcSettings", "cards TypeB Flags" + flags); 
				mNfcEnterprise_new.techFlags = flags;
				
				mNfcEnterprise_new.p2P = mP2p.isChecked();
				mNfcEnterprise_new.enableNfcLock = mNfcLock.isChecked();
				mNfcEnterprise_new.enableCE = mce.isChecked();
				if(cpuBoost == true)
					mNfcEnterprise_new.enableCPUBoost = true;
				else
					mNfcEnterprise_new.enableCPUBoost = false;
				if(ndefsupport == true)
					mNfcEnterprise_new.skipNdef = true;
				else
					mNfcEnterprise_new.skipNdef = false;
				if(pollingmode.equalsIgnoreCase("Low Power"))
					mNfcEnterprise_new.pollingMode = 0;
				else if(pollingmode.equalsIgnoreCase("Standard"))
					mNfcEnterprise_new.pollingMode = 1;
				else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
					mNfcEnterprise_new.pollingMode = 2;
				if(baudRateA1.equalsIgnoreCase("106kbps"))
					baudRate |= 1;
				else if(baudRateA1.equalsIgnoreCase("No restriction"))
					baudRate |= 2;
				if(baudRateB1.equalsIgnoreCase("106kbps"))
					baudRate |= 4;
				else if(baudRateB1.equalsIgnoreCase("No restriction"))
					baudRate |= 8;
				mNfcEnterprise_new.baudRate=baudRate;
				mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(),mNfcEnterprise_new);
				Thread.sleep(2000);
				} catch (Exception e){
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				try{
					Thread.sleep(1000);
				} catch(Exception e) {
				}
				flag_showing_dialog = 0;
				if(dialog.isShowing()) {
					updateCurrentCardsSummary();
					supportedCardsAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		};
		task.execute((Void[])null);
	}
	}
	else if("type_f_key".equals(key)){

		// Type F uses the same sequence. The NfcEnterprise object is created before the mask is
		// built, which changes nothing.
		if(flag_showing_dialog == 0) {
			flag_showing_dialog = 1;
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					if (mtypeF.isChecked() == true)
					{	
						mtypeF.setChecked(false);
						Settings.Secure.putString(getActivity().getContentResolver(), "type_f_key", "false");
					}
					else {
						mtypeF.setChecked(true);
						Settings.Secure.putString(getActivity().getContentResolver(), "type_f_key", "true");
					}
					// Show a progress dialog box indicating that the UI will take few seconds to update
					dialog = new ProgressDialog(PrefsFragment.this.getActivity());
					dialog.setTitle("Please wait...");
					dialog.setMessage("Applying settings");
					dialog.setCancelable(false);
					dialog.setIndeterminate(true);
					dialog.show();
				}


				@Override
				protected Void doInBackground(Void... params) {
					try {
					flags = 0;
					String aKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_a_key");
					String bKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_b_key");
					String fKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_f_key");
					String vKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_v_key");
					NfcEnterprise mNfcEnterprise_new = new NfcEnterprise();
					if (aKey.equals("true"))
					{
						flags |=0x1;
					}
					if (bKey.equals("true")) {
						flags |=0x2;
					}
					if (fKey.equals("true")) {
						flags |=0x4;
					}
					if (vKey.equals("true")) {
						flags |=0x8;
					}
					if(flags == 0xf)
						flags = 0x1f;
					Log.i("NfcSettings", "cards TypeF Flags" + flags); 
					mNfcEnterprise_new.techFlags = flags;
					
					mNfcEnterprise_new.p2P = mP2p.isChecked();
					mNfcEnterprise_new.enableNfcLock = mNfcLock.isChecked();
					mNfcEnterprise_new.enableCE = mce.isChecked();
					if(cpuBoost == true)
						mNfcEnterprise_new.enableCPUBoost = true;
					else
						mNfcEnterprise_new.enableCPUBoost = false;
					if(ndefsupport == true)
						mNfcEnterprise_new.skipNdef = true;
					else
						mNfcEnterprise_new.skipNdef = false;
					if(pollingmode.equalsIgnoreCase("Low Power"))
						mNfcEnterprise_new.pollingMode = 0;
					else if(pollingmode.equalsIgnoreCase("Standard"))
						mNfcEnterprise_new.pollingMode = 1;
					else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
						mNfcEnterprise_new.pollingMode = 2;
					if(baudRateA1.equalsIgnoreCase("106kbps"))
						baudRate |= 1;
					else if(baudRateA1.equalsIgnoreCase("No restriction"))
						baudRate |= 2;
					if(baudRateB1.equalsIgnoreCase("106kbps"))
						baudRate |= 4;
					else if(baudRateB1.equalsIgnoreCase("No restriction"))
						baudRate |= 8;
					mNfcEnterprise_new.baudRate=baudRate;
					mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(),mNfcEnterprise_new);
					Thread.sleep(2000);
					} catch (Exception e){
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
						try{
							Thread.sleep(1000);
						} catch(Exception e) {
						}
						flag_showing_dialog = 0;
						if(dialog.isShowing()) {
							updateCurrentCardsSummary();
							supportedCardsAdapter.notifyDataSetChanged();
							dialog.dismiss();
							}
					}
				};
				task.execute((Void[])null);
			}
			
		}
	else if("type_v_key".equals(key)) {
		// Type V uses the same sequence as the other single types.
		if(flag_showing_dialog == 0) {
		flag_showing_dialog = 1;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
		@Override
		protected void onPreExecute() {
			if (mtypeV.isChecked() == true)
			{	
				mtypeV.setChecked(false);
				Settings.Secure.putString(getActivity().getContentResolver(), "type_v_key", "false");
			}
			else {
				mtypeV.setChecked(true);
				Settings.Secure.putString(getActivity().getContentResolver(), "type_v_key", "true");
			}
			// Show a progress dialog box indicating that the UI will take few seconds to update
			dialog = new ProgressDialog(PrefsFragment.this.getActivity());
			dialog.setTitle("Please wait...");
			dialog.setMessage("Applying settings");
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
		}
	
	
		@Override
		protected Void doInBackground(Void... params) {
			try {
			Log.i("NfcSettings", " onpreference typev starts");
			flags = 0;
			String aKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_a_key");
			String bKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_b_key");
			String fKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_f_key");
			String vKey = Settings.Secure.getString(getActivity().getContentResolver(), "type_v_key");
			if (aKey.equals("true"))
			{
				flags |=0x1;
			}
			if (bKey.equals("true")) {
				flags |=0x2;
			}
			if (fKey.equals("true")) {
				flags |=0x4;
			}
			if (vKey.equals("true")) {
				flags |=0x8;
			}
			if(flags == 0xf)
				flags = 0x1f;
			Log.i("NfcSettings", " onpreference flags : " + flags);
			NfcEnterprise mNfcEnterprise_new = new NfcEnterprise();
			Log.i("NfcSettings", "cards TypeV Flags" + flags); 
			mNfcEnterprise_new.techFlags = flags;
			
			mNfcEnterprise_new.p2P = mP2p.isChecked();
			mNfcEnterprise_new.enableNfcLock = mNfcLock.isChecked();
			mNfcEnterprise_new.enableCE = mce.isChecked();
			if(cpuBoost == true)
				mNfcEnterprise_new.enableCPUBoost = true;
			else
				mNfcEnterprise_new.enableCPUBoost = false;
			if(ndefsupport == true)
				mNfcEnterprise_new.skipNdef = true;
			else
				mNfcEnterprise_new.skipNdef = false;
			if(pollingmode.equalsIgnoreCase("Low Power"))
				mNfcEnterprise_new.pollingMode = 0;
			else if(pollingmode.equalsIgnoreCase("Standard"))
				mNfcEnterprise_new.pollingMode = 1;
			else if(pollingmode.equalsIgnoreCase("Hybrid (default)"))
				mNfcEnterprise_new.pollingMode = 2;
			if(baudRateA1.equalsIgnoreCase("106kbps"))
				baudRate |= 1;
			else if(baudRateA1.equalsIgnoreCase("No restriction"))
				baudRate |= 2;
			if(baudRateB1.equalsIgnoreCase("106kbps"))
				baudRate |= 4;
			else if(baudRateB1.equalsIgnoreCase("No restriction"))
				baudRate |= 8;
			mNfcEnterprise_new.baudRate=baudRate;
			mEnterpriseNfcAdapter.setNfcEnterpriseSettings(PrefsFragment.this.getActivity(),mNfcEnterprise_new);
			Thread.sleep(2000);
			} catch (Exception e){
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			try{
				Thread.sleep(1000);
			} catch(Exception e) {
			}
			flag_showing_dialog = 0;
			if(dialog.isShowing()) {
				updateCurrentCardsSummary();
				supportedCardsAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		}
		};
		task.execute((Void[])null);
		
	}
		}
		
	
		// Returned for every key, including when the guard blocked the change. The rows and Secure
		// values change only through the tasks above.
		return false;
    	
	    
	}

	/**
	 * Opening reader mode reloads the enterprise configuration and re-syncs its rows from
	 * Settings.Secure. It then enables or disables the NDEF, polling, baud rate and CPU boost rows
	 * based on the fresh confpollingmode. Unlike the update methods, it also re-enables those rows
	 * when the mode is not 3.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.i("NfcSettings","Reader mode clicked click...");
	    final String key = preference.getKey();
	    if ( "reader_mode".equals(key)) {
	    	Log.d("NfcSettings"," Reader mode clicked...");
	    	// confpollingmode is refreshed before the update calls, because several of them
	    	// disable their row when it is 3.
			confpollingmode = mEnterpriseNfcAdapter.getNfcEnterpriseSettings().pollingMode;

			updateCurrentNdefSupport();
			updateCurrentPollingModesSummary();
			updateCurrentBaudRateASummary();
			updateCurrentBaudRateBSummary();
			updateCurrentCardTypes();
			updateCurrentCpuBoost();
			Log.d("NfcSettings"," Reader mode "+ ": confpollingmode value " + confpollingmode);
			// polling mode 3 means the enterprise configuration file is missing
			if(confpollingmode == 3)
			{
				mndefsupport.setEnabled(false);
				mPollingModeList.setEnabled(false);
				mBaudRateList.setEnabled(false);
				mCpuBoost.setEnabled(false);
				Toast.makeText(getActivity(), "libnfc-enterprise.conf not present. Perform NFC off/on to create it",Toast.LENGTH_LONG).show();
			}
			else {
				mndefsupport.setEnabled(true);
				mPollingModeList.setEnabled(true);
				mBaudRateList.setEnabled(true);
				mCpuBoost.setEnabled(true);
			}
	    }
	    return false;
	}
}
