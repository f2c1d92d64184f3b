/*
 * Covers the activity's game loop and platform wiring with frames driven by hand. It tests the EGL
 * chooser against an EGL10 built from fixed config sizes, and the update thread's stepping,
 * pausing and kill. It also covers key and touch delivery to the core, the back-key quit dialog,
 * and pause, resume and keyguard handling in the lifecycle. The Graph, JNIDataFiles and G helpers
 * that the core calls are checked too. Tests that finish the game themselves set game to null, so
 * tearDown does not finish it a second time.
 */
package juno.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import juno.game.GLStandIn;
import juno.game.Native;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	private Game game;

	@After
	public void tearDown() throws Exception {
		if (game != null) game.finish();
	}

	/**
	 * An EGL that offers configs of the given red, green, blue, alpha, depth and stencil sizes
	 * (a Proxy would initialize EGL10, whose native part the host lacks).
	 */
	private static class OfferingEGL implements EGL10 {
		/**
		 * Same order as the sizes in each offered row, so index i maps an EGL attribute to its
		 * column.
		 */
		private static final int[] ATTRIBUTES = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE,
				EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE };
		private final int[][] mOffered;
		/**
		 * Holds one config object per offered row; a config's index in this list picks its row in
		 * mOffered.
		 */
		private final List<EGLConfig> mConfigs = new ArrayList<EGLConfig>();

		OfferingEGL(int[]... offered) {
			mOffered = offered;
			for (int i = 0; i < offered.length; i++) mConfigs.add(new EGLConfig() {});
		}

		public boolean eglChooseConfig(EGLDisplay d, int[] attributes, EGLConfig[] configs, int size, int[] num) {
			// Copies the first size configs when an array is given; num always gets the total, so
			// MyConfigChooser's count-then-fetch calls work.
			if (configs != null) mConfigs.subList(0, size).toArray(configs);
			num[0] = mConfigs.size();
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
			for (int i = 0; i < ATTRIBUTES.length; i++) {
				// An attribute not in ATTRIBUTES leaves value unchanged.
				if (ATTRIBUTES[i] == attribute) value[0] = mOffered[mConfigs.indexOf(config)][i];
			}
			return true;
		}

		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] num) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
		public EGLDisplay eglGetDisplay(Object native_display) { return null; }
		public int eglGetError() { return EGL_SUCCESS; }
		public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int name) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
	}

	/** The dialogs that the first frames show after the activity's own chooser met the EGL. */
	private int dialogsAfterFirstFrames(OfferingEGL egl, int expectedConfig) throws Exception {
		ShadowDialog.reset();
		game = new Game();
		// The chooser is read from the view's field, so the test checks the one the activity
		// installed. It is called directly because no GL thread runs to call it.
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(game.view, "mEGLConfigChooser");
		// expectedConfig is the exactly matching row, or 0 when none matches and the chooser falls
		// back to the first config.
		assertSame(egl.mConfigs.get(expectedConfig), chooser.chooseConfig(egl, null));
		game.play();
		// Two extra frames give the warning a chance to repeat, so a count of one proves it shows
		// once.
		game.frame();
		game.frame();
		game.finish();
		return ShadowDialog.getShownDialogs().size();
	}

	@Test
	public void displayWarningShowsOnceOnlyWhenNoConfigMatches() throws Exception {
		int[] other = { 8, 8, 8, 8, 24, 8 };
		// In the first EGL the second row is an exact match, so no dialog shows. In the second EGL
		// neither row matches, so the chooser falls back to row 0 and one warning shows.
		assertEquals(0, dialogsAfterFirstFrames(new OfferingEGL(other, new int[] { 5, 6, 5, 0, 0, 1 }), 1));
		assertEquals(1, dialogsAfterFirstFrames(new OfferingEGL(other, new int[] { 5, 6, 5, 0, 16, 0 }), 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(G.mContext.getString(R.string.display_warning_title), shadowOf(dialog).getTitle());
		// finish already ran inside dialogsAfterFirstFrames.
		game = null;
	}

	/** The core's steps once the clock has moved on and the loop has had time to see it. */
	private static int stepsAfter(int millis) throws InterruptedException {
		int before = Native.steps;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// The loop thread sees the advanced clock on its own schedule, so this waits up to 500 ms
		// for steps to change.
		for (int i = 0; i < 50 && Native.steps == before; i++) Thread.sleep(10);
		return Native.steps;
	}

	@Test
	public void gameLoopStepsWithTheClockNotWhilePausedAndEndsAfterKill() throws Exception {
		game = new Game().play();
		int steps = stepsAfter(0);
		// Without the clock moving, steps must not change.
		assertEquals(steps, stepsAfter(0));
		for (int i = 0; i < 3; i++) {
			// Each 34 ms advance of the clock yields exactly one more step.
			assertEquals(++steps, stepsAfter(34));
		}
		GameUpdatingThread.pause();
		// While paused, 100 ms of clock adds no step, and resume does not make up the missed time:
		// the next 34 ms gives just one step.
		assertEquals(steps, stepsAfter(100));
		GameUpdatingThread.resume();
		assertEquals(steps + 1, stepsAfter(34));
		GameUpdatingThread.kill();
		// kill ends the thread rather than pausing it, and join waits at most one second.
		Game.updatingThread().join(1000);
		assertFalse(Game.updatingThread().isAlive());
	}

	private void key(int action, int code) {
		game.activity.dispatchKeyEvent(new KeyEvent(action, code));
		Game.idle();
	}

	private void press(int code) {
		key(KeyEvent.ACTION_DOWN, code);
		key(KeyEvent.ACTION_UP, code);
	}

	@Test
	public void keysReachTheCoreWhilePlayingAndBackOffersToQuit() throws Exception {
		game = new Game();
		// Keys sent before play must not reach the core.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		assertTrue(Native.debugCommands.isEmpty());

		game.play();
		press(KeyEvent.KEYCODE_MENU);
		press(KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		// MENU sends only pause. Each DPAD key sends down then up, with f, b, l or r for up, down,
		// left and right.
		assertEquals(Arrays.asList("pause", "down f", "up f", "down b", "up b", "down l", "up l", "down r", "up r"),
				Native.debugCommands);

		press(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(G.mContext.getString(R.string.exit_text), shadowOf(dialog).getMessage());
		// The negative answer keeps the activity and starts nothing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Game.idle();
		assertFalse(game.activity.isFinishing());
		assertNull(shadowOf(game.activity).getNextStartedActivity());

		press(KeyEvent.KEYCODE_BACK);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle();
		// Finishing is not immediate, so this polls for up to 7 s.
		for (int i = 0; i < 700 && !game.activity.isFinishing(); i++) Thread.sleep(10);
		Intent home = shadowOf(game.activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		ActivityManager manager = (ActivityManager) game.activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Besides going home, the quit asks ActivityManager to kill the background processes of
		// the app's own package.
		assertEquals("juno.bts", shadowOf(manager).getBackgroundPackage());
		assertTrue(game.activity.isFinishing());
	}

	private static MotionEvent motion(int action, float[]... pointers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
		for (int i = 0; i < pointers.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// A pointer's third value is its id, and the first two are its x and y.
			properties[i].id = (int) pointers[i][2];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[i][0];
			coords[i].y = pointers[i][1];
		}
		// Pressure and size are 1 and everything else is zero; the pointer count follows the
		// arrays given.
		return MotionEvent.obtain(0, 0, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheCoreWithKindPositionAndPointerId() throws Exception {
		game = new Game().play();
		float[] first = { 10, 20, 3 };
		float[] second = { 30, 40, 7 };
		game.activity.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, first));
		// 0x100 puts pointer index 1 into the action, so the second finger is the one going down
		// or up.
		game.activity.dispatchTouchEvent(motion(MotionEvent.ACTION_POINTER_DOWN | 0x100, first, second));
		game.activity.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, new float[] { 11, 21, 3 }, new float[] { 31, 41, 7 }));
		game.activity.dispatchTouchEvent(motion(MotionEvent.ACTION_POINTER_UP | 0x100, first, second));
		game.activity.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, first));
		// Each touch reaches the core as kind, x, y and id, with 0 for down, 2 for move and 1 for
		// up. A move reports every pointer, while a pointer up reports only the finger at the
		// action index.
		assertEquals(Arrays.asList("0 10 20 3", "0 30 40 7", "2 11 21 3", "2 31 41 7", "1 30 40 7", "1 10 20 3"),
				Native.touches);
	}

	@Test
	public void lifecyclePausesResumesUnlessLockedStopsAndReleases() throws Exception {
		game = new Game().play();
		Sounds sounds = G.mSounds;
		game.controller.pause();
		assertTrue(Native.debugCommands.contains("suspend"));
		assertTrue(GameUpdatingThread.mThreadPaused);
		// Pause suspends the core, pauses the update thread and drops the GL handle that Graph
		// keeps.
		assertNull(Graph.gl);

		KeyguardManager keyguard = (KeyguardManager) game.activity.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		game.controller.resume();
		// Resume under the keyguard leaves the loop paused; only gaining window focus once
		// unlocked resumes it.
		assertTrue(GameUpdatingThread.mThreadPaused);
		shadowOf(keyguard).setinRestrictedInputMode(false);
		game.activity.onWindowFocusChanged(true);
		assertFalse(GameUpdatingThread.mThreadPaused);

		game.controller.pause().stop();
		// Stop releases the sound pool and marks the sounds unloaded, read here through the
		// instance captured before the pause.
		assertFalse((Boolean) ReflectionHelpers.getField(sounds, "mLoaded"));
		assertNull(ReflectionHelpers.getField(sounds, "mSoundPool"));
		Thread thread = Game.updatingThread();
		game.controller.destroy();
		// Destroy shuts the core down and lets the update thread end.
		assertFalse(Native.initialized);
		thread.join(1000);
		assertFalse(thread.isAlive());
		game = null;
	}

	@Test
	public void nativeCoreCallsDrawCopyAndDescribe() throws Exception {
		game = new Game();
		Graph.gl = null;
		// With Graph.gl null, setup and drawing must return without throwing.
		Graph.basicSetup();
		Graph.fillRect(0, 0, 1, 1);
		GLStandIn standIn = new GLStandIn();
		Graph.gl = standIn.gl;
		Graph.basicSetup();
		Graph.setScreenMatrix(480, 800);
		Graph.fillRect(1, 2, 3, 4);
		String calls = standIn.calls.toString();
		assertTrue(calls.contains("glEnable [" + javax.microedition.khronos.opengles.GL10.GL_BLEND + "]"));
		assertTrue(calls.contains("glViewport [0, 0, 480, 800]"));
		// A 480×800 screen gives an orthographic box centred on the origin: x from -240 to 240, y
		// from -400 to 400, depth from -1 to 100.
		assertTrue(calls.contains("glOrthof [-240.0, 240.0, -400.0, 400.0, -1.0, 100.0]"));
		// The values 5, 4 and 5121 are GL_TRIANGLE_STRIP, four indices and GL_UNSIGNED_BYTE, so
		// the rectangle is drawn as one strip.
		assertTrue(calls.contains("glDrawElements [5, 4, 5121, "));
		Graph.gl = null;

		JNIDataFiles.copyAllAssetFilesToLocal(game.activity);
		assertEquals(Arrays.asList("aos.jml", "aos.xmap", "aos_wave.jml"), sorted(game.activity.fileList()));
		assertEquals(LaunchTest.asset("aos.xmap").length, game.activity.openFileInput("aos.xmap").readAllBytes().length);
		// Deletion goes by file name ending, removing both .jml files and keeping the .xmap.
		JNIDataFiles.deleteLocalFiles(game.activity, ".jml");
		assertEquals(Arrays.asList("aos.xmap"), sorted(game.activity.fileList()));
		assertTrue(new File(JNIDataFiles.getLocalDir(game.activity), "aos.xmap").exists());
		// The system info has three slash-separated fields after Dev=, then the SDK level, which
		// is 35 here.
		assertTrue(G.getSystemInfo(), G.getSystemInfo().matches("Dev=.*/.*/.* SDK=35"));
	}

	private static List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
