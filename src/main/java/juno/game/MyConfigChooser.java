/*
 * Serves GLSurfaceView as its EGL config chooser. chooseConfig fetches every config the display
 * offers and asks matches about each one in EGL's order, stopping at the first whose six sizes all
 * equal those given to the constructor. The shared G flag is set to true only on such a match;
 * nothing here clears it.
 */
package juno.game;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import juno.bts.G;

/**
 * Picks the EGL config with exactly the wanted sizes and sets G.mDisplayFormatChooserMached; when
 * none matches, it falls back to the first config EGL offers and leaves the flag false.
 */
public class MyConfigChooser implements GLSurfaceView.EGLConfigChooser {

	/**
	 * Wanted sizes, kept in the same order as ATTRIBUTES, so index i of both names one attribute.
	 */
	private final int[] mSizes;
	private static final int[] ATTRIBUTES = new int[] {
		EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
		EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE
	};

	public MyConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil,
			boolean debug, GLSurfaceView view) {
		mSizes = new int[] { red, green, blue, alpha, depth, stencil };
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] num = new int[1];
		// The first call passes a null array and only counts: a list holding just EGL_NONE filters
		// nothing, so num[0] becomes the total offered.
		egl.eglChooseConfig(display, new int[] { EGL10.EGL_NONE }, null, 0, num);
		EGLConfig[] configs = new EGLConfig[num[0]];
		egl.eglChooseConfig(display, new int[] { EGL10.EGL_NONE }, configs, num[0], num);

		for (EGLConfig config : configs) {
			if (matches(egl, display, config)) {
				Log.i("juno", "MyConfigChooser: matched");
				G.mDisplayFormatChooserMached = true;
				return config;
			}
		}
		Log.w("juno", "MyConfigChooser: no config matched, " + num[0] + " offered");
		return configs.length > 0 ? configs[0] : null;
	}

	private boolean matches(EGL10 egl, EGLDisplay display, EGLConfig config) {
		int[] value = new int[1];
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			// A failed query counts as a mismatch, so one unreadable or differing attribute
			// rejects the config; for example, a wanted depth of 0 against an offered 16.
			if (!egl.eglGetConfigAttrib(display, config, ATTRIBUTES[i], value) || value[0] != mSizes[i]) {
				return false;
			}
		}
		return true;
	}
}
