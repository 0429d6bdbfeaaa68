package com.dorletec.panotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TunerActivityTest {

    @Test
    public void startsTheTunerWithTheDefaultSettings() {
        ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
        TunerActivity activity = controller.get();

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
        assertEquals("audioResume()", engine.get(engine.size() - 1));

        controller.pause().stop().destroy();
        engine = TestLogs.of("PanoTunerLib");
        assertEquals(List.of("audioPause()", "audioDestroy()"), engine.subList(engine.size() - 2, engine.size()));
    }
}
