/*
 * Runs a first launch that has a saved state and checks the window flags, portrait orientation and
 * the files path handed to Native. It then checks that the first frames move G.mode from LOAD to
 * PLAY after giving the core the three bundled game files, the data version and the saved state,
 * and after starting the update thread.
 */
package juno.bts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import juno.game.Native;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Reads a file from the assets' resource folder whole, to use as the expected bytes of what
	 * the launch hands the core.
	 */
	static byte[] asset(String name) throws Exception {
		InputStream in = G.mContext.getAssets().open("resource/" + name);
		return in.readAllBytes();
	}

	@Test
	public void launchReachesPlayWithDataVersionAndSavedState() throws Exception {
		// Written before the activity is built, so the launch finds it as the saved state.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0)
				.edit().putString("key", "steps=7").commit();
		Game game = new Game();
		int flags = game.activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.activity.getRequestedOrientation());
		assertEquals(game.activity.getFilesDir() + "/", Native.path);
		assertEquals(G.Mode.LOAD, G.mode);

		game.play();
		assertEquals(G.Mode.PLAY, G.mode);
		assertArrayEquals(asset("aos.jml"), Native.prefs.get(NdkGLRenderer.aosPREF_GAME));
		assertArrayEquals(asset("aos.xmap"), Native.prefs.get(NdkGLRenderer.aosPREF_MAP));
		assertArrayEquals(asset("aos_wave.jml"), Native.prefs.get(NdkGLRenderer.aosPREF_WAVE));
		assertEquals("1.0", Native.version);
		assertEquals("steps=7", Native.loadedState);
		assertTrue(Game.updatingThread().isAlive());

		game.post("backmsg");
		assertEquals(1, Native.initGLCount);
		assertEquals(480, Native.width);
		assertEquals(800, Native.height);
		assertTrue(game.gl.calls.toString().contains("glDrawElements"));
		assertEquals("", Native.popMessage());
		game.finish();
	}
}
