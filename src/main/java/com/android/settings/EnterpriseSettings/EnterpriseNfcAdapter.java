/*
 * Reads and applies enterprise NFC options held in an NfcEnterprise object.
 * getNfcEnterpriseSettings builds one from four boolean Settings.Secure keys, writing a default
 * back when a key is empty. It also packs the four type keys into a tech bit mask and scans
 * /enterprise/nfc/libnfc-enterprise.conf for polling mode, baud rate and skipNdef.
 * setNfcEnterpriseSettings hands such an object's fields to
 * NfcActivityManager.enableNFCEnterpriseSettings for one activity. The two methods share only
 * mContext; the adapter and manager fields are filled only by the setter.
 */
package com.android.settings.EnterpriseSettings;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcActivityManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class EnterpriseNfcAdapter {
	Context mContext;
	/**
	 * Stays null until setNfcEnterpriseSettings runs, and is replaced on each of its calls, as is
	 * mNfcActivityManager.
	 */
	NfcAdapter mNfcAdapter;
	NfcActivityManager mNfcActivityManager;
	/**
	 * Only stores the context; the NFC adapter is looked up later, on each call of
	 * setNfcEnterpriseSettings.
	 */
	public EnterpriseNfcAdapter(Context context) {
		mContext = context;
		Log.d("EnterpriseNfcAdapter","EnterpriseNfcAdapter");
	}
	
	 /**
	  * Passes each field of nfcEnterprise on. The callee's order (techFlags, p2P, skipNdef,
	  * enableNfcLock, pollingMode, baudRate, enableCE, enableCPUBoost) differs from the field
	  * order, so keep the arguments matched by name when editing.
	  */
	 public void setNfcEnterpriseSettings(Activity activity,NfcEnterprise nfcEnterprise){
		 Log.d("EnterpriseNfcAdapter","setNfcEnterpriseSettings");
		 mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);

		 mNfcActivityManager = new NfcActivityManager(mNfcAdapter);
		 mNfcActivityManager.enableNFCEnterpriseSettings(activity,nfcEnterprise.techFlags, nfcEnterprise.p2P, nfcEnterprise.skipNdef,
				 nfcEnterprise.enableNfcLock,nfcEnterprise.pollingMode,
				 nfcEnterprise.baudRate,nfcEnterprise.enableCE, nfcEnterprise.enableCPUBoost);
	 }
	 
	
/**
 * Builds a fresh NfcEnterprise on each call; fields that the config file scan never reaches keep
 * NfcEnterprise's own initial values.
 */
