/*
 * Plays game audio in response to text commands. message dispatches on args[0] to one-shot effects
 * from a SoundPool, to two looping effect slots each backed by its own MediaPlayer, and to music
 * through MediaPlayerDouble. load and unload create and release the pool, and mLoaded records
 * which ran last, so resume either resumes the music or reloads. Each play path is skipped when
 * the volume is almost zero or silent mode is on; the stop paths always run.
 */
package juno.bts;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class Sounds  {
	
	/**
	 * For each slot, the raw resource id now looping, or -1 when the slot is empty;
	 * cmdPlayLoopingSE compares against it to avoid restarting the same sound.
	 */
	private int[] mLoopingSoundResourceIds = new int [] { -1,-1 };
	private MediaPlayerDouble mBGM = null;
	private MediaPlayer[] mSEPlayer = new MediaPlayer[] { null, null };

	private SoundPool mSoundPool = null;
	/**
	 * Maps a resource name to its SoundPool sample id. It is cleared whenever the pool goes,
	 * because sample ids belong to one pool.
	 */
	private HashMap<String, Integer> mLoadedSounds = new HashMap<String, Integer>();
	private boolean mLoaded = false;

	public Sounds() {
	}

	/**
	 * Plays a sample once its load succeeds (status 0), but only if sp is still the current pool
	 * and sound is not muted.
	 */
	public void onLoadComplete(SoundPool sp, int sid, int status) {
		
		if (status == 0 && !G.isVolumeAlmostZero() && !G.isSilentMode()){
			float vol = G.getCurrentVolume();
			if (mSoundPool != null && mSoundPool == sp) {
				mSoundPool.play(sid, vol, vol, 0, 0, 1);
			}
		}
	}

	public void load() {
		
		// Releasing first keeps at most one pool alive; the new pool mixes up to 10 streams at
		// once.
		unload();
		
		mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		mLoaded = true;
	}

	public void unload() {
		
		mLoadedSounds.clear();
		
		if (mBGM != null) {
		  mBGM.stop();
		  mBGM = null;
		}
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		
		mLoaded = false;
	}

	public void pause() {
		cmdStopLoopingSE(0);
		cmdStopLoopingSE(1);
		if (mBGM != null) mBGM.pause();
	}
	
	/**
	 * After unload, mLoaded is false, so this builds a new pool; music is not restarted because
	 * unload dropped it.
	 */
	public void resume() {
		if (mLoaded) {
			if (mBGM != null) mBGM.resume();
		}
		else {
			load();
		}
	}

	public void stopAll() {
		cmdStopLoopingSE(0);
		cmdStopLoopingSE(1);
		cmdStopBGM();
	}
	
	/**
	 * Returns false when args[0] matches no command. "bgm" reads args[1] and args[2], while the
	 * other play commands read args[1], so those entries must exist.
	 */
	public boolean message(String[] args) {
		
		boolean can_process = true;
	
		if (args[0].equals("bgm")) {
			cmdPlayBgm(args[1], args[2]);
		}
		else if (args[0].equals("se")) {
			cmdSe(args[1]);
		}
		else if (args[0].equals("loopse")) {
			cmdPlayLoopingSE(args[1],0);
		}
		else if (args[0].equals("loopse2")) {
			cmdPlayLoopingSE(args[1],1);
		}
		else if (args[0].equals("stoploopse")) {
			cmdStopLoopingSE(0);
		}
		else if (args[0].equals("stoploopse2")) {
			cmdStopLoopingSE(1);
		}
		else if (args[0].equals("stopse")) {
			cmdStopLoopingSE(0);
			cmdStopLoopingSE(1);
		}
		else if (args[0].equals("stopall")) {
			stopAll();
		}
		else {
			can_process = false;
		}
		return can_process;
	}
	
	private void cmdSe(String filename) {
		
		if (mSoundPool != null && !G.isVolumeAlmostZero() && !G.isSilentMode()) {
			final String res_name = G.getDotLeft(filename);
			// The first request for a name loads the sample and hands playback to a retry thread;
			// later requests play the cached id at once.
			if (mLoadedSounds.containsKey(res_name)) {
				int sid = mLoadedSounds.get(res_name);
				float vol = G.getCurrentVolume();
				mSoundPool.play(sid, vol, vol, 0, 0, 1);
			}
			else {
				final int rid = G.getRawResourceIdByName(res_name);
				final int sid = mSoundPool.load(G.mContext, rid, 1);
				mLoadedSounds.put(res_name, sid);
				final SoundPool pool = mSoundPool;

				// ロード中だとほぼ確実に鳴らなくなるので後で鳴らしてみる
				Thread thread = new Thread( new Runnable() {
					public void run() {
					    float vol = G.getCurrentVolume();
					    long t = System.currentTimeMillis();
					    // A just-loaded sample usually fails to play, so this retries every 50 ms
					    // for about one second, stopping early if the pool is released or replaced.
					    while (mSoundPool == pool && pool.play(sid, vol, vol, 0, 0, 1) == 0) {
					      try{
					    	  Thread.sleep(50);
					      } catch( InterruptedException e ){
					    	  Log.i("juno", "InterruptedException");
					      }
					      if (1000 < System.currentTimeMillis() - t) break;
					    }
					}
					});
				thread.start();
			}
		}
	}

	private void cmdStopLoopingSE(int i) {

		// Clearing the id first means the next play request for this slot always builds a new
		// player.
		mLoopingSoundResourceIds[i] = -1;
		if (mSEPlayer[i] != null) {
			mSEPlayer[i].stop();
			mSEPlayer[i].release();
			mSEPlayer[i] = null;
		}
	}
	
	private void cmdPlayLoopingSE(String name, int i) {

		if (mSoundPool != null && !G.isVolumeAlmostZero() && !G.isSilentMode()) {
			// Only slots 0 and 1 exist; a higher index is logged and ignored.
			if(i >= 2){
				Log.e("juno","sound.cmdSe2 out of loop slot: " + i);
			}
			else{
				String new_res_name = G.getDotLeft(name);
				int new_res_id = G.getRawResourceIdByName(new_res_name);
				int playing_sound_res_id = mLoopingSoundResourceIds[i];
				// When the same sound is already in this slot, it restarts from the beginning only
				// if it has stopped; if it is still playing it is left alone.
				if (playing_sound_res_id == new_res_id) {
					if (mSEPlayer[i] != null && !mSEPlayer[i].isPlaying()) {
						mSEPlayer[i].seekTo(0);
						mSEPlayer[i].setLooping(true);
						mSEPlayer[i].start();
					}
				}
				else {
					cmdStopLoopingSE(i);
					// MediaPlayer.create returns null on failure; the slot then stays empty with
					// id -1, so the next request tries again.
					mSEPlayer[i] = MediaPlayer.create(G.mContext, new_res_id);
					if (mSEPlayer[i] != null) {
						mSEPlayer[i].seekTo(0);
						mSEPlayer[i].setLooping(true);
						mSEPlayer[i].start();
						
						mLoopingSoundResourceIds[i] = new_res_id;
					}
				}
			}
		}
	}
	
	private void cmdPlayBgm(String name, String loop) {
		
		// While muted, this returns at once, so the current music is neither stopped nor replaced.
		if (!G.isVolumeAlmostZero() && !G.isSilentMode()) {
			if (mBGM != null) {
		 		mBGM.stop();
		 		mBGM = null;
			}

			final String n = G.getDotLeft(name);
			// The name "select" builds its player from two resources, select_a and select_b; any
			// other name passes 0 as the second.
			if (n.equals("select")) {
			  mBGM = new MediaPlayerDouble(G.mContext, R.raw.select_a, R.raw.select_b);
			}else{
		      final int rid = G.getRawResourceIdByName(n);
		      mBGM = new MediaPlayerDouble(G.mContext, rid, 0);
			}
		}
	}
	
	private void cmdStopBGM() {
		if (mBGM != null) {
		  mBGM.stop();
		  mBGM = null;
		}
	}
}
