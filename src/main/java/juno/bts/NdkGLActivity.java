/*
 * Hosts the game. onCreate sets up a portrait, full-screen window that stays awake, reads the
 * saved game string, registers the data directory with Native, and builds the banner and a GL
 * surface driven by NdkGLRenderer. It then loads sounds and sets mode LOAD, so the renderer's
 * first frame initializes the native side. Key and touch input reach Native mostly while the mode
 * is PLAY. Lifecycle callbacks pause, resume or tear down the GL view, sounds and
 * GameUpdatingThread. Native commands from this thread go through debug, which holds G.mSync0, the
 * lock the renderer also takes.
 */
package juno.bts;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import juno.game.MyConfigChooser;
import juno.game.Native;

public class NdkGLActivity extends Activity {

	/**
	 * Switches read only by onCreate. With these values the screen stays on, there is no title bar
	 * or status bar, and portrait is locked.
	 */
	private static final boolean ALLOW_SLEEP = false;
	private static final boolean SHOW_TITLE = false;
	private static final boolean SHOW_STATUS = false;
	private static final boolean ALLOW_ROTATION = false;
	private GLSurfaceView mGLSurfaceView;

	/**
	 * Runs a text command on the native side under G.mSync0, so it never overlaps the renderer's
	 * G.mSync0 sections, and returns the native result. For "back", onKeyDown treats a result of 1
	 * as a request for the exit dialog.
	 */
	public int debug(String s) {
		synchronized (G.mSync0) {
			return Native.debug(s);
		}
	}

	private void loadLastGameStat() {
	
		// The private "pref" file; a missing "key" gives the empty string, which the renderer
		// later hands to Native.loadFromString on its LOAD frame.
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		G.mLastSavedPref = pref.getString("key", "");
	}

	private void createAdMobView() {

		// With false the banner is built but not attached; it appears only once ad.showAd is
		// called.
		ad.init(this, false);
	}

