/*
 * Runs the tuner's settings screen: it loads the preference layout, checks the concert A input,
 * and keeps each summary in step with the value stored in SharedPreferences. Temperaments come
 * from two places. Presets 0 to 8 come from PanoTunerLib, and user-made ones are stored as flat
 * string keys under "tuner.temperament.temp.<code>". refreshTemperaments gathers both into the
 * shared static maps tempNames and tempCentOffsets. Every stored change runs
 * onSharedPreferenceChanged, which refreshes those maps and then setPrefSummaries, which ends in
 * setupTemperamentEditor. Full-version status, read from TunerActivity.instance, decides whether
 * the temperament controls are unlocked or the in-app purchase flow is offered.
 */
package com.dorletec.panotuner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.dorletec.panotuner.util.IabHelper;
import com.dorletec.panotuner.util.IabResult;
import com.dorletec.panotuner.util.Purchase;

import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Gets change callbacks only between onResume and onPause, while it is registered with the
 * screen's SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult hands only this code to the
	 * billing helper.
	 */
	public static final	int REQCODE_PURCHASE = 10339;
	
	/**
	 * Integer codes for list preference choices; setPrefSummaries parses a stored string to such
	 * an index into the matching string array.
	 */
	public static final int PROP_NOTE_TEXT_ABC = 0;
	public static final int PROP_NOTE_TEXT_DOREMI = 1;
	public static final int PROP_NOTE_ORDER_HIGH_TO_LOW = 0;
	public static final int PROP_NOTE_ORDER_LOW_TO_HIGH = 1;
	public static final int PROP_NOTE_SHARP_FLAT_SHARP = 0;
	public static final int PROP_NOTE_SHARP_FLAT_FLAT = 1;
	public static final int PROP_TOLERANCE_10 = 0;
	public static final int PROP_TOLERANCE_5 = 1;
	public static final int PROP_TOLERANCE_2 = 2;

	/**
	 * Codes below this (0 to 8) are presets loaded from PanoTunerLib and shown read-only; codes at
	 * or above it are treated as editable.
	 */
	public static final int PROP_TEMPERAMENT_PREDEFINED_MAX = 9;
	/**
	 * User-made temperament codes are strictly greater than this, so the first one added gets 201.
	 */
	public static final int PROP_TEMPERAMENT_CUSTOM_MIN = 200;
    public static final String PROPKEY_ROOT_CATEGORY = "tuner.root_category";
    public static final String PROPKEY_UPGRADE_FULL_VERSION = "tuner.upgrade_full_version";
    public static final String PROPKEY_VERSION_INFO = "tuner.version_info";

	public static final String PROPKEY_CONCERT_A_FREQ = "tuner.concert_a_freq"; 
	public static final String PROPKEY_NOTE_TEXT = "tuner.note_text";
	public static final String PROPKEY_NOTE_ORDER = "tuner.note_order";
	public static final String PROPKEY_NOTE_SHARP_FLAT = "tuner.note_sharp_flat";
	public static final String PROPKEY_TOLERANCE = "tuner.tolerance";
	public static final String PROPKEY_TRANSPOSE = "tuner.transpose";
	public static final String PROPKEY_TEMPERAMENT = "tuner.temperament";
	public static final String PROPKEY_TEMPERAMENT_EDIT = "tuner.temperament.edit";
	public static final String PROPKEY_TEMPERAMENT_NAME = "tuner.temperament.name";
	public static final String PROPKEY_TEMPERAMENT_KEY = "tuner.temperament.key";
	public static final String PROPKEY_TEMPERAMENT_CUSTOM = "tuner.temperament.custom";
	public static final String PROPKEY_TEMPERAMENT_ADD = "tuner.temperament.add";
	/**
	 * A temperament with code N stores "<prefix>.N.name" and "<prefix>.N.offset.0" to ".offset.11"
	 * as strings; the editor also builds keys ending ".screen", ".delete_this" and ".offsets"
	 * under the same prefix.
	 */
	public static final String PROPKEY_TEMPERAMENT_TEMP_PREFIX = "tuner.temperament.temp";
	
	/**
	 * Static and sorted by code, so every list built from it runs presets first, then custom ones
	 * in ascending order; refreshTemperaments refills it and each constructor call replaces it.
	 */
	public static TreeMap<Integer, String>	tempNames;
	/**
	 * Twelve cent offsets per temperament, one per semitone, under the same codes as tempNames.
	 */
	public static TreeMap<Integer, float[]>	tempCentOffsets;
	
	/**
	 * Rebuilds both maps from scratch. If the screen does not exist yet, as on the first call in
	 * onCreate, only the presets are loaded. Otherwise it also loads the stored custom
	 * temperaments and repairs the selected temperament and key.
	 */
	public void refreshTemperaments() {
		int		i;
		
		tempNames.clear();
		tempCentOffsets.clear();
		String[] names = getResources().getStringArray(R.array.prop_entries_temperament);
		// Needs the string array to hold at least nine names, one per preset code.
		for (i = 0; i < PROP_TEMPERAMENT_PREDEFINED_MAX; i++) {
			float[] offsets = new float[12];
			PanoTunerLib.getPresetTemperamentVector(i, offsets);
			tempNames.put(i, names[i]);
			tempCentOffsets.put(i, offsets);
		}
		
		PreferenceScreen prefScreen = getPreferenceScreen();
		if (prefScreen != null) {
			SortedSet<Integer>	customTemperaments = new TreeSet<Integer>();
			SharedPreferences sharedPrefs = prefScreen.getSharedPreferences();
			Map<String, ?> keys = sharedPrefs.getAll();
			for(Map.Entry<String, ?> entry : keys.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith(PROPKEY_TEMPERAMENT_TEMP_PREFIX) && key.endsWith(".name")) {
					// Cuts the code out of the key, for example "tuner.temperament.temp.201.name"
					// gives "201"; a middle part that is not a number makes parseInt throw.
					int idx = Integer.parseInt(key.substring(PROPKEY_TEMPERAMENT_TEMP_PREFIX.length() + 1, key.length() - ".name".length()));
					// Keys with codes of 200 or lower are skipped, so stored entries under preset
					// codes never override the presets.
					if (idx > PROP_TEMPERAMENT_CUSTOM_MIN)
						customTemperaments.add(idx);
				}
			}
			
			for (Integer Idx : customTemperaments) {
				int idx = Idx.intValue();
				
				String nameKey = PROPKEY_TEMPERAMENT_TEMP_PREFIX + "." + Integer.toString(idx) + ".name";
				String name = getSharedPreferenceValue(sharedPrefs, nameKey, "");
				float[] centOffsets = new float[12];
				for (i = 0; i < 12; i++) {
					String offsetKey = PROPKEY_TEMPERAMENT_TEMP_PREFIX + "." + Integer.toString(idx) + ".offset." + Integer.toString(i);
					// A missing offset reads as 0.0; offsets are kept as text because
					// EditTextPreference stores strings, and parseFloat needs a dot as the decimal
					// mark.
					centOffsets[i] = Float.parseFloat(getSharedPreferenceValue(sharedPrefs, offsetKey, "0.0"));
				}
				tempNames.put(Idx, name);
				tempCentOffsets.put(Idx, centOffsets);				
			}

			// The free version is pinned to temperament "0" and key "3". It commits only when a
			// stored value differs, because each commit calls onSharedPreferenceChanged, which
			// calls this method again; the second pass finds the defaults and stops.
			if (!TunerActivity.instance.isFullVersion()) {
				if (   !getSharedPreferenceValue(sharedPrefs, PROPKEY_TEMPERAMENT_NAME, "0").equals("0")
					|| !getSharedPreferenceValue(sharedPrefs, PROPKEY_TEMPERAMENT_KEY, "3").equals("3")) {
					Editor editor = sharedPrefs.edit();
					editor.putString(PROPKEY_TEMPERAMENT_NAME, "0");
					editor.putString(PROPKEY_TEMPERAMENT_KEY, "3");			
					editor.commit();				
				}
			}
			// A selected code that no longer exists, such as a deleted custom temperament, falls
			// back to 0; after that it matches, so no further commit follows.
			int nameCode = Integer.parseInt(getSharedPreferenceValue(sharedPrefs, PROPKEY_TEMPERAMENT_NAME, "0"));
			if (!tempNames.containsKey(nameCode)) {
				Editor editor = sharedPrefs.edit();
				editor.putString(PROPKEY_TEMPERAMENT_NAME, "0");
				editor.commit();				
			}
		}			
	}
	/**
	 * Each new activity gives the static maps fresh empty instances.
	 */
	public SettingsActivity() {
		tempNames = new TreeMap<Integer, String>();
		tempCentOffsets = new TreeMap<Integer, float[]>();
	}
	/**
	 * Rebuilds one sub-screen per temperament under the custom category and wires the add button,
	 * then fills in the values through setupTemperamentEditor. It is called for the full version
	 * from setupFullFeatures, and again after each add or delete.
	 */
	protected void createTemperamentEditor() {
		PreferenceScreen	prefScreen;
		int					i;
				
		//-------------------------------------------------------------
		// Temperament Category

		prefScreen = getPreferenceScreen();
		
		final SettingsActivity activity = this;
		
		// The add dialog takes a name from an EditText and passes it to addTemperament on OK, even
		// when it is empty; Cancel does nothing.
		Preference prefAdd = prefScreen.findPreference(PROPKEY_TEMPERAMENT_ADD);
		prefAdd.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
            public boolean onPreferenceClick(Preference preference) {
		    	AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		    	alert.setTitle(getString(R.string.add_temperament));
		    	alert.setMessage(getString(R.string.name));

		    	// Set an EditText view to get user input 
		    	final EditText input = new EditText(activity);
		    	alert.setView(input);

		    	alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			String value = input.getText().toString();
		    			activity.addTemperament(value);
		    		}
		    	});

		    	alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    		}
		    	});

		    	alert.show();            	
	            return true;
            }
        });

		// create controls for custom temperaments
		refreshTemperaments();
		PreferenceCategory prefCatTemperamentCustom = (PreferenceCategory) prefScreen.findPreference(PROPKEY_TEMPERAMENT_CUSTOM);
		// Clears the old sub-screens so that a rebuild after an add or delete does not leave
		// duplicates.
		prefCatTemperamentCustom.removeAll();
		for (Integer Idx : tempNames.keySet()) {
			int code = Idx.intValue();
			String name = tempNames.get(Idx);
			boolean editable = (code >= PROP_TEMPERAMENT_PREDEFINED_MAX);
			
			String keyPrefix = PROPKEY_TEMPERAMENT_TEMP_PREFIX + "." + Integer.toString(code); 
			PreferenceScreen prefTemp = getPreferenceManager().createPreferenceScreen(this);
			prefTemp.setTitle(name);
			// setupTemperamentEditor and deleteTemperament find this sub-screen by the ".screen"
			// key.
			prefTemp.setKey(keyPrefix + ".screen");
			// name
			EditTextPreference tempName = new EditTextPreference(this);
			tempName.setTitle(getString(R.string.name));
			// This key is the stored name key, so editing the name writes straight to the value
			// refreshTemperaments reads.
			tempName.setKey(keyPrefix + ".name");
			tempName.setEnabled(editable);
			prefTemp.addPreference(tempName);
			if (editable) {
				// delete this
				Preference deleteThis = new Preference(this);
				deleteThis.setTitle(getString(R.string.delete_temperament));
				deleteThis.setKey(keyPrefix + ".delete_this");
			    deleteThis.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		            public boolean onPreferenceClick(Preference preference) {
		            	String key = preference.getKey();
		            	// Gets the code back from the key, for example
		            	// "tuner.temperament.temp.201.delete_this" gives 201.
		            	int idx = Integer.parseInt(key.substring(PROPKEY_TEMPERAMENT_TEMP_PREFIX.length() + 1, key.length() - ".delete_this".length()));
		    			activity.deleteTemperament(idx);
		                return true;
		            }
		        });
				prefTemp.addPreference(deleteThis);
			}
			// offsets
			PreferenceCategory prefCatOffsets = new PreferenceCategory(this);
			prefCatOffsets.setTitle(getString(R.string.cent_offset));
			prefCatOffsets.setKey(keyPrefix + ".offsets");
			prefTemp.addPreference(prefCatOffsets);
			for (i = 0; i < 12; i++) {
				EditTextPreference tempOffset = new EditTextPreference(this);
				// Each offset key matches its stored key; titles and summaries are filled in later
				// by setupTemperamentEditor.
				tempOffset.setKey(keyPrefix + ".offset." + Integer.toString(i));
				prefCatOffsets.addPreference(tempOffset);
			}			
			prefCatTemperamentCustom.addPreference(prefTemp);
		}

		setupTemperamentEditor();
	}
	/**
	 * Fills in titles, names and offsets for every temperament whose sub-screen exists, then
	 * rebuilds the choices of the temperament list. Sub-screens exist only after
	 * createTemperamentEditor, so in the free version only the list is updated. It runs at the end
	 * of every setPrefSummaries call.
	 */
	protected void setupTemperamentEditor() {
		PreferenceScreen	prefScreen;
		int					i;
				
		//-------------------------------------------------------------
		// Temperament Category

		prefScreen = getPreferenceScreen();

		// update controls for all temperaments
		// (over a copy of the codes: setText below notifies onSharedPreferenceChanged, which
		// refills tempNames)
		refreshTemperaments();
		for (Integer Idx : new TreeSet<Integer>(tempNames.keySet())) {			
			int code = Idx.intValue();
			String name = tempNames.get(Idx);
			float[] offsets = tempCentOffsets.get(Idx);
			boolean editable = (code >= PROP_TEMPERAMENT_PREDEFINED_MAX);
			
			String keyPrefix = PROPKEY_TEMPERAMENT_TEMP_PREFIX + "." + Integer.toString(code); 
			PreferenceScreen prefTemp = (PreferenceScreen) prefScreen.findPreference(keyPrefix + ".screen");
			if (prefTemp != null) {
				prefTemp.setTitle(name);

				// name
				EditTextPreference tempName = (EditTextPreference) prefScreen.findPreference(keyPrefix + ".name");
				tempName.setTitle(getString(R.string.name));
				tempName.setText(name);
				tempName.setSummary(name);
				tempName.setEnabled(editable);

				// offsets
				String[] note_texts = getResources().getStringArray(R.array.prop_entries_key);
				// Offset row i is titled with the note (key + i) % 12; with the default key 3, row
				// 10 gets note name 1.
				int key = Integer.parseInt(getSharedPreferenceValue(getPreferenceScreen().getSharedPreferences(), PROPKEY_TEMPERAMENT_KEY, "3"));
				for (i = 0; i < 12; i++) {
					EditTextPreference tempOffset = (EditTextPreference) prefScreen.findPreference(keyPrefix + ".offset." + Integer.toString(i));
					tempOffset.setTitle(note_texts[(key + i) % 12]);
					
					// The summary uses the device locale, so it may show a decimal comma, while
					// the stored text is always written with Locale.US.
					String offsetString = String.format(Locale.getDefault(), "%.2f", offsets[i]);
					// Only presets have their text rewritten from the native values; custom
					// offsets keep the text the user stored, since setText also saves it.
					if (!editable)
						tempOffset.setText(offsetString);
					tempOffset.setSummary(offsetString);
					tempOffset.setEnabled(editable);
					if (editable) {
						tempOffset.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			            	public boolean onPreferenceChange(Preference preference, Object newValue) {
		            			float offset = 0;
		            			try {
		            				offset = Float.parseFloat((String) newValue);
		            			}
		            			catch (NumberFormatException e) {}
		            			
		            			// Limits offsets to plus or minus 49.9 cents, and unreadable input
		            			// becomes 0; for example, "75" is stored as "49.90" and "abc" as
		            			// "0.00".
		            			if (offset < -49.9f)
		            					offset = -49.9f;
		            			if (offset > 49.9f)
		            				offset = 49.9f;
		            			EditTextPreference thisPref = (EditTextPreference) preference;
		            			thisPref.setText(String.format(Locale.US, "%.2f", offset));
			            		// Returning false stops the framework from saving the raw input.
			            		// The clamped, two-decimal text saved by setText above, with the
			            		// dot that Float.parseFloat reads back, is what ends up stored.
			            		return false;
			            	}
			            });
					}
				}
    	    }			
	   }

		// update temperament values
		CharSequence[] tempEntries = new CharSequence[tempNames.size()];
		// Two parallel arrays in ascending code order: display names, and codes as strings, which
		// is the form refreshTemperaments parses back from the selected value.
		CharSequence[] tempEntryValues  = new CharSequence[tempNames.size()];
		i = 0;
		for (Integer Idx : tempNames.keySet()) {			
			int code = Idx.intValue();
			String name = tempNames.get(Idx);
			tempEntries[i] = name; 
			tempEntryValues[i] = Integer.toString(code);
			i++;
		}
		ListPreference temperamentName = (ListPreference) prefScreen.findPreference(PROPKEY_TEMPERAMENT_NAME);
		temperamentName.setEntries(tempEntries);
		temperamentName.setEntryValues(tempEntryValues);
		
		// Makes the shown list reflect the changed preferences.
		onContentChanged();
	}

	/**
	 * Works only when inAppInitStatus is 1. A random UUID is logged as SIG with UPGRADE_TRY,
	 * passed to the purchase flow as its last argument, and logged again with UPGRADE_SUCCESS or
	 * UPGRADE_FAILED, so each attempt can be matched across events. An IllegalStateException from
	 * launchPurchaseFlow is swallowed, and then only UPGRADE_TRY is logged.
	 */
	protected void upgradeFullFeatures() {
		final TunerActivity tunerActivity = TunerActivity.instance;
		
		if (tunerActivity.inAppInitStatus == 1) {
			final String uuid = UUID.randomUUID().toString(); 
			
			TreeMap<String, String> kv = new TreeMap<String, String>();
			kv.put("SIG", uuid);
			FlurryAgent.logEvent("UPGRADE_TRY", kv);
			
			try {
				tunerActivity.mHelper.launchPurchaseFlow(this, 
						TunerActivity.fullVersionSku, REQCODE_PURCHASE,
						new IabHelper.OnIabPurchaseFinishedListener() {							
							public void onIabPurchaseFinished(IabResult result, Purchase info) {
		            			if (result.isSuccess()) {
		    						TreeMap<String, String> kv = new TreeMap<String, String>();
		    						kv.put("SIG", uuid);
		    						kv.put("EXTRA", info.getDeveloperPayload()); 
		    						FlurryAgent.logEvent("UPGRADE_SUCCESS", kv);

		    						// Runs before setupFullFeatures, which reads isFullVersion to
		    						// decide whether to unlock the temperament controls.
		    						tunerActivity.checkInAppInventorySync();
		    						setupFullFeatures();

		    						return;
		    						
		            			} else {
		    						TreeMap<String, String> kv = new TreeMap<String, String>();
		    						kv.put("SIG", uuid);
		    						kv.put("RESP", Integer.toString(result.getResponse()));
		    						kv.put("MSG", result.getMessage());
		    						FlurryAgent.logEvent("UPGRADE_FAILED", kv);
		            			}
							}					
						}, 
						uuid);
			} catch (IllegalStateException ignored) {
				// ignore illegal state exceptions
			}
		}
	}
	
	/**
	 * Removes the upgrade entry when the app is already full or when inAppInitStatus is 2;
	 * otherwise a tap on it starts the purchase. It then locks or unlocks the temperament
	 * controls, and for the full version builds the editor.
	 */
	protected void	setupFullFeatures() {
		PreferenceScreen	prefScreen = getPreferenceScreen();

		Preference upgradePref = prefScreen.findPreference(PROPKEY_UPGRADE_FULL_VERSION);
		if (upgradePref != null) {
			assert (TunerActivity.instance != null);
			TunerActivity tunerActivity = TunerActivity.instance; 
			
			if (tunerActivity.isFullVersion() || (tunerActivity.inAppInitStatus == 2)) { 
				// hide the upgrade option
				upgradePref.setEnabled(false);
				
				PreferenceCategory prefCat = (PreferenceCategory) prefScreen.findPreference(PROPKEY_ROOT_CATEGORY);
				// Removing the entry works only if the layout puts it inside the root category.
				prefCat.removePreference(upgradePref);
			}
			else {
				upgradePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {					
		            public boolean onPreferenceClick(Preference preference) {
		            	upgradeFullFeatures();
		            	return true;
		            }
		        });
			}
		}
		
		PreferenceScreen temperament = (PreferenceScreen) prefScreen.findPreference(PROPKEY_TEMPERAMENT);
		ListPreference temperamentKey = (ListPreference) prefScreen.findPreference(PROPKEY_TEMPERAMENT_KEY);
		ListPreference temperamentName = (ListPreference) prefScreen.findPreference(PROPKEY_TEMPERAMENT_NAME);
		PreferenceScreen temperamentEdit = (PreferenceScreen) prefScreen.findPreference(PROPKEY_TEMPERAMENT_EDIT);

		if (!TunerActivity.instance.isFullVersion()) {
			temperamentKey.setEnabled(false);
			temperamentName.setEnabled(false);
			temperamentEdit.setEnabled(false);

			final SettingsActivity activity = this;
			// Returning true from this listener stops the temperament sub-screen from opening, so
			// free users see only the locked dialog.
			temperament.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	            	AlertDialog.Builder builder = new AlertDialog.Builder(activity)
	            			.setMessage("Upgrade to the full version").setTitle("This feature is locked")
	            			.setCancelable(true)
	            			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            				public void onClick(DialogInterface dialog, int whichButton) {
	            				}
	            			});
	            	builder.show();
	                return true;
	            }
	        });
		}
		else {
			temperamentKey.setEnabled(true);			
			temperamentName.setEnabled(true);
			temperamentEdit.setEnabled(true);		

			// Clearing the listener lets the sub-screen open normally again.
			temperament.setOnPreferenceClickListener(null);
			createTemperamentEditor();
		}		

		onContentChanged();
	}
	/**
	 * Picks the next code after the highest one: with only presets, lastKey is 8, so the new code
	 * is 201; with 201 and 203 present, it is 204. It stores the name and twelve "0.0" offsets in
	 * one commit, then rebuilds the editor.
	 */
	public void	addTemperament(String name) {
		// next id after the highest existing one
		int	code = (tempNames.lastKey() > PROP_TEMPERAMENT_CUSTOM_MIN) ? tempNames.lastKey() + 1 : (PROP_TEMPERAMENT_CUSTOM_MIN+1); 
				
		SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
		Editor editor = sharedPrefs.edit();
		
		String keyPrefix = PROPKEY_TEMPERAMENT_TEMP_PREFIX + "." + Integer.toString(code);
		
		String nameKey = keyPrefix + ".name";
		editor.putString(nameKey, name);
		for (int i = 0; i < 12; i++) {
			String offsetKey = keyPrefix + ".offset." + Integer.toString(i);
			editor.putString(offsetKey, "0.0");
		}
		editor.commit();
		createTemperamentEditor();
	}
	/**
	 * Resets the selection to 0 first if the deleted temperament is the one selected, updating
	 * both the stored value and the list control. It removes the name and all twelve offsets in
	 * one commit, closes the open sub-screen and rebuilds the editor, after which
	 * refreshTemperaments no longer finds the code.
	 */
	public void	deleteTemperament(int code) {
		SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
		Editor editor = sharedPrefs.edit();
		
		int tempIdx = Integer.parseInt(getSharedPreferenceValue(sharedPrefs, PROPKEY_TEMPERAMENT_NAME, "0"));
		if (tempIdx == code) {
			editor.putString(PROPKEY_TEMPERAMENT_NAME, "0");
			ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(PROPKEY_TEMPERAMENT_NAME);
			if (listPref != null)
				listPref.setValue("0");
		}
		
		String keyPrefix = PROPKEY_TEMPERAMENT_TEMP_PREFIX + "." + Integer.toString(code);
		
		String nameKey = keyPrefix + ".name";
		editor.remove(nameKey);
		for (int i = 0; i < 12; i++) {
			String offsetKey = keyPrefix + ".offset." + Integer.toString(i);
			editor.remove(offsetKey);
		}
		editor.commit();

		PreferenceScreen prefScreen = (PreferenceScreen) getPreferenceScreen().findPreference(keyPrefix + ".screen");
		if (prefScreen != null) {
			// The sub-screen is shown as a dialog; it is closed because the rebuild removes the
			// preferences it displays.
			prefScreen.getDialog().dismiss();
		}

		createTemperamentEditor();
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		// refreshTemperaments runs before the layout is loaded, so getPreferenceScreen is still
		// null and only the presets are loaded at this point.
		super.onCreate(savedInstanceState);
	
		refreshTemperaments();
		
		//-------------------------------------------------------------
		// Settings
		
        addPreferencesFromResource(R.xml.preferences);

        PreferenceScreen prefScreen = getPreferenceScreen();
		
		// add filter to concert a preference
		
		EditTextPreference concertAFreqPref = (EditTextPreference) prefScreen.findPreference(PROPKEY_CONCERT_A_FREQ);
		// Asks for a numeric keyboard that allows a decimal point.
		concertAFreqPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		final SettingsActivity activity = this;
		concertAFreqPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		Boolean result = true;
        		String errMsg = "";
        		if (newValue instanceof String) {
        			String newFreq = (String) newValue;
        			try {
	        			float freq = Float.parseFloat(newFreq);
	        			// Accepts 20 to just under 5000 Hz: 440 passes, 5000 fails with the
	        			// out-of-range message, and "abc" throws, giving the invalid message with
	        			// the input filled in. Returning false keeps the old stored value.
	        			result = !((freq < 20.0f) || (freq >= 5000.0f));
	        			if (!result) {
	        				errMsg = getString(R.string.concert_a_out_of_range);
	        			}
        			}
        			catch (Exception e) {
        				result = false;
        				
        				errMsg = String.format(getString(R.string.concert_a_invalid), newFreq);
        			}
	                
        			if (!result) {
	                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	                    builder.setTitle(R.string.error);
	                    builder.setMessage(errMsg);
	                    builder.setPositiveButton(android.R.string.ok, null);
	                    builder.show();
        			}
        		}
        		else {
        			// A value that is not a String is refused with no dialog.
        			result = false;
        		}
        		
	            return result;
        	}
        });
	
		// Must run before setPrefSummaries, which reads the temperament list entries that the
		// editor set up here.
		setupFullFeatures();
		
		// Only when the SKU is Google Play's static test product does this add an entry that
		// consumes the test purchase, so it can be bought again; no callback is given.
		if (TunerActivity.fullVersionSku.equals("android.test.purchased")) {
			Preference consumePref = new Preference(this);
			consumePref.setKey("tuner.consume_test");
			consumePref.setTitle("Consume purchase");
	        consumePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	        		if (TunerActivity.instance.isFullVersion()) {
	        			TunerActivity.instance.mHelper.consumeAsync(TunerActivity.instance.mInventory.getPurchase(TunerActivity.fullVersionSku), null /* callback */);
	        		}
	     			return true;
	            }
	    	});
			
			prefScreen.addPreference(consumePref);
		}

		setPrefSummaries();
		
	}
	
	protected void onResume() {
	    super.onResume();
	    
	    // Registered only while resumed, so changes made during onCreate do not reach
	    // onSharedPreferenceChanged.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		PanoTunerLib.setSettingsButtonPressed(0);
   }
   protected void onPause() { 
	   super.onPause();
	   
	   getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
   }

    /**
     * Sets each summary from its stored value. A list preference's stored string is used as an
     * index into its resource array; for example, tolerance "1" shows the second tolerance entry.
     * Missing preferences are skipped, and it always ends by refreshing the temperament editor.
     */
    protected void setPrefSummaries() {
		SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

		PreferenceScreen		prefScreen = getPreferenceScreen();

		{
			EditTextPreference	concertAFreqPref = (EditTextPreference) prefScreen.findPreference(PROPKEY_CONCERT_A_FREQ);
			ListPreference		noteTextPref = (ListPreference) prefScreen.findPreference(PROPKEY_NOTE_TEXT);
			ListPreference		noteOrderPref = (ListPreference) prefScreen.findPreference(PROPKEY_NOTE_ORDER);
			ListPreference		noteSharpFlatPref = (ListPreference) prefScreen.findPreference(PROPKEY_NOTE_SHARP_FLAT);
			ListPreference		transposePref = (ListPreference) prefScreen.findPreference(PROPKEY_TRANSPOSE);
			ListPreference		tolerancePref = (ListPreference) prefScreen.findPreference(PROPKEY_TOLERANCE);
			PreferenceScreen	temperament = (PreferenceScreen) prefScreen.findPreference(PROPKEY_TEMPERAMENT);
			ListPreference		temperamentKey = (ListPreference) prefScreen.findPreference(PROPKEY_TEMPERAMENT_KEY);
			ListPreference		temperamentName = (ListPreference) prefScreen.findPreference(PROPKEY_TEMPERAMENT_NAME);
			Preference			versionInfoPref = prefScreen.findPreference(PROPKEY_VERSION_INFO);
	
			if (concertAFreqPref != null) {
				// Shows the stored text as it is, defaulting to 440.0, for example "442 Hz".
				concertAFreqPref.setSummary(String.format("%s Hz", sharedPreferences.getString(PROPKEY_CONCERT_A_FREQ, "440.0")));
			}
			if (noteTextPref != null) {
				int		idx = Integer.parseInt(sharedPreferences.getString(PROPKEY_NOTE_TEXT, "0"));
				String[] arrSummary = getResources().getStringArray(R.array.prop_entries_note_text);
				noteTextPref.setSummary(arrSummary[idx]);
			}
			if (noteOrderPref != null) {
				int		idx = Integer.parseInt(sharedPreferences.getString(PROPKEY_NOTE_ORDER, "0"));
				String[] arrSummary = getResources().getStringArray(R.array.prop_entries_note_order);
				noteOrderPref.setSummary(arrSummary[idx]);
			}
			if (noteSharpFlatPref != null) {
				int		idx = Integer.parseInt(sharedPreferences.getString(PROPKEY_NOTE_SHARP_FLAT, "0"));
				String[] arrSummary = getResources().getStringArray(R.array.prop_entries_note_sharp_flat);
				noteSharpFlatPref.setSummary(arrSummary[idx]);
			}
			if (transposePref != null) {
				int		idx = Integer.parseInt(sharedPreferences.getString(PROPKEY_TRANSPOSE, "0"));
				String[] arrSummary = getResources().getStringArray(R.array.prop_entries_transpose);
				transposePref.setSummary(arrSummary[idx]);
			}
			if (tolerancePref != null) {
				int		idx = Integer.parseInt(sharedPreferences.getString(PROPKEY_TOLERANCE, "0"));
				String[] arrSummary = getResources().getStringArray(R.array.prop_entries_tolerance);
				tolerancePref.setSummary(arrSummary[idx]);
			}
			if (versionInfoPref != null) {
				PackageInfo pInfo = null;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    		versionInfoPref.setSummary("Pano Tuner v" + pInfo.versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			if (temperament != null) {
				if (temperamentKey != null && temperamentName != null) {
					String key = temperamentKey.getEntry().toString();
					String name;
					// getEntry is null when the stored value matches no entry, so the first
					// entry's name is shown instead.
					if (temperamentName.getEntry() == null)
						name = temperamentName.getEntries()[0].toString();
					else
						name = temperamentName.getEntry().toString();
					
					temperamentKey.setSummary(key);
					temperamentName.setSummary(name);				
			        // Temperament code 0 shows only its name; any other code also shows the key,
			        // as "name, <key label>: key".
			        if (Integer.parseInt(temperamentName.getValue()) == 0) {
			        	temperament.setSummary(name);
			        }
			        else {
			        	temperament.setSummary(String.format("%s, %s: %s", name, getString(R.string.key), key));			        	
			        }
			    }			
			}
		}
		
		setupTemperamentEditor();
    }
    /**
     * Reads through getAll and toString, so a value stored as any type comes back as text;
     * getString would throw ClassCastException for a value that is not a String. A missing key
     * returns defValue.
     */
    static public String getSharedPreferenceValue(SharedPreferences pref, String key, String defValue) {
    	@SuppressWarnings("unchecked")
		Map<String, Object> kv = (Map<String, Object>) pref.getAll();
    	String str = defValue;
   		if (kv.containsKey(key)) {
       		Object value = kv.get(key);
       		str = value.toString(); 
       	}
    	return str; 
    }
    /**
     * Logs every change with its key and value as text, then reloads the temperaments, refreshes
     * the summaries (which also refill the editor) and redraws. Writes made inside these steps can
     * call this method again; refreshTemperaments commits only when a value differs.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		TreeMap<String, String> kv = new TreeMap<String, String>();
		kv.put("KEY", key);
		kv.put("VALUE", getSharedPreferenceValue(sharedPreferences, key, ""));
		FlurryAgent.logEvent("SETTING", kv);
		
		refreshTemperaments();
		setPrefSummaries();
		onContentChanged();
    }
    @Override
    protected void onStart()
    {
       super.onStart();
       // Opens an analytics session using the key from resources; onStop closes it.
       FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    }
    @Override
    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only purchase results go to the billing helper, which finishes the flow and calls the
	    // listener set up in upgradeFullFeatures; any exception it throws is swallowed.
	    if (requestCode == REQCODE_PURCHASE) {
			TunerActivity tunerActivity = TunerActivity.instance;
		    try {
				tunerActivity.mHelper.handleActivityResult(requestCode, resultCode, data);
				
			} catch (Exception ignored) {
				// ignore exceptions
			}
	    }
	    else { 
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	}
}
