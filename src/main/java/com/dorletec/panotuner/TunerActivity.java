/*
 * Runs the tuner screen: it starts native audio capture at a rate the device accepts, shows native
 * drawing through TunerView, and turns stored settings into native graphics and temperament calls.
 * Billing setup runs asynchronously, and its outcome in inAppInitStatus and the queried Inventory
 * decides whether ads appear and whether temperament settings apply. onCreate builds audio and
 * billing, onResume reapplies settings, resumes audio and starts the ad timer, and onPause
 * reverses the resume steps. A corner square of the screen acts as a settings button, and onStart
 * reports device and audio figures to Flurry.
 */
package com.dorletec.panotuner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.dorletec.panotuner.util.IabException;
import com.dorletec.panotuner.util.IabHelper;
import com.dorletec.panotuner.util.IabResult;
import com.dorletec.panotuner.util.Inventory;

import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class TunerActivity extends Activity
        implements OnSharedPreferenceChangeListener {
	
    static public final int RESULT_SETTINGS = 100;
    
	static private String TAG = "TunerActivity";

	static public TunerActivity instance = null;
	
	/**
	 * Stored with its characters reordered; getLicenseKey permutes them before onCreate passes the
	 * result to IabHelper.
	 */
	static protected String licenseKey = "MFARNzDPXc1/59lfoBEU9KZ/iIPgO1FvGYTPsgPSg1IT8gi864SIDWEA7W3uG7Thp4jULXIt/GQ8QeC4PePMYO2BrodlZHEi7cX4JPRaGXa93rRPv4JXkqeH2LWpSUCE7DM3PjZOHAK+njPtDAI9FmdoG8dcZwY2d5ewn3dRLShmAcffOzIZco/5EtBXbR4/UI6gbY/sNdquauPKOONSXc+Suc/UM3sCPr3nCPf9kq2klPCtDW/ebjzKndtXLu9xKDNl7z+lTu44EbWTUX5kd05yrRfQGaa7HkSLD+zvKr9dkzZxIH9zLmkAq9aAPV1bQ+5fHIweb6rPt4PKpQiryPYkrSEZKg0tCCHYI6QV/hjihzG23DNOjvKFL5q/KCWdSE0g00km";
	static public String fullVersionSku = "com.dorletec.panotuner.full_version";
	static public final int AD_LOAD_TIMER_IN_MS = 5000;
	
	/**
	 * Character i of the result is licenseKey at index i*375 mod 392. Because 375 and 392 share no
	 * factor, each index from 0 to 391 is read once, so this reorders the first 392 characters (i
	 * = 1 reads 375, i = 2 reads 358). licenseKey needs at least 392 characters or charAt throws.
	 */
	static public String getLicenseKey() {
	    char buf[] = new char[392];
	    for (int i = 0; i < 392; ++i) {
	        buf[i] = licenseKey.charAt(i * 375 % 392);
	    }
	    return new String(buf);
	}
	
	/**
	 * Billing setup state: 0 while setup is pending, 1 after it succeeded, 2 after it failed.
	 */
	public int inAppInitStatus;
	
	public IabHelper mHelper;
	public Inventory mInventory;

    private Timer inventoryChecker;
	
	/**
	 * Returns false until an inventory query has stored a non-null Inventory, so settings applied
	 * before then use the free temperament.
	 */
	protected boolean isFullVersion() {
	    return (mInventory == null)?
	            false : mInventory.hasPurchase(fullVersionSku);
	}
	
	/**
	 * Takes the first candidate rate the device accepts for mono 16-bit recording, converts its
	 * minimum buffer from bytes to samples, rounds that up to a power of two and creates the
	 * native engine with both values.
	 */
	protected void audioCreate() {
		// Check supported audio formats
		int[] sample_rate_candidates = new int[] {
			44100, 22050, 16000, 8000,
		};
		int sample_rate = 0;
		int buffer_samples = 0;
		for (int i = 0; i < sample_rate_candidates.length; ++i) {
			int this_sample_rate = sample_rate_candidates[i];
			int this_buffer_size = AudioRecord.getMinBufferSize(
					this_sample_rate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// getMinBufferSize reports an unsupported rate with a negative error value, so only a
			// positive size counts.
			if (this_buffer_size > 0) {
				sample_rate = this_sample_rate;
				// Two bytes per 16-bit sample; adding 1 rounds an odd byte count up, e.g. 3528
				// bytes give 1764 samples.
				buffer_samples = (this_buffer_size + 1) / 2;
				break;
			}
		}
		
		if (sample_rate == 0) {
			// None of the supported format found - just fail for now.
			Log.e(TAG, "Cannot initialize audio: no supported audio formats.");
			finish();
			return;
		}
		
		// Make buffer_samples power of two by rounding up.
		int pow_buffer_samples = 1;
		// Doubles from 1 until it reaches buffer_samples, so 1764 becomes 2048 while an exact 1024
		// stays 1024.
		while (pow_buffer_samples < buffer_samples)
			pow_buffer_samples *= 2;

		PanoTunerLib.audioCreate(sample_rate, pow_buffer_samples);
	}

    protected void audioDestroy() {
		PanoTunerLib.audioDestroy();
	}

    protected void audioResume() {
		PanoTunerLib.audioResume();
	}

    protected void audioPause() {
		PanoTunerLib.audioPause();
	}

    TunerView mView;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		inAppInitStatus = 0;
		mInventory = null;
		mHelper = new IabHelper(this, getLicenseKey());
		// Completes asynchronously; on success the callback also starts the first inventory query.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) {
		        if (!result.isSuccess()) {
		            inAppInitStatus = 2;
		        } else {
		            inAppInitStatus = 1;
                    checkInAppInventory();
		        }
		    }
		});
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Must precede onStart, which reads the sample rate and sizes back from the native engine.
		audioCreate();
		
		setContentView(R.layout.main);
		mView = findViewById(R.id.tunerView);
		mView.setKeepScreenOn(true);
	}

	/**
	 * Blocking query; any exception is swallowed, leaving mInventory at its previous value.
	 */
	public void checkInAppInventorySync() {
	    try {
            mInventory = mHelper.queryInventory(false, null);
	    } catch (IllegalStateException e) {
	    } catch (IabException ex) {
	    } catch (Exception e) {
	    }
	}
	
    public void checkInAppInventory() {
	    try {
            mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // inv is stored as given and may be null; isFullVersion treats null as not
                    // purchased, and only a confirmed purchase hides the ad here.
                    mInventory = inv;
                    if (isFullVersion())
                        refreshAds(false);
                }
            });
	    } catch (IllegalStateException e) {
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * Hides the ad for the full version; otherwise it shows and loads the ad only when startup is
	 * true, and with false it changes nothing.
	 */
	public void refreshAds(boolean startup) {
        final AdView ad = findViewById(R.id.ad);
        if (ad != null) {
            if (isFullVersion()) {
                ad.setVisibility(View.INVISIBLE);
            } else if (startup) {
                ad.setVisibility(View.VISIBLE);
                ad.loadAd(new AdRequest());
            }
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only a successful setup re-queries; while the status is 0 the setup callback issues the
		// first query itself.
		if (inAppInitStatus == 1)
		    checkInAppInventory();
		
		setupGraphics();

        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
		mView.onResume();
		audioResume();
		final AdView ad = findViewById(R.id.ad);
		ad.setVisibility(View.INVISIBLE);
		// Uses a daemon timer thread; the task first runs after AD_LOAD_TIMER_IN_MS and then every
		// 2000 ms until it is cancelled.
		inventoryChecker = new Timer(true);
		inventoryChecker.schedule(new TimerTask() {
		    @Override
		    public void run() {
		        // Polls until billing setup ends. It stops itself and shows ads when setup failed,
		        // or when setup succeeded and a loaded inventory lacks the purchase; with a null
		        // inventory or the full version it keeps polling until onPause cancels it.
		        if (inAppInitStatus == 0)
		            return;
		            
		        if (   inAppInitStatus == 2                                 // In-app unavailable
                    || inAppInitStatus == 1 && mInventory != null           // In-app initialized
                            && !isFullVersion()) {                          // Not full version
		            cancel();
	                // TimerTask runs on the timer thread, so the view update is posted to the UI
	                // thread.
	                ad.post(new Runnable() {
	                    public void run() {
	                        refreshAds(true);
	                    }
	                });
		        }
		    }
		}, AD_LOAD_TIMER_IN_MS, 2000);
		if (ad != null) {
	        // Runs once after the same delay whatever the billing state, so the ad shows unless
	        // the inventory already proves the full version, even before setup finishes.
	        ad.postDelayed(new Runnable() {
	            public void run() {
	                refreshAds(true);
	            }
	        }, AD_LOAD_TIMER_IN_MS);
		}
	}

	@Override
	protected void onPause() {
	    inventoryChecker.cancel();
	    inventoryChecker = null;
		audioPause();
		mView.onPause();
        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        final AdView ad = findViewById(R.id.ad);
        if (ad != null) {
            ad.setVisibility(View.GONE);
            ad.stopLoading();
        }
		super.onPause();
	}

	@Override
	protected void onDestroy() {
	    final AdView ad = findViewById(R.id.ad);
        if (ad != null) {
            ad.removeAllViews();
            ad.destroy();
        }
		audioDestroy();
		super.onDestroy();
		if (mHelper != null) {
		    mHelper.dispose();
		    mHelper = null;
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tuner, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);                
                break;
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
    	// Any key change, including unrelated ones, reapplies the whole native configuration.
    	setupGraphics();
    }
    
    /**
     * Parses stored strings, so a non-numeric stored value makes this throw NumberFormatException.
     */
    protected void setupGraphics() {
        SharedPreferences sharedPrefs
        	= PreferenceManager.getDefaultSharedPreferences(this);

        float a0_freq = Float.parseFloat(
        		SettingsActivity.getSharedPreferenceValue(sharedPrefs,
        				"tuner.concert_a_freq", "440.0"));
		int note_text = Integer.parseInt(
				SettingsActivity.getSharedPreferenceValue(sharedPrefs,
						"tuner.note_text", "0"));
		
		int note_order = Integer.parseInt(
				SettingsActivity.getSharedPreferenceValue(sharedPrefs,
						"tuner.note_order", "0"));
		int note_sharp_flat = Integer.parseInt(
				SettingsActivity.getSharedPreferenceValue(sharedPrefs,
						"tuner.note_sharp_flat", "1"));
		
		int transpose = Integer.parseInt(
				SettingsActivity.getSharedPreferenceValue(sharedPrefs,
						"tuner.transpose", "0"));
		int tolerance = Integer.parseInt(
				SettingsActivity.getSharedPreferenceValue(sharedPrefs,
						"tuner.tolerance", "0"));
		
		int chromaDirection = (note_order == SettingsActivity.PROP_NOTE_ORDER_HIGH_TO_LOW)? 1 : -1;
		
		boolean korean
			= getResources().getConfiguration()
				.locale.getLanguage().equals("ko");
		int largebar_kind;
		// ABC notation adds 0 to note_sharp_flat; other notation adds 4 under a Korean locale and
		// 2 otherwise. With the default of 1, non-ABC text on a non-Korean device gives 3.
		if (note_text == SettingsActivity.PROP_NOTE_TEXT_ABC)
			largebar_kind = note_sharp_flat + 0;
		else
			largebar_kind = korean? (note_sharp_flat + 4)
					: (note_sharp_flat + 2);
		
		int centbar_cells;
		// PROP_TOLERANCE_5 maps to 40 cells, PROP_TOLERANCE_2 to 100, and any other value to 20.
		switch (tolerance) {
		case SettingsActivity.PROP_TOLERANCE_5:
			centbar_cells = 40;
			break;
		case SettingsActivity.PROP_TOLERANCE_2:
			centbar_cells = 100;
			break;
		default:
			centbar_cells = 20;
		}
		
		PanoTunerLib.setupGraphics(a0_freq, chromaDirection,
				largebar_kind, transpose, centbar_cells);
	
        // Without the full version, key 3 and preset 0 are forced; these match the preference
        // defaults.
        if (isFullVersion()) {
            int key = Integer.parseInt(
                    SettingsActivity.getSharedPreferenceValue(sharedPrefs,
                            "tuner.temperament.key", "3"));
            PanoTunerLib.setTemperamentKey(key);
            
            int tempIdx = Integer.parseInt(
                    SettingsActivity.getSharedPreferenceValue(sharedPrefs,
                            "tuner.temperament.name", "0"));
            // An index above PROP_TEMPERAMENT_CUSTOM_MIN loads 12 stored per-note offsets; any
            // other index is used as a preset.
            if (tempIdx > SettingsActivity.PROP_TEMPERAMENT_CUSTOM_MIN) { // custom temperament
                float[] offsets = new float[12];
                for (int i = 0; i < 12; ++i) {
                    // For index N the keys run from tuner.temperament.temp.N.offset.0 to
                    // .offset.11, and a missing key gives 0.0.
                    String offsetKey = "tuner.temperament.temp."
                                + Integer.toString(tempIdx)
                                + ".offset." + Integer.toString(i);
                    offsets[i] = Float.parseFloat(
                            SettingsActivity.getSharedPreferenceValue(sharedPrefs,
                                    offsetKey, "0.0"));
                }
                PanoTunerLib.setTemperamentVector(offsets);
            } else {
                PanoTunerLib.setPresetTemperament(tempIdx);
            }
        } else {
            PanoTunerLib.setTemperamentKey(3);
            PanoTunerLib.setPresetTemperament(0);
        }
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		float x = ev.getX(), y = ev.getY();
		int width = mView.getWidth();
		int height = mView.getHeight();
		
		// Check if the button is being pressed or released.
		boolean buttonhit = false;
		// The side is 232/1200 of the shorter dimension: a portrait view 1080 wide gives 208.8 px,
		// so a hit needs x <= 208.8 and y within 208.8 px of the bottom.
		if (width < height) {
			// Button at the bottom left.
			float buttonsize = (float)(232.0 * width / 1200.0);
			buttonhit = ((x <= buttonsize) && (y >= height - buttonsize));
		} else {
			// Button at the bottom right.
			float buttonsize = (float)(232.0 * height / 1200.0); 
			buttonhit = ((x >= width - buttonsize) && (y >= height - buttonsize));
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			PanoTunerLib.setSettingsButtonPressed(buttonhit? 1 : 0);
			break;
			
		case MotionEvent.ACTION_UP:
			PanoTunerLib.setSettingsButtonPressed(0);
			if (buttonhit) {
		        Intent i = new Intent(this, SettingsActivity.class);
		        startActivity(i);
			}
			break;
		}
		
		return super.onTouchEvent(ev);
	}

    // For getDeviceName()
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
	
	public static String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // Avoids repeating the manufacturer when the model starts with it (a case-sensitive test);
	    // manufacturer abc with model Z9 gives Abc Z9.
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	    FlurryAgent.setLogEvents(true);

	    // Gather some properties for report
	    TreeMap<String, String> kv = new TreeMap<String, String>();
	    String deviceName = getDeviceName();
	    int sample_rate = PanoTunerLib.audioGetSampleRate();
	    int window_size = PanoTunerLib.audioGetWindowSize();
	    int slide_size = PanoTunerLib.audioGetSlideSize();
	    int buffer_size = PanoTunerLib.audioGetBufferSize();
	    float benchmark = PanoTunerLib.audioGetBenchmarkResult();
	    {
            kv.put("DEVICE_NAME", deviceName);
            kv.put("AUDIO", String.format("sample_rate(%d) window(%d) slide(%d) buffer(%d)",
                    sample_rate, window_size, slide_size, buffer_size));
            // Scales by 100 with one decimal and turns a locale's decimal comma into a dot, so
            // 0.1234 becomes 12.3.
            kv.put("BENCHMARK", String.format("%.1f",benchmark * 100).replace(',', '.'));
	        kv.put("ANDROID_VERSION", Build.VERSION.RELEASE);
	        FlurryAgent.logEvent("AUDIO_INIT", kv);
	    }
	}

	@Override
	protected void onStop() {
	    FlurryAgent.onEndSession(this);
	    super.onStop();
	}
}
