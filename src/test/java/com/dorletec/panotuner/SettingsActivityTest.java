/*
 * Drives the settings screen through Robolectric and checks what it shows, what it stores and what
 * reaches the tuner. Every test starts TunerActivity and pauses it before building
 * SettingsActivity, so TunerActivity.instance is set while settings reads the purchase state from
 * it. Clicks and dialog presses are followed by idling the main looper, which runs the billing
 * answers IabHelper posts there. Results are read from preference summaries, shared preferences,
 * the latest alert dialog and the lines logged under FlurryAgent and PanoTunerLib. The store's
 * purchases are static and outlive a test, so the @After method consumes any full-version purchase
 * and restores the SKU.
 */
package com.dorletec.panotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.dorletec.panotuner.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    static final String SKU = TunerActivity.fullVersionSku;

    ActivityController<TunerActivity> tuner;
    SettingsActivity settings;

    @After
    public void leaveTheStoreAsItWas() {
        // Turned off first, so a later test's purchase is unpaid unless that test calls
        // setStorePays(true) itself.
        IabHelper.setStorePays(false);
        TunerActivity activity = TunerActivity.instance;
        // Refreshed before isFullVersion is asked, the same order consumesTheTestPurchase relies
        // on to see a consume take effect.
        activity.checkInAppInventorySync();
        if (activity.isFullVersion())
            activity.mHelper.consumeAsync(activity.mInventory.getPurchase(TunerActivity.fullVersionSku), null);
        // Restored only after the consume, which looks the purchase up under the SKU the test may
        // have swapped in.
        TunerActivity.fullVersionSku = SKU;
    }

    /** Starts the tuner, then opens Settings from it, which pauses the tuner. */
    void openSettings() {
        tuner = Robolectric.buildActivity(TunerActivity.class).setup();
        // Pausing mirrors the tuner leaving the foreground when Settings opens;
        // engineAfterTunerResumes later resumes this same controller.
        tuner.pause();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    void openUpgradedSettings() {
        // Set before the upgrade click, because the store decides paid or unpaid at the moment
        // launchPurchaseFlow is called.
        IabHelper.setStorePays(true);
        openSettings();
        click("tuner.upgrade_full_version");
    }

    Preference find(String key) {
        return settings.getPreferenceScreen().findPreference(key);
    }

    void click(String key) {
        find(key).performClick(settings.getPreferenceScreen());
        // Runs work posted to the main looper, such as billing answers, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into a preference's dialog and presses OK, as a user would. */
    void enter(String key, String text) {
        // Only for edit-text preferences: the casts fail on a list or plain preference.
        DialogPreference pref = (DialogPreference) find(key);
        pref.performClick(settings.getPreferenceScreen());
        ((EditTextPreference) pref).getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String stored(String key) {
        // The null default lets tests recognise a removed key, as after deleting a temperament.
        return SettingsActivity.getSharedPreferenceValue(settings.getPreferenceScreen().getSharedPreferences(), key, null);
    }

    List<String> upgradeEvents() {
        List<String> events = new ArrayList<String>();
        for (String event : TestLogs.of("FlurryAgent"))
            if (event.startsWith("logEvent UPGRADE_"))
                events.add(event);
        return events;
    }

    List<String> engineAfterTunerResumes() {
        // The count taken before the resume marks where this resume's engine calls begin, so
        // identical calls logged earlier cannot satisfy a check.
        int before = TestLogs.of("PanoTunerLib").size();
        tuner.resume();
        List<String> engine = TestLogs.of("PanoTunerLib");
        return engine.subList(before, engine.size());
    }

    @Test
    public void showsEachSettingWithItsValue() {
        openSettings();
        assertEquals("440.0 Hz", find("tuner.concert_a_freq").getSummary());
        assertEquals("ABC", find("tuner.note_text").getSummary());
        assertEquals("High to low", find("tuner.note_order").getSummary());
        assertEquals("Flat (b)", find("tuner.note_sharp_flat").getSummary());
        assertEquals("None", find("tuner.transpose").getSummary());
        assertEquals("±10 cents", find("tuner.tolerance").getSummary());
        assertEquals("Pano Tuner v1.0", find("tuner.version_info").getSummary());

        enter("tuner.concert_a_freq", "442");
        ((ListPreference) find("tuner.tolerance")).setValue("2");
        // The typed text is shown as entered, "442", not reformatted like the default "440.0".
        assertEquals("442 Hz", find("tuner.concert_a_freq").getSummary());
        assertEquals("±2 cents", find("tuner.tolerance").getSummary());
        assertTrue(TestLogs.of("FlurryAgent").contains("logEvent SETTING {KEY=tuner.concert_a_freq, VALUE=442}"));
    }

    @Test
    public void concertAAcceptsFrom20UpToButNotIncluding5000() {
        openSettings();
        for (String accepted : new String[] { "20", "4999.9" }) {
            enter("tuner.concert_a_freq", accepted);
            // Both edges of the range are accepted: 20 itself and 4999.9, just under 5000.
            assertEquals(accepted, stored("tuner.concert_a_freq"));
        }
        for (String rejected : new String[] { "19.9", "5000" }) {
            enter("tuner.concert_a_freq", rejected);
            // A rejected entry leaves the last accepted value, 4999.9, in place and shows an error
            // dialog.
            assertEquals("4999.9", stored("tuner.concert_a_freq"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(settings.getString(R.string.error), shadowOf(dialog).getTitle());
            assertEquals(settings.getString(R.string.concert_a_out_of_range), shadowOf(dialog).getMessage());
        }
        enter("tuner.concert_a_freq", "abc");
        assertEquals("4999.9", stored("tuner.concert_a_freq"));
        // Text that is not a number gets its own message, formatted with the typed text.
        assertEquals(String.format(settings.getString(R.string.concert_a_invalid), "abc"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void upgradeUnpaidFailsAndStaysFree() {
        openSettings();
        click("tuner.upgrade_full_version");
        List<String> events = upgradeEvents();
        assertEquals(2, events.size());
        // Takes the SIG value out of the first event; for "logEvent UPGRADE_TRY {SIG=ab12}" it
        // gives "ab12", which the failure event must end with.
        String sig = events.get(0).replaceAll(".*SIG=([^}]*)}", "$1");
        assertEquals("logEvent UPGRADE_TRY {SIG=" + sig + "}", events.get(0));
        assertTrue(events.get(1).startsWith("logEvent UPGRADE_FAILED {") && events.get(1).endsWith("SIG=" + sig + "}"));
        assertFalse(TunerActivity.instance.isFullVersion());
        // A failed purchase keeps the temperament key locked.
        assertFalse(find("tuner.temperament.key").isEnabled());
    }

    @Test
    public void upgradePaidUnlocksTheOpenScreen() {
        openUpgradedSettings();
        List<String> events = upgradeEvents();
        String sig = events.get(0).replaceAll(".*SIG=([^}]*)}", "$1");
        // A paid upgrade logs exactly TRY then SUCCESS, and SUCCESS carries EXTRA equal to SIG.
        assertEquals(List.of("logEvent UPGRADE_TRY {SIG=" + sig + "}",
                "logEvent UPGRADE_SUCCESS {EXTRA=" + sig + ", SIG=" + sig + "}"), events);
        assertTrue(TunerActivity.instance.isFullVersion());
        // The entry disappears from the screen that made the purchase, without reopening it.
        assertNull(find("tuner.upgrade_full_version"));
        assertTrue(find("tuner.temperament.key").isEnabled() && find("tuner.temperament.edit").isEnabled());
        assertTrue(find("tuner.temperament.temp.0.screen") != null);

        // Owned, or with billing unavailable, the entry is gone from the start.
        openSettings();
        // The purchase made above is still owned, since the store keeps it across helper
        // instances.
        assertNull(find("tuner.upgrade_full_version"));
        TunerActivity.instance.mInventory = null;
        TunerActivity.instance.inAppInitStatus = 2;
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(find("tuner.upgrade_full_version"));
    }

    @Test
    public void freeVersionLocksTheTemperament() {
        tuner = Robolectric.buildActivity(TunerActivity.class).setup();
        SharedPreferences.Editor editor = android.preference.PreferenceManager
                .getDefaultSharedPreferences(tuner.get()).edit();
        // Writes a key and name other than the free defaults before Settings opens, to see them
        // replaced.
        editor.putString("tuner.temperament.key", "7").putString("tuner.temperament.name", "5").commit();
        tuner.pause();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Opening Settings in the free version resets them to 3 and 0, the values the tuner starts
        // with in TunerActivityTest.
        assertEquals("3", stored("tuner.temperament.key"));
        assertEquals("0", stored("tuner.temperament.name"));
        assertFalse(find("tuner.temperament.key").isEnabled());
        assertFalse(find("tuner.temperament.name").isEnabled());
        assertFalse(find("tuner.temperament.edit").isEnabled());
        click("tuner.temperament");
        assertEquals("This feature is locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The same values written again still reach the engine as 3 and 0 on resume, so the tuner
        // applies the lock itself.
        editor.putString("tuner.temperament.key", "7").putString("tuner.temperament.name", "5").commit();
        List<String> engine = engineAfterTunerResumes();
        assertTrue(engine.contains("setTemperamentKey(3)") && engine.contains("setPresetTemperament(0)"));
    }

    @Test
    public void fullVersionChoosesATemperament() {
        openUpgradedSettings();
        ((ListPreference) find("tuner.temperament.key")).setValue("5");
        ((ListPreference) find("tuner.temperament.name")).setValue("6");
        assertEquals("D", find("tuner.temperament.key").getSummary());
        assertEquals("Kirnberger III", find("tuner.temperament.name").getSummary());
        // The group's summary combines both choices: the name, then "Key:" and the key.
        assertEquals("Kirnberger III, Key: D", find("tuner.temperament").getSummary());
        List<String> engine = engineAfterTunerResumes();
        assertTrue(engine.contains("setTemperamentKey(5)") && engine.contains("setPresetTemperament(6)"));

        // Paused again so the next resume resends the temperament to the engine.
        tuner.pause();
        // The first added temperament takes id 201, so its keys begin tuner.temperament.temp.201.
        settings.addTemperament("Mine");
        enter("tuner.temperament.temp.201.offset.1", "12.5");
        ((ListPreference) find("tuner.temperament.name")).setValue("201");
        // The new temperament joins the name list's entries, at index 9.
        assertEquals("Mine", ((ListPreference) find("tuner.temperament.name")).getEntries()[9]);
        engine = engineAfterTunerResumes();
        // A custom selection reaches the engine as twelve offsets with two decimals, only offset
        // 1, set to 12.5, being non-zero.
        assertTrue(engine.contains("setTemperamentVector(0.00, 12.50, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00)"));
    }

    @Test
    public void presetsShowTheirOffsetsReadOnlyUnderRotatedNames() {
        openUpgradedSettings();
        // Expected cents; the 0.011 tolerance below allows for rounding in the summary text.
        float[] werckmeister = { 0f, -9.78f, -7.82f, -5.87f, -9.78f, -1.96f, -11.73f, -3.91f, -7.82f, -11.73f, -3.91f, -7.82f };
        String[] names = settings.getResources().getStringArray(R.array.prop_entries_key);
        assertEquals("Werckmeister III", find("tuner.temperament.temp.5.screen").getTitle());
        for (int i = 0; i < 12; i++) {
            Preference offset = find("tuner.temperament.temp.5.offset." + i);
            assertEquals(werckmeister[i], Float.parseFloat(offset.getSummary().toString()), 0.011f);
            // Titles rotate with the key: with the default key 3, offset i takes names[(3 + i) %
            // 12], so offset 0 is titled names[3].
            assertEquals(names[(3 + i) % 12], offset.getTitle());
            assertFalse(offset.isEnabled());
        }
        // Presets cannot be renamed, and they have no delete entry.
        assertFalse(find("tuner.temperament.temp.5.name").isEnabled());
        assertNull(find("tuner.temperament.temp.5.delete_this"));

        ((ListPreference) find("tuner.temperament.key")).setValue("10");
        assertEquals("G", find("tuner.temperament.temp.5.offset.0").getTitle());
        assertEquals("F#/Gb", find("tuner.temperament.temp.5.offset.11").getTitle());
    }

    @Test
    public void addsEditsAndDeletesTemperaments() {
        openUpgradedSettings();
        for (String name : new String[] { "First", "Second" }) {
            click("tuner.temperament.add");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Ids are handed out in order: First gets 201 and Second 202.
        assertEquals("First", stored("tuner.temperament.temp.201.name"));
        assertEquals("Second", stored("tuner.temperament.temp.202.name"));
        // A new temperament's offsets start stored as "0.0".
        assertEquals("0.0", stored("tuner.temperament.temp.202.offset.11"));

        enter("tuner.temperament.temp.201.name", "Renamed");
        assertEquals("Renamed", find("tuner.temperament.temp.201.screen").getTitle());
        // Typed and stored pairs: values are clamped to ±49.90, text that is not a number becomes
        // 0.00, and 1.234 is rounded to 1.23.
        String[][] offsets = { { "75", "49.90" }, { "-80", "-49.90" }, { "x", "0.00" }, { "1.234", "1.23" } };
        for (String[] typedAndStored : offsets) {
            enter("tuner.temperament.temp.201.offset.3", typedAndStored[0]);
            assertEquals(typedAndStored[1], stored("tuner.temperament.temp.201.offset.3"));
        }
        Locale locale = Locale.getDefault();
        // Under a German locale the stored value keeps a dot while the summary uses a comma; the
        // finally block restores the default locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            enter("tuner.temperament.temp.201.offset.3", "2.5");
            assertEquals("2.50", stored("tuner.temperament.temp.201.offset.3"));
            assertEquals("2,50", find("tuner.temperament.temp.201.offset.3").getSummary());
        } finally {
            Locale.setDefault(locale);
        }

        ((ListPreference) find("tuner.temperament.name")).setValue("201");
        click("tuner.temperament.temp.201.screen");
        Dialog screen = ((PreferenceScreen) find("tuner.temperament.temp.201.screen")).getDialog();
        assertTrue(screen.isShowing());
        click("tuner.temperament.temp.201.delete_this");
        // Deleting from inside the open sub-screen closes its dialog and removes the screen and
        // its stored keys.
        assertFalse(screen.isShowing());
        assertNull(find("tuner.temperament.temp.201.screen"));
        assertNull(stored("tuner.temperament.temp.201.name"));
        assertNull(stored("tuner.temperament.temp.201.offset.3"));
        assertEquals("0", stored("tuner.temperament.name"));

        settings.addTemperament("Third");
        // Ids are not reused: with 201 deleted and 202 kept, the next one is 203.
        assertEquals("Third", stored("tuner.temperament.temp.203.name"));
    }

    @Test
    public void consumesTheTestPurchase() {
        // Swapped in before the upgrade so the purchase is made under this SKU; the @After method
        // restores it.
        TunerActivity.fullVersionSku = "android.test.purchased";
        openUpgradedSettings();
        assertTrue(TunerActivity.instance.isFullVersion());
        click("tuner.consume_test");
        // The inventory is refreshed after the consume so isFullVersion sees the purchase gone.
        TunerActivity.instance.checkInAppInventorySync();
        assertFalse(TunerActivity.instance.isFullVersion());
    }
}
