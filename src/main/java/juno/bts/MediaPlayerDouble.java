/*
 * Plays background music as an intro that runs once, followed by a looping track. The intro starts
 * itself when its seek to 0 completes; when it finishes, it starts the loop player and releases
 * itself. mPaused records which player was playing at pause time so that resume restarts only that
 * one. A resource id of 0 or less leaves that player null.
 */
package juno.bts;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class MediaPlayerDouble  implements MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {
	
	private MediaPlayer mIntroPlayer = null;
	private MediaPlayer mLoopPlayer = null;
	/**
	 * 0 means nothing is paused, 1 the intro and 2 the loop; if both were playing, the loop wins.
	 */
	private int mPaused = 0;
	
	public MediaPlayerDouble(Context context, int res_intro, int res_loop) {

		if(res_intro > 0) {
			mIntroPlayer = MediaPlayer.create(context, res_intro);
			if(mIntroPlayer != null) {
				mIntroPlayer.setOnSeekCompleteListener(this);
				mIntroPlayer.setOnCompletionListener(this);
				mIntroPlayer.setLooping(false);
				// Starting is deferred to onSeekComplete, so playback begins only after the seek
				// has finished.
				mIntroPlayer.seekTo(0);
			}
		}

		if(res_loop > 0) {
			mLoopPlayer = MediaPlayer.create(context, res_loop);
			if(mLoopPlayer != null) {
				mLoopPlayer.setLooping(true);
				// The loop player is prepared but not started; only the intro's completion starts
				// it.
				mLoopPlayer.seekTo(0);
			}
		}
		
		mPaused = 0;
	}

	private String getErrorMessage(Exception e) {
		String s = "";
		if(e == null) return s;
		// Prefers the localized message, then the plain message, and otherwise returns an empty
		// string, so callers always get a non-null string.
		s = e.getLocalizedMessage();
		if(s != null) return s;
		s = e.getMessage();
		if(s != null) return s;
		return "";
	}
	
	public void pause() {
		
		if(mIntroPlayer != null) {
			if(mIntroPlayer.isPlaying()) {
				try {
					mIntroPlayer.pause();
				} catch (IllegalStateException e) {
					Log.e("juno", getErrorMessage(e));
				}
				mPaused = 1;
			}
		}
		
		if(mLoopPlayer != null) {
			if(mLoopPlayer.isPlaying()) {
				try {
					mLoopPlayer.pause();
				} catch (IllegalStateException e) {
					Log.e("juno", getErrorMessage(e));
				}
				mPaused = 2;
			}
		}
	}
	
	public void resume() {
		
		if(mIntroPlayer != null) {
			if(mPaused == 1) {
				try {
					mIntroPlayer.start();
				} catch (IllegalStateException e) {
					Log.e("juno", getErrorMessage(e));
				}
			}
		}
		
		if(mLoopPlayer != null) {
			if(mPaused == 2) {				
				try {
					mLoopPlayer.start();
				} catch (IllegalStateException e) {
					Log.e("juno", getErrorMessage(e));
				}
			}
		}
		
		// Cleared even when nothing restarted, so a second resume does nothing.
		mPaused = 0;
	}
	
	public void stop() {
		
		if(mIntroPlayer != null) {
			try {
				mIntroPlayer.stop();
				mIntroPlayer.release();
			} catch (IllegalStateException e) {
				Log.e("juno", getErrorMessage(e));
			}
			// Nulling the field makes later pause, resume and stop calls skip this player.
			mIntroPlayer = null;
		}
		
		if(mLoopPlayer != null) {
			try {
				mLoopPlayer.stop();
				mLoopPlayer.release();
			} catch (IllegalStateException e) {
				Log.e("juno", getErrorMessage(e));
			}
			mLoopPlayer = null;
		}
		
		mPaused = 0;
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == mIntroPlayer) {
			try {
				mIntroPlayer.start();
			} catch (IllegalStateException e) {
				Log.e("juno", getErrorMessage(e));
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Hands over to the loop, then releases the intro and nulls it, so pause and resume
		// afterwards handle the loop alone.
		if (mp == mIntroPlayer) {
			if (mLoopPlayer != null) {
				try {
					mLoopPlayer.start();
				} catch (IllegalStateException e) {
					Log.e("juno", getErrorMessage(e));
				}
			}
			
			if (mIntroPlayer != null) {
				try {
					mIntroPlayer.stop();
					mIntroPlayer.release();
				} catch (IllegalStateException e) {
					Log.e("juno", getErrorMessage(e));
				}
			}

			mIntroPlayer = null;
		}
	}

}
