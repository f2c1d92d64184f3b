/*
 * Runs the native game step on a background thread at about G.FPS steps per second, holding both G
 * locks during each step. Static flags shared with other threads start, pause, resume and stop the
 * loop. The loop idles in 100 ms naps while it is paused or while Graph.gl is null.
 */
package juno.bts;

import android.os.SystemClock;
import android.util.Log;

import juno.game.Native;

public class GameUpdatingThread  implements Runnable {
	
	private static final boolean SLEEP = true;
	
	/**
	 * Volatile so the loop sees changes made on other threads; the value is true until start()
	 * clears it.
	 */
	public static volatile boolean mThreadPaused = true;
	public static volatile boolean mThreadKill = false;
	private static Thread mMainRun = null;
	private long mNext = 0;
	
	///////////////////////////////// interface
	
	public static void start() {
		// Both flags are cleared before the thread starts, so it begins stepping at once.
		mThreadKill = false;
		mThreadPaused = false;
		mMainRun = new Thread(new GameUpdatingThread());
		Log.d("juno", "GameUpdatingThread.start");
		mMainRun.start();
	}
	
	public static void pause() {
		mThreadPaused = true;
	}

	public static void resume() {
		mThreadPaused = false;
	}
	
	public static void kill() {
		mThreadKill = true;
	}

	///////////////////////////////// internal
	
	private void stepOnce() {
		synchronized(G.mSync0) {
			synchronized(G.mSync1) {
				Native.step();
			}
		}
	}
	
	private void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Log.d("juno", "GameUpdatingThread.run");
		
		while(!mThreadKill) {
			
			if(Graph.gl == null) {
				sleep(100);
				continue;
			}
			
			if(mThreadPaused) {
				sleep(100);
				continue;
			}
			
			long curr = SystemClock.elapsedRealtime();
			if(mNext < curr) {
				// Steps are 33 ms apart (1000/G.FPS, rounded down), giving about G.FPS steps per second.
				mNext = curr + 1000/G.FPS;
				stepOnce();
			}
			
			// Naps for 1 ms only when more than 5 ms remain before the next step, so the loop
			// spins close to each deadline.
			if((SystemClock.elapsedRealtime() + 5) < mNext) {
				if(SLEEP) {
					sleep(1);
				}
			}
			
		}
		
	}

}
