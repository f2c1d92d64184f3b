/*
 * Runs the device vibrator for the given milliseconds, through the context held in G.
 */
package juno.game;

import android.content.Context;
import android.os.Vibrator;

import juno.bts.G;

public class Vibration {

	public static void start(int msec) {
		Vibrator vibrator = (Vibrator) G.mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(msec);
	}
}
