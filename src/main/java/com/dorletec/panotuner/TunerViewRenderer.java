/*
 * Connects the GL render thread to the native library. onSurfaceCreated drops native textures for
 * the new context. onSurfaceChanged normalizes the size to landscape, reports it to analytics,
 * restores or rebuilds textures cached for that size and sets a projection in which the native
 * code always draws in landscape coordinates with y pointing down. onDrawFrame only delegates to
 * the native library.
 */
package com.dorletec.panotuner;

import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.TreeMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TunerViewRenderer implements GLSurfaceView.Renderer {
    Context mContext;
    boolean mRotated;
    
    public TunerViewRenderer(Context context) {
        mContext = context;
        mRotated = false;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        PanoTunerLib.drawFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Report the screen information.
        TreeMap<String, String> kv = new TreeMap<String, String>();
        
        String deviceName = TunerActivity.getDeviceName();
        mRotated = false;
        // Swaps the sizes so that width >= height; a 1080x1920 portrait surface becomes 1920x1080
        // with mRotated true.
        if (width < height) {
            int temp = width;
            width = height;
            height = temp;
            mRotated = true;
        }
        
        kv.put("DEVICE_NAME", deviceName);
        kv.put("SIZE", String.format("%dx%d", width, height));
        kv.put("ROTATED", mRotated? "TRUE" : "FALSE");
        kv.put("ANDROID_VERSION", Build.VERSION.RELEASE);
        
        FlurryAgent.logEvent("SCREEN_INIT", kv);
        
        // Restore texture cache. If there is no cache, recreate them.
        File cacheDir = mContext.getCacheDir();
        // The cache directory is named after the landscape size, e.g. tx_1920_1080, so portrait
        // and landscape surfaces of one screen share it.
        File textureCacheDir = new File(cacheDir.getPath() + File.separator
                + String.format("tx_%d_%d", width, height));
        String textureCacheDirName = textureCacheDir.getAbsolutePath();
        
        // mkdirs returns false when the directory already exists, which is why exists is also
        // checked.
        boolean dirReady = textureCacheDir.mkdirs() || textureCacheDir.exists();
        assert dirReady;
        // A result of 0 means no usable cache, so textures are built from assets in stage 0 and
        // then stage 1.
        if (PanoTunerLib.loadTextures(
                textureCacheDirName, width, height)
                == 0) { // Not available, recreate.
            int firstStage = PanoTunerLib.cacheTextures(mContext.getAssets(),
                    textureCacheDirName, width, height,
                    0);
            assert firstStage != 0;
            PanoTunerLib.cacheTextures(mContext.getAssets(),
                    textureCacheDirName, width, height,
                    1);
        }
                
        // Setup viewport and OpenGL projection matrix
        if (mRotated) {
            GLES10.glViewport(0, 0, height, width);
            GLES10.glMatrixMode(GL10.GL_MODELVIEW);
            GLES10.glLoadIdentity();
            GLES10.glMatrixMode(GL10.GL_PROJECTION);
            GLES10.glLoadIdentity();
            
            // This column-major matrix maps a landscape point (x, y) to clip (1 - 2y/height, 1 -
            // 2x/width). Landscape x therefore runs down the portrait screen and y runs from right
            // to left, and (0, 0) lands in the top-right corner.
            float [] m = new float[] {
                    0f, -2f / width, 0f, 0f,
                    -2f / height, 0f, 0f, 0f,
                    0f, 0f, -1f, 0f,
                    1f, 1f, 0f, 1f,
            };
            GLES10.glMultMatrixf(m, 0);
        } else {
            // Setup plain orthogonal projection
            GLES10.glViewport(0, 0, width, height);
            GLES10.glMatrixMode(GL10.GL_MODELVIEW);
            GLES10.glLoadIdentity();
            GLES10.glMatrixMode(GL10.GL_PROJECTION);
            GLES10.glLoadIdentity();
            // Origin is at the top left, with y increasing downward.
            GLES10.glOrthof(0, width, height, 0, -1.0f, 1.0f);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        PanoTunerLib.clearTextures();
    }
}
