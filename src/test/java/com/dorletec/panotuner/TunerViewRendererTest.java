/*
 * Calls the renderer's GL callbacks by hand with null GL objects, on a renderer built for a
 * started TunerActivity, and checks texture caching and the SCREEN_INIT events. A portrait surface
 * is reported as rotated and is still handled at the landscape size 1280x720.
 */
package com.dorletec.panotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TunerViewRendererTest {

    @Test
    public void setsUpTheScreenWithOneTextureCachePerLandscapeSize() {
        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).setup().get();
        TunerViewRenderer renderer = new TunerViewRenderer(activity);
        String device = TunerActivity.getDeviceName();

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        renderer.onDrawFrame(null);
        assertTrue(renderer.mRotated);
        renderer.onSurfaceChanged(null, 1280, 720);
        assertFalse(renderer.mRotated);

        // Only the landscape cache directory exists, so both surface sizes share the 1280x720
        // cache.
        assertTrue(new File(activity.getCacheDir(), "tx_1280_720").isDirectory());
        assertFalse(new File(activity.getCacheDir(), "tx_720_1280").exists());
        List<String> engine = TestLogs.of("PanoTunerLib");
        // The last four engine lines: a load, two cacheTextures passes numbered 0 and 1, and a
        // second load, all at 1280x720.
        assertEquals(List.of("loadTextures(1280x720) = 0", "cacheTextures(1280x720, 0) = 1",
                "cacheTextures(1280x720, 1) = 1", "loadTextures(1280x720) = 1"),
                engine.subList(engine.size() - 4, engine.size()));
        List<String> events = TestLogs.of("FlurryAgent");
        assertEquals(List.of(
                "logEvent SCREEN_INIT {ANDROID_VERSION=15, DEVICE_NAME=" + device + ", ROTATED=TRUE, SIZE=1280x720}",
                "logEvent SCREEN_INIT {ANDROID_VERSION=15, DEVICE_NAME=" + device + ", ROTATED=FALSE, SIZE=1280x720}"),
                events.subList(events.size() - 2, events.size()));
    }
}
