/*
 * Robolectric tests of the tuner screen that check what it passes to the native engine and what
 * happens to its ads and analytics, read back from lines logged under PanoTunerLib, AdView and
 * FlurryAgent. Each test builds its own TunerActivity through setup(), which runs create, start
 * and resume, then drives the lifecycle further, writes shared preferences or sends touch events.
 * A test that makes the store pay resets it and consumes its purchase in a finally block, because
 * owned products are static and would make later tests see the full version.
 */
package com.dorletec.panotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dorletec.panotuner.util.IabHelper;
import com.dorletec.panotuner.util.IabResult;
import com.dorletec.panotuner.util.Purchase;
import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TunerActivityTest {

    @Test
    public void startsTheTunerWithTheDefaultSettings() {
        ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
        TunerActivity activity = controller.get();

        // Expected size: a power of two holding at least the minimum buffer's 16-bit samples, and
        // the smallest such; for minBytes 3528, (3528 + 1) / 2 = 1764 samples, so 2048 passes and
        // 1024 is too small.
        int minBytes = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int samples = PanoTunerLib.audioGetBufferSize();
        assertEquals(44100, PanoTunerLib.audioGetSampleRate());
        assertEquals(0, samples & (samples - 1));
        assertTrue(samples >= (minBytes + 1) / 2 && samples / 2 < (minBytes + 1) / 2);
        View view = activity.findViewById(R.id.tunerView);
        assertTrue(view instanceof TunerView && view.isShown());

        List<String> engine = TestLogs.of("PanoTunerLib");
        assertTrue(engine.contains("audioCreate(44100, " + samples + ")"));
        assertTrue(engine.contains("setupGraphics(440.00, 1, 1, 0, 20)"));
        assertTrue(engine.contains("setTemperamentKey(3)"));
        assertTrue(engine.contains("setPresetTemperament(0)"));
        // setup() ends with resume, so resuming the audio is the engine's last call.
        assertEquals("audioResume()", engine.get(engine.size() - 1));

        controller.pause().stop().destroy();
        engine = TestLogs.of("PanoTunerLib");
        // Stop adds no engine call, since audioPause is directly followed by audioDestroy.
        assertEquals(List.of("audioPause()", "audioDestroy()"), engine.subList(engine.size() - 2, engine.size()));
    }

    String lastEngineCall() {
        List<String> engine = TestLogs.of("PanoTunerLib");
        return engine.get(engine.size() - 1);
    }

    void touch(TunerActivity activity, int action, float x, float y) {
        // Builds the event with down time 0 and no meta state; the action decides whether it
        // starts, moves or ends a touch.
        activity.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void settingsButtonHighlightsAndOpensSettings() {
        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).setup().get();
        activity.mView.layout(0, 0, 720, 1280);     // portrait: button at the bottom left
        touch(activity, MotionEvent.ACTION_DOWN, 130, 1150);
        assertEquals("setSettingsButtonPressed(1)", lastEngineCall());
        touch(activity, MotionEvent.ACTION_MOVE, 150, 1150);
        // Sliding off the pressed button clears the highlight, and releasing there starts nothing.
        assertEquals("setSettingsButtonPressed(0)", lastEngineCall());
        touch(activity, MotionEvent.ACTION_UP, 150, 1150);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity.mView.layout(0, 0, 1280, 720);     // landscape: button at the bottom right
        touch(activity, MotionEvent.ACTION_DOWN, 10, 710);
        assertEquals("setSettingsButtonPressed(0)", lastEngineCall());
        touch(activity, MotionEvent.ACTION_MOVE, 1150, 590);
        // A touch that starts off the button highlights it once it slides onto it, and releasing
        // there opens Settings.
        assertEquals("setSettingsButtonPressed(1)", lastEngineCall());
        touch(activity, MotionEvent.ACTION_UP, 1150, 590);
        assertEquals("setSettingsButtonPressed(0)", lastEngineCall());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void menuOpensSettings() {
        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).setup().get();
        // The PopupMenu only supplies a Menu object for onCreateOptionsMenu to fill.
        PopupMenu popup = new PopupMenu(activity, activity.mView);
        activity.onCreateOptionsMenu(popup.getMenu());
        activity.onOptionsItemSelected(popup.getMenu().findItem(R.id.action_settings));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void changedSettingsReachTheTuner() {
        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A commit while the tuner runs reaches setupGraphics without a restart.
        prefs.edit().putString("tuner.concert_a_freq", "442.5").putString("tuner.note_order", "1")
                .putString("tuner.note_text", "1").putString("tuner.note_sharp_flat", "0")
                .putString("tuner.transpose", "5").putString("tuner.tolerance", "1").commit();
        assertTrue(TestLogs.of("PanoTunerLib").contains("setupGraphics(442.50, -1, 2, 5, 40)"));
        // Changing only the tolerance from "1" to "2" changes only the last argument, 40 to 100.
        prefs.edit().putString("tuner.tolerance", "2").commit();
        assertTrue(TestLogs.of("PanoTunerLib").contains("setupGraphics(442.50, -1, 2, 5, 100)"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanNoteNamesGetTheirOwnBar() {
        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("tuner.note_text", "1").commit();
        assertTrue(TestLogs.of("PanoTunerLib").contains("setupGraphics(440.00, 1, 5, 0, 20)"));
    }

    @Test
    public void adShowsForTheFreeVersionOnceBillingHasAnswered() {
        ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
        AdView ad = controller.get().findViewById(R.id.ad);
        // The ad stays invisible until the load timer has run out.
        assertEquals(View.INVISIBLE, ad.getVisibility());
        // Advances the main looper's clock by the timer so the delayed ad load runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TunerActivity.AD_LOAD_TIMER_IN_MS));
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
        // A tuner that an earlier test left resumed may still log loadAd from its timer thread, so
        // only this ad's own state and the pause and destroy calls are checked.
        assertFalse(TestLogs.of("AdView").contains("stopLoading"));
        controller.pause();
        // Pausing hides the ad entirely and stops its loading; destroying then empties and
        // destroys it.
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(TestLogs.of("AdView").contains("stopLoading"));
        controller.stop().destroy();
        assertEquals(0, ad.getChildCount());
        assertTrue(TestLogs.of("AdView").contains("destroy"));
    }

    @Test
    public void adStaysHiddenForTheFullVersion() {
        // The purchase is made before the tuner starts; because owned products are static, the
        // tuner's own helper finds it.
        IabHelper.setStorePays(true);
        final Purchase[] bought = new Purchase[1];
        IabHelper store = new IabHelper(null, null);
        // The store calls the listener before returning, so bought[0] is set before the try block.
        store.launchPurchaseFlow(null, TunerActivity.fullVersionSku, SettingsActivity.REQCODE_PURCHASE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        bought[0] = info;
                    }
                }, "test");
        try {
            ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
            // Even after the timer, the full version gives the ad no content.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TunerActivity.AD_LOAD_TIMER_IN_MS));
            AdView ad = controller.get().findViewById(R.id.ad);
            assertEquals(View.INVISIBLE, ad.getVisibility());
            assertEquals(0, ad.getChildCount());
        } finally {
            IabHelper.setStorePays(false);
            // Consuming in finally keeps later tests on the free version even if an assertion
            // fails.
            store.consumeAsync(bought[0], null);
        }
    }

    @Test
    public void analyticsOpensASessionPerScreenAndReportsTheAudio() {
        // The device name is manufacturer and model with the first letter capitalised: "abc" and
        // "X1" give "Abc X1".
        ShadowBuild.setManufacturer("abc");
        ShadowBuild.setModel("X1");
        ActivityController<TunerActivity> tuner = Robolectric.buildActivity(TunerActivity.class).setup();
        tuner.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.pause().stop();
        // Sessions follow start and stop, not pause and resume: the tuner's second resume opens no
        // new session, and its session ends only at stop.
        tuner.resume();
        tuner.pause().stop();
        int samples = PanoTunerLib.audioGetBufferSize();
        String key = tuner.get().getString(R.string.flurry_key);
        List<String> events = TestLogs.of("FlurryAgent");
        // AUDIO_INIT is logged once, with window, slide and buffer all equal to the engine's
        // buffer size.
        assertEquals(List.of("onStartSession TunerActivity " + key,
                "logEvent AUDIO_INIT {ANDROID_VERSION=15, AUDIO=sample_rate(44100) window(" + samples + ") slide("
                        + samples + ") buffer(" + samples + "), BENCHMARK=0.0, DEVICE_NAME=Abc X1}",
                "onStartSession SettingsActivity " + key,
                "onEndSession SettingsActivity",
                "onEndSession TunerActivity"), events);
    }
}
