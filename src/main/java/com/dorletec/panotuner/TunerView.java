/*
 * Gives the tuner screen an OpenGL surface: each constructor, whether called from code or from
 * layout inflation, requests an OpenGL ES 1 context and installs a TunerViewRenderer.
 */
package com.dorletec.panotuner;

import android.content.Context;
import android.util.AttributeSet;

public class TunerView extends GLSurfaceViewPatched {

    public TunerView(Context context) {
        super(context);
        setEGLContextClientVersion(1);
        setRenderer(new TunerViewRenderer(context));
    }

    public TunerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(1);
        setRenderer(new TunerViewRenderer(context));
    }
}
