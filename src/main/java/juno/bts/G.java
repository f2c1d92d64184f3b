/*
 * Holds process-wide state and helpers shared by the game's Java side. This covers timing and BGM
 * loop constants, the UI handler, two locks taken by the update thread, the load mode, the sound
 * object and the context. reset returns the mutable fields to their starting values. The helpers
 * read audio settings, look up raw resources, post toasts and load an asset as bytes. Every helper
 * that touches mContext needs it set first, since none of them checks it for null.
 */
package juno.bts;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import juno.game.Native;

public class G {

	// FPS
	public static final int FPS = 30;
	
	public static final boolean COPY_ASSET_FILES = false;
	
	// BGM seek
	public static final int BGM_SEEK_OFFSET_MSEC = 0;
	public static final int BGM_LOOP_START_MSEC = 7550;
	public static final int BGM_LOOP_END_MSEC = 15550;

	// mutex
	public static final Handler mHandler = new Handler();
	/**
	 * The update thread takes mSync0 and then mSync1 around each native step; other code that
	 * takes both locks needs the same order to avoid deadlock.
	 */
	public static final Object mSync0 = new Object();
	public static final Object mSync1 = new Object();
	
	// show progress dialog
	public static final boolean PROGRESSDIALOG = true;
	public static boolean mDisplayFormatChooserMached = false;

	// internal state machine
	public static enum Mode { INIT, LOAD, PLAY }	
	public static Mode mode = Mode.INIT;

	// sounds
	public static String mLastSavedPref = "";
	public static Sounds mSounds = new Sounds();
	public static Context mContext = null;

	/**
	 * Replaces mSounds with a new Sounds rather than clearing it, and drops the context, so
	 * helpers that use mContext can't be called until it is set again.
	 */
	public static void reset() {
		mode = Mode.INIT;
		mLastSavedPref = "";
		mSounds = new Sounds();		
		mContext = null;
		mDisplayFormatChooserMached = false;
	}
	
	// System info
	public static String getSystemInfo() {
		return String.format("Dev=%s/%s/%s SDK=%s", 
				Build.DEVICE, 
				Build.PRODUCT, 
				Build.BRAND, 
				Build.VERSION.SDK_INT);
	}
	
	// helpers
	
	public static float getCurrentVolume() {
		AudioManager audio = (AudioManager) G.mContext.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Maps the music stream level to the range 0..1; for example, level 7 of a maximum 15
		// gives about 0.47.
		return (float)vol / (float)max; 
	}
	
	public static int getRawResourceIdByName(String x) {
		String pkgName = mContext.getPackageName();
		// Returns 0 when no raw resource has that name, as getIdentifier does.
		return mContext.getResources().getIdentifier(x, "raw", pkgName);
	}

	public static boolean isVolumeAlmostZero() {
		return false;
	}

	public static boolean isSilentMode() {
		AudioManager audio = (AudioManager) G.mContext.getSystemService(Context.AUDIO_SERVICE);
		int mode = audio.getRingerMode();
		Log.d("juno", "getRingerMode() --> " + mode);
		boolean ret = false;
		// Vibrate mode counts as silent; any other ringer mode leaves the result false.
		switch(mode) {
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_VIBRATE:
			ret = true;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			break;
		}
		return ret;
	}

	public static void toastShort(final int text_id) {
		// Posted to the handler so it can be called from the update thread; the string is resolved
		// only when the toast runs.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext,
						mContext.getString(text_id),
						Toast.LENGTH_SHORT).show();				
			}
		});
	}

	public static String getDotLeft(String s) {
		// Splits on literal dots: "bgm.ogg" gives "bgm", a name with no dot is returned whole, and
		// "." splits to an empty array, which gives "".
		String[] t = s.split("\\.");
		if(t.length > 0) {
			return t[0];
		}
		else {
			return "";
		}
	}
	
	public static int toint(String s) {
		// Any unparsable input, including null or an out-of-range value such as "3000000000",
		// yields 0.
		int i = 0;
		try {
			i = Integer.parseInt(s);
		}
		catch(NumberFormatException ex) {}
		return i;
	}
	
	/**
	 * Holds the bytes of a loaded asset, the name it was opened under and its length.
	 */
	public static class Data {
		public byte[] mBuf = null;
		public String mKey = null;
		public int mSize = 0;
	}
	
	/**
	 * Asks the native side for the asset's stored name and opens it under the resource/ asset
	 * folder; returns null when the asset can't be opened or read.
	 */
	public static Data getFileBinary(String orig_file_name) {
		InputStream is = null;
		String key = null;
		
		if(is == null) { // resource/(actual file name)
			String src = "";
			try {
				src = Native.getActualFileName(orig_file_name);
				Log.v("juno", "Encrypt file name: " + orig_file_name + " --> " + src);
				is = mContext.getAssets().open("resource/" + src);
				// The stored name travels with the bytes as the key.
				key = src;
				Log.v("juno", "getFileBinary open: " + src + "(cr)");
			} catch (IOException e) {
				is = null;
				Log.v("juno", "failed to open: " + src + ": Exception: " + e.toString());
			}
		}
		
		if(is == null) {
			Log.w("juno", "no file named: " + orig_file_name);
			return null;
		}
		
		Data d = null;
		try {
			// The buffer is sized by available() and filled by a single read call.
			int size = is.available();
			d = new Data();
			d.mBuf = new byte[size];
			d.mKey = key;
			d.mSize = size;
			is.read(d.mBuf);
			is.close();
		} catch (IOException e) {
			Log.e("juno", "sendImageData", e);
			return null;
		}
		
		return d;
	}
	
}
