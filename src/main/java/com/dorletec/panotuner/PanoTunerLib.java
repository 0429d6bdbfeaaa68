/*
 * Declares the Java entry points of the native panotuner library, which the static initializer
 * loads when the class is first used, so every method here depends on that load succeeding. The
 * methods cover audio lifecycle and queries, graphics and settings-button state, texture loading
 * and caching, per-frame drawing, and temperament control; all are static, so the native state is
 * shared across the whole process.
 */
package com.dorletec.panotuner;

public class PanoTunerLib {
    static {
		System.loadLibrary("panotuner");
	}

	static public native void audioCreate(int sampleRate, int bufferSamples);
	static public native void audioDestroy();
	static public native void audioResume();
	static public native void audioPause();
	static public native int audioGetSampleRate();
	static public native int audioGetWindowSize();
	static public native int audioGetSlideSize();
	static public native int audioGetBufferSize();
	static public native float audioGetBenchmarkResult();
	
	static public native void setupGraphics(
			float a0_freq, int chroma_direction,
			int largebar_kind, int base_note, int centbar_cells);
	
	static public native void setSettingsButtonPressed(int value);
	
	static public native int loadTextures(
			String dirName, int width, int height);
	static public native int cacheTextures(
			Object assetManager, String dirName,
			int width, int height, int stage);
	static public native void clearTextures();
	
	static public native void drawFrame();
	
	static public native void setPresetTemperament(int index);
	static public native void setTemperamentKey(int base_key);
	static public native void setTemperamentVector(float[] offsets);
	static public native void getPresetTemperamentVector(int index, float[] offsets);
}
