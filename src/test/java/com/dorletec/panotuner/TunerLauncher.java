/*
 * Resolves the app's launcher activity through the package manager, as a home screen would, and
 * builds it through create, start and resume. ShadowLog.stream is set first so every log line,
 * engine and analytics included, prints to standard output as it happens. Nothing is asserted, so
 * it passes whenever startup does not throw.
 */
package com.dorletec.panotuner;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric as the launcher would and prints its log: the README's start
 * command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class TunerLauncher {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class), intent)
                .setup();
    }
}