public NfcEnterprise getNfcEnterpriseSettings(){
		
		NfcEnterprise mNfcEnterprise = new NfcEnterprise();
		Log.d("EnterpriseNfcAdapter","getNfcEnterpriseSettings");

		
			// The four boolean keys share one pattern. A non-empty value is written back unchanged
			// and parsed with Boolean.parseBoolean, which gives true only for "true" in any case.
			// A null or empty value is replaced by the default, which is stored and used; here the
			// default is false.
			String enableP2p = Settings.Secure.getString(mContext.getContentResolver(), "p2p_key");
			
			if(enableP2p !=null && !enableP2p.equals("")){
				Settings.Secure.putString(mContext.getContentResolver(), "p2p_key", enableP2p);
				mNfcEnterprise.p2P=Boolean.parseBoolean(enableP2p);
			}
			else{
				Settings.Secure.putString(mContext.getContentResolver(), "p2p_key", "false");
				mNfcEnterprise.p2P=false;
			}



			String ce = Settings.Secure.getString(mContext.getContentResolver(), "ce_key");
			
			if(ce !=null && !ce.equals("")){
				Settings.Secure.putString(mContext.getContentResolver(), "ce_key", ce);
				mNfcEnterprise.enableCE=Boolean.parseBoolean(ce);
			}
			else{
				// Card emulation is the only boolean that defaults to true when its key is empty.
				Settings.Secure.putString(mContext.getContentResolver(), "ce_key", "true");
				mNfcEnterprise.enableCE=true;
			}
			

String cpuBoost = Settings.Secure.getString(mContext.getContentResolver(), "cpu_speed");
			
			if(cpuBoost !=null && !cpuBoost.equals("")){
				Settings.Secure.putString(mContext.getContentResolver(), "cpu_speed", cpuBoost);
				mNfcEnterprise.enableCPUBoost=Boolean.parseBoolean(cpuBoost);
			}
			else{
				Settings.Secure.putString(mContext.getContentResolver(), "cpu_speed", "false");
				mNfcEnterprise.enableCPUBoost=false;
			}
			
			
		String enableNfclock = Settings.Secure.getString(mContext.getContentResolver(), "enable_nfc_on_lock");
			
			if(enableNfclock !=null && !enableNfclock.equals("")){
				Settings.Secure.putString(mContext.getContentResolver(), "enable_nfc_on_lock", enableNfclock);
				mNfcEnterprise.enableNfcLock=Boolean.parseBoolean(enableNfclock);
			}
			else{
				Settings.Secure.putString(mContext.getContentResolver(), "enable_nfc_on_lock", "false");
				mNfcEnterprise.enableNfcLock=false;
			}
			
			
		//POLLING MODE
			
			FileInputStream fIn = null;
			try {
			    // Any exception in the scan, including an absent file when the stream opens,
			    // reaches the catch and sets pollingMode to 3. Fields set before the exception
			    // keep their values.
			    fIn = new FileInputStream("/enterprise/nfc/libnfc-enterprise.conf");
			    // Once a row yields pollingMode 1, this stays true, so a later "43" row reading
			    // "00" cannot lower the mode to 0.
			    boolean flag=false;// flag for the special case default value
			    // These two mark which RF block, BLK_1 or BLK_2, the following "0D" rows belong
			    // to; a block header sets one and clears the other.
			    boolean baudRateA=false;
			    boolean baudRateB=false;
			    if (fIn != null){
			    	Log.e("EnterpriseNfcAdapter","polling mode if"+mNfcEnterprise.pollingMode);
			    BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
			    String aDataRow = ""; 
			    while ((aDataRow = myReader.readLine()) != null) {
			    	if(aDataRow.contains("{")){
			    		// Only rows containing "{" can open a section; the text before the first
			    		// "{" is the macro name.
			    		StringTokenizer tokens = new StringTokenizer(aDataRow,"{");
			    		String macro = tokens.nextToken();
			    		if(macro.contains("NXP_CORE_CONF_EXTN")){
			    			String service = tokens.nextToken();
			    			Log.e("EnterpriseNfcAdapter","service tokens"+service);
			    			// A section whose opening row contains A0, 40 and 43 is skipped, and
			    			// the outer loop reads the next row.
			    			if(service.contains("A0") && service.contains("40") && service.contains("43")){
			    				continue;
			    			}
			    			// Consumes rows from the same reader until a SKIP_NDEF row breaks out
			    			// or the file ends; the outer loop then carries on from that point.
			    			while ((aDataRow != null)) {
			    				
			    				
					    		if(aDataRow.contains("A0") && aDataRow.contains("40")){
					    			// Takes the text after the first "40,", skips one comma field
					    			// and tests the second, without its spaces; "00" gives pollingMode 1.
					    			String afterTag = aDataRow.split("40,")[1];
					    			 StringTokenizer tok = new StringTokenizer(afterTag,",");
					    				tok.nextToken(",");
					    				String value = tok.nextToken(",").trim();
					    				if(value.equals("00")){
					    					
					    					flag=true;
					    					mNfcEnterprise.pollingMode=1;
					    				}
					    		}
					    		else if(aDataRow.contains("A0") && aDataRow.contains("43")==true ) {
					    			// Same field lookup after "43,". "00" gives 0 unless 1 was
					    			// already found, "50" gives 2, and any other value leaves
					    			// pollingMode unchanged.
					    			String afterTag = aDataRow.split("43,")[1];
					    			 StringTokenizer tok = new StringTokenizer(afterTag,",");
					    				tok.nextToken(",");
					    				String value = tok.nextToken(",").trim();
					    				if(value.equals("00") && flag==false){
					    				
					    					mNfcEnterprise.pollingMode=0;
					    				}
					    				else if(value.equals("50")){
					    					
					    					
					    					mNfcEnterprise.pollingMode=2;
					    				}
					    		}
					    		
					    		else if(aDataRow.contains("NXP_RF_CONF_BLK_1") ) {
			    					baudRateA=true;
			    					baudRateB=false;
			    					// baudRate is reset only at the BLK_1 header, so the bits
			    					// added below accumulate from 0. For example, a BLK_1 row
			    					// whose fourth field is " 35" plus a BLK_2 row with " 46"
			    					// gives 2 + 4 = 6.
			    					mNfcEnterprise.baudRate=0;
					    		}
					    		
					    		else if(aDataRow.contains("NXP_RF_CONF_BLK_2") ) {
			    					baudRateB=true;
			    					baudRateA=false;
					    		}
					    		
					    		else if(aDataRow.contains("A0") && aDataRow.contains("0D") && baudRateA==true  ) {
					    			// Splitting on "," alone keeps each field's leading space,
					    			// which is why the comparisons include it; values[3] is the
					    			// fourth field.
					    			String[] values=aDataRow.split(",");
					    			Log.e("EnterpriseNfcAdapter"," NXP_RF_CONF_BLK_1"+" inside if v[3]"+values[3]);
					    			if(values[3].equals(" 34")){
							    			
					    				Log.e("EnterpriseNfcAdapter"," NXP_RF_CONF_BLK_1"+" baudRate 1");
							    				    					mNfcEnterprise.baudRate++;
							    	}
					    			else if(values[3].equals(" 35")){
				    				
					    			Log.e("EnterpriseNfcAdapter","NXP_RF_CONF_BLK_1"+" baudRate 2");
							    				    					mNfcEnterprise.baudRate+=2;
							    	}
					    			Log.e("EnterpriseNfcAdapter","NXP_RF_CONF_BLK_1"+" if ends");
					    		}
					    		
					    		else if(aDataRow.contains("A0") && aDataRow.contains("0D") && baudRateB==true  ) {
					    			Log.e("EnterpriseNfcAdapter"," NXP_RF_CONF_BLK_2"+" if starts");
					    			String[] values=aDataRow.split(",");
					    			Log.e("EnterpriseNfcAdapter","NXP_RF_CONF_BLK_2"+" inside if v[3]"+values[3]);
					    			if(values[3].equals(" 46")){
						    			
					    				Log.e("EnterpriseNfcAdapter","NXP_RF_CONF_BLK_2"+" baudRate 4");
							    				    					mNfcEnterprise.baudRate+=4;
							    	}
					    			else if(values[3].equals(" 52")){
				    				
					    				Log.e("EnterpriseNfcAdapter","NXP_RF_CONF_BLK_2"+" baudRate 8");
							    				    					mNfcEnterprise.baudRate+=8;
							    	}
					    			Log.e("EnterpriseNfcAdapter","NXP_RF_CONF_BLK_2"+" if ends");
					    		}
					    		
					    		else if(aDataRow.contains("SKIP_NDEF=0")==true){
					    			mNfcEnterprise.skipNdef=false;
					    			break;
					    		}
					    		else if(aDataRow.contains("SKIP_NDEF=1")==true){
					    			mNfcEnterprise.skipNdef=true;
					    			break;
					    		}
					    		aDataRow = myReader.readLine();
			    			}
			    	
			    		}
			    	}
			    }
			    myReader.close();
			    fIn.close();
			    }
			    else{
			    	
				    	Log.e("EnterpriseNfcAdapter","polling mode else"+mNfcEnterprise.pollingMode);
				    	mNfcEnterprise.pollingMode=3;
				    	Log.e("EnterpriseNfcAdapter","polling mode else"+mNfcEnterprise.pollingMode);
			    }
				} catch (Exception e) {
					mNfcEnterprise.pollingMode=3;
					Log.e("EnterpriseNfcAdapter","getSettings Exception");  
				} finally {
					try { if (fIn != null) fIn.close(); } catch (Exception e) { }
				}
			//TECH FLAGS
			int techFlags=0;
			
			// Each type key adds its bit (A 1, B 2, F 4, V 8) when it is exactly "true" or when it
			// is null or empty; any other value leaves the bit clear. For example, A "true", B
			// unset, F "false" and V "true" give 1 + 2 + 8 = 11.
			String typeA = Settings.Secure.getString(mContext.getContentResolver(), "type_a_key");
			Log.d("EnterpriseNfcAdapter","typeA.equals = "+typeA);
			if(typeA !=null && !typeA.equals("")){
				if(typeA.equals("true"))
					 techFlags=techFlags+1;
			}
			else
				techFlags=techFlags+1;
			
			
			
		String typeB = Settings.Secure.getString(mContext.getContentResolver(), "type_b_key");
			
			Log.d("EnterpriseNfcAdapter","typeB.equals = "+typeB);
			if(typeB !=null && !typeB.equals("")){
				if(typeB.equals("true"))
					 techFlags=techFlags+2;
			}
			else
				techFlags=techFlags+2;
			
		String typeF = Settings.Secure.getString(mContext.getContentResolver(), "type_f_key");
			
			Log.d("EnterpriseNfcAdapter","typeF.equals = "+typeF);
			if(typeF !=null && !typeF.equals("")){
				if( typeF.equals("true"))
					techFlags=techFlags+4;
			}
			else
				techFlags=techFlags+4;
			
		String typeV = Settings.Secure.getString(mContext.getContentResolver(), "type_v_key");
			
			Log.d("EnterpriseNfcAdapter","typeV.equals = "+typeV);
			if(typeV !=null && !typeV.equals("")){
				if(typeV.equals("true"))
					techFlags=techFlags+8;
			}
			else
				techFlags=techFlags+8;
			
			// When all four bits are set (15), the mask is widened to 31, adding bit 16, which no
			// single key sets.
			if(techFlags==15){
				techFlags=31;
			}
			mNfcEnterprise.techFlags=techFlags;
			
	
		return mNfcEnterprise; 
 }
}