	private void createGLView() {

		mGLSurfaceView = new GLSurfaceView(this);
		mGLSurfaceView.setEGLConfigChooser(new MyConfigChooser(5, 6, 5, 0, 0, 1, false, mGLSurfaceView));
		mGLSurfaceView.setRenderer(new NdkGLRenderer());
		// The view goes into the viewOpenGL container, so setContentView must already have run;
		// onCreate calls this after it.
		LinearLayout layout = (LinearLayout) (findViewById(R.id.viewOpenGL));
		layout.addView(mGLSurfaceView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// G.mContext is set to this activity here; dialogs, sounds and the renderer read it later.
		G.reset();
		G.mContext = this;
		ErrorReport.bind(this, ErrorReport.BUG_REPORT_APPLICATION_ID, null);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int keepScreenFlags = !ALLOW_SLEEP ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0;
		getWindow().addFlags(keepScreenFlags);

		// requestWindowFeature must run before setContentView, which is why all window setup comes
		// before the layout is inflated.
		if (ALLOW_ROTATION) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			if (!SHOW_TITLE) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			if (!SHOW_STATUS) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		loadLastGameStat();
    
		// The data directory is registered before the renderer's LOAD frame calls Native.init.
		Native.addPath(JNIDataFiles.getLocalDir(this));

		setContentView(R.layout.main);
		createAdMobView();
		createGLView();

		// Mode LOAD makes the first frame that has a surface run native initialization and then
		// switch to PLAY.
		G.mSounds.load();

        G.mode = G.Mode.LOAD;
        
	}

	/**
	 * Brings the home screen forward. It then makes ten passes, each waiting 500 ms and calling
	 * restartPackage on this package, about five seconds in all, before finishing the activity. An
	 * interrupted sleep is only logged and the loop goes on; a pass that ends the process stops
	 * the rest.
	 */
	private void tryKillMySelf() {

		Log.d("juno", "Home");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
	
		for (int i=0; i<10; i++) {
			
			Log.d("juno", "Wait");
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			Log.d("juno", "Kill");
	    	ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    	manager.restartPackage(getPackageName());
		}

		Log.d("juno", "Finish");
		finish();
	}

	private void tryKillMySelfDialog() {

		// Posted to G.mHandler so the dialog is built there and not on the caller's thread; it
		// uses G.mContext, the activity stored in onCreate.
		G.mHandler.post(new Runnable() {
			public void run() {

		        AlertDialog.Builder dlg = new AlertDialog.Builder(G.mContext);
		        
		        String title = G.mContext.getString(R.string.exit_title);
		        String msg = G.mContext.getString(R.string.exit_text);
		        String yes = G.mContext.getString(R.string.exit_yes);
		        String no = G.mContext.getString(R.string.exit_no);
		        
		        dlg.setTitle(title);
		        dlg.setMessage(msg);
		        dlg.setPositiveButton(yes,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,
		                            int whichButton) {
								// tryKillMySelf sleeps for about five seconds, so it runs off the UI thread.
								new Thread(new Runnable() {
									public void run() {
										tryKillMySelf();
									}
								}).start();
		                    }
		                });
		        
		        // The "no" button only dismisses the dialog.
		        dlg.setNegativeButton(no,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(
		                            DialogInterface dialog,
		                            int whichButton) {
		                    }
		                });
		        dlg.show();
			}
		});
	}

	boolean mFn = false;
	long mFnTime = 0;
	long mLastBackTime = 0;
	int mButtonPushCounter = 0;
	String mDebugCommand = "";
	
	/**
	 * Keys are forwarded only in PLAY mode. Back asks native code and shows the exit dialog when
	 * it answers 1, menu sends pause, and D-pad presses send "down" plus a direction letter. Every
	 * path returns false, reporting the key as not handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.d("juno", "onKeyDown: " + keyCode);

		if (G.mode == G.Mode.PLAY) {

			switch (keyCode) {

			case KeyEvent.KEYCODE_BACK:
				if (debug("back") == 1) {
					tryKillMySelfDialog();
				}
				break;
				
			case KeyEvent.KEYCODE_MENU:
				debug("pause");
			    break;
			    
			case KeyEvent.KEYCODE_DPAD_UP:
				debug("down f");
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				debug("down b");
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				debug("down l");
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				debug("down r");
				break;
			}
		}

		return false;
	}

	/**
	 * Sends the matching "up" command for D-pad releases in any mode, unlike onKeyDown, which
	 * checks for PLAY.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
    	case KeyEvent.KEYCODE_DPAD_UP:
    		debug("up f");
    		break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			debug("up b");
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			debug("up l");
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			debug("up r");
			break;
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// Returns false after forwarding in PLAY mode, and true in any other mode, where nothing
		// is sent.
		boolean consumed = true;
		
		if (G.mode == G.Mode.PLAY) {

	        int action = e.getAction();
	        // The pointer index sits in the action's upper bits. It is 0 for DOWN and UP, and for
	        // POINTER_DOWN or POINTER_UP it names the pointer that changed; for example, a second
	        // finger lifting gives 1.
	        int pointer_index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	        int event_id = action & MotionEvent.ACTION_MASK;
	        switch (event_id) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
	            // The first argument is 0 for a press, 1 for a release and 2 for a move; the
	            // pointer id stays fixed for one finger across events, while the index can shift.
	            Native.touch(0, e.getX(pointer_index), e.getY(pointer_index), e.getPointerId(pointer_index));
	            break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	            Native.touch(1, e.getX(pointer_index), e.getY(pointer_index), e.getPointerId(pointer_index));
	            break;
	        case MotionEvent.ACTION_MOVE:
	            // A move event carries all active pointers, so each one is reported with its own
	            // position and id.
	            for (int i=0; i<e.getPointerCount(); i++) {
	                Native.touch(2, e.getX(i), e.getY(i), e.getPointerId(i));
	            }
	            break;
	        default:
	            break;
	        }
	        consumed = false;
		}
        
		return consumed;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("juno", "onConfigurationChanged: " + newConfig.toString());
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.i("juno", "onPause");

		if (mGLSurfaceView != null) {
			mGLSurfaceView.onPause();
		}

		// With Graph.gl null, onDrawFrame does nothing until onSurfaceCreated or onSurfaceChanged
		// sets it again.
		Graph.gl = null;
		G.mSounds.pause();
		// The update thread and the native suspend are touched only in PLAY; in LOAD the renderer
		// has not yet started that thread.
		if (G.mode == G.Mode.PLAY) {
	        GameUpdatingThread.pause();
		    synchronized (G.mSync0) {
			    Native.debug("suspend");
			}
		}
	}

	/**
	 * Called from both onResume and onWindowFocusChanged(true), so it can run twice for one
	 * return. While the keyguard is up it does nothing, and the focus gain after unlocking does
	 * the work instead.
	 */
	private void resume() {

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean isDisplayLocked = keyguardManager.inKeyguardRestrictedInputMode();
		Log.i("juno", "isDisplayLocked=" + isDisplayLocked);
		if (!isDisplayLocked) {
			
			G.mSounds.resume();
			
			if (mGLSurfaceView != null) {
				mGLSurfaceView.onResume();
			}

			if (G.mode == G.Mode.PLAY) {
		    	GameUpdatingThread.resume();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i("juno", "onResume");
		
		resume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		Log.i("juno", "onWindowFocusChanged(" + hasFocus + ")");

		if (hasFocus) {
			resume();
		}
	}

	/**
	 * Sounds.unload clears its loaded flag, so the next resume builds a fresh SoundPool instead of
	 * resuming music. Unlike onPause, the update thread is paused here in any mode.
	 */
	@Override
	public void onStop() {
		super.onStop();

		Log.i("juno", "onStop");

		Graph.gl = null;
		G.mSounds.unload();
		GameUpdatingThread.pause();
	}

	/**
	 * Native.release runs first, then the same cleanup as onStop, except that the update thread is
	 * killed rather than paused.
	 */
	@Override
	public void onDestroy() {

		Log.i("juno", "onDestroy");

		super.onDestroy();
		Native.release();

		Graph.gl = null;
		G.mSounds.unload();
		GameUpdatingThread.kill();
	}
}
