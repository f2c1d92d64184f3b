package juno.bts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import juno.game.Native;

/**
 * The start, not part of the plain test run: mvn -q test -Dtest=Start. Builds NdkGLActivity as
 * the host does, gives its renderer a surface and draws frames until the game plays, with the
 * app's log on the console.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Sends the app's log to the console.
		ShadowLog.stream = System.out;
		Game game = new Game();
		game.play();
		// Draws up to 30 frames until the game plays and the update thread runs, then one more
		// frame.
		for (int i = 0; i < 30 && (G.mode != G.Mode.PLAY || !Game.updatingThread().isAlive()); i++) {
			game.frame();
		}
		game.frame();
		System.out.println("game: mode " + G.mode + ", update thread "
				+ (Game.updatingThread().isAlive() ? "running" : "stopped") + ", version " + Native.version
				+ ", " + Native.width + "x" + Native.height);
		game.finish();
	}
}
