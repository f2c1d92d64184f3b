package juno.bts;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import juno.game.GLStandIn;
import juno.game.Native;

/**
 * Starts NdkGLActivity as the host does and drives the renderer that it set on its own
 * GLSurfaceView through the GL stand-in, as the GL thread would (under Robolectric it never does).
 */
class Game {

	final ActivityController<NdkGLActivity> controller = Robolectric.buildActivity(NdkGLActivity.class);
	final NdkGLActivity activity = controller.setup().get();
	final GLSurfaceView view = (GLSurfaceView) ((ViewGroup) activity.findViewById(R.id.viewOpenGL)).getChildAt(0);
	/**
	 * Read from GLSurfaceView's private mRenderer field, so this depends on that field's name.
	 */
	final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
	final GLStandIn gl = new GLStandIn();

	/** A new surface, then the LOAD frame that starts the game. */
	Game play() {
		renderer.onSurfaceCreated(gl.gl, null);
		// The tests expect Native.width and Native.height to be 480 and 800.
		renderer.onSurfaceChanged(gl.gl, 480, 800);
		frame();
		return this;
	}

	/** One frame, then the UI thread runs what the frame posted. */
	void frame() {
		renderer.onDrawFrame(gl.gl);
		// Runs the main-looper tasks that the frame posted.
		idle();
	}

	/** The game core posts a message, and the next frame handles it. */
	void post(String msg) {
		Native.postMessage(msg);
		frame();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Thread updatingThread() {
		// This is null until the update thread is started, so finish() checks it.
		return ReflectionHelpers.getStaticField(GameUpdatingThread.class, "mMainRun");
	}

	/** Pauses, stops and destroys the activity, and waits for its update thread to end. */
	void finish() throws InterruptedException {
		controller.pause().stop().destroy();
		Thread thread = updatingThread();
		// A bounded wait, so a thread that never ends cannot hang the run.
		if (thread != null) thread.join(2000);
	}
}
