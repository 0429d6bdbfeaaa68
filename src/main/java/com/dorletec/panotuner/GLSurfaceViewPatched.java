/*
 * A GLSurfaceView subclass that adds nothing of its own: both constructors pass their arguments
 * straight to GLSurfaceView.
 */
package com.dorletec.panotuner;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLSurfaceViewPatched extends GLSurfaceView {

    public GLSurfaceViewPatched(Context context) {
        super(context);
    }

    public GLSurfaceViewPatched(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
