/*
 * Drives the game from the GL thread. The surface callbacks store the GL handle and size in Graph
 * and raise flags under G.mSync0. onDrawFrame does nothing until Graph.gl is set. In LOAD it sends
 * three preference files, initializes native code with the app version, restores the saved game,
 * starts GameUpdatingThread and switches to PLAY. In PLAY it replays any pending init or resize
 * before drawing, so surface changes made between frames reach native code on the next frame.
 */
package juno.bts;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import juno.game.Native;

public class NdkGLRenderer implements GLSurfaceView.Renderer {

	private boolean mSurfaceCreated = false;
	private boolean mSurfaceChanged = false;
	/**
	 * Kind codes passed with each file name to Messages.sendPrefData.
	 */
	static final int aosPREF_GAME = 0;
	static final int aosPREF_MAP = 1;
	static final int aosPREF_WAVE = 2;
	
	private void showMessage() {
		
        G.mHandler.post(new Runnable() {
	        public void run() {
	    		AlertDialog.Builder dlg = new AlertDialog.Builder(G.mContext);
	    		dlg.setTitle(G.mContext.getString(R.string.display_warning_title));
	    		dlg.setMessage(G.mContext.getString(R.string.display_warning_text));
	    		dlg.setPositiveButton("OK", null);
	    		dlg.show();
			}
		});
	}
	
	public void onDrawFrame(GL10 gl) {

		if (Graph.gl != null) {

			// Posts the display warning once and then sets the flag, so later frames skip it.
			if (!G.mDisplayFormatChooserMached) {
				showMessage();
				G.mDisplayFormatChooserMached = true;
			}

			switch (G.mode) {
			case LOAD:
				synchronized (G.mSync0) {
					
					Messages.sendPrefData("aos.jml", aosPREF_GAME);
					Messages.sendPrefData("aos.xmap", aosPREF_MAP);
					Messages.sendPrefData("aos_wave.jml", aosPREF_WAVE);

					// If the package lookup fails, ver stays empty and Native.init still runs.
					int initFlag = 0;
					String ver = "";
					try {
						PackageInfo pinfo = G.mContext.getPackageManager()
								.getPackageInfo(G.mContext.getPackageName(), PackageManager.GET_META_DATA);
						ver = pinfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
					}
					Native.init(initFlag, ver);
					Native.loadFromString(G.mLastSavedPref);
					
					// The update thread starts and the mode turns to PLAY inside the lock, so the
					// next frame takes the PLAY branch.
					GameUpdatingThread.start();
					G.mode = G.Mode.PLAY;

					if (G.isSilentMode()) {
						G.toastShort(R.string.silent);
					}
				}
				break;
			case PLAY:
			    synchronized (G.mSync0) {
					// onSurfaceCreated raises both flags, so after a new surface native code gets
					// initGL and then resize, in that order, on the next frame.
					if (mSurfaceCreated) {
						Log.i("juno", "aosInitGL");
						Native.initGL();
						mSurfaceCreated = false;
					}
				}

				synchronized (G.mSync0) {
					if (mSurfaceChanged) {
						Log.i("juno", String.format("aosResize %dx%d", Graph.glWidth, Graph.glHeight));
						Native.resize(Graph.glWidth, Graph.glHeight);
						mSurfaceChanged = false;
					}
				}

				// Drawing and message processing take G.mSync1 rather than G.mSync0, the lock the
				// setup steps above use.
				synchronized (G.mSync1) {
					Native.draw();
					Messages.process();
				}
				break;
			default:
				break;
			}
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {

		synchronized (G.mSync0) {
			Log.i("juno", String.format("onSurfaceChanged %dx%d", width, height));
			Graph.gl = gl;
			Graph.glWidth = width;
			Graph.glHeight = height;
			mSurfaceChanged = true;
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		synchronized (G.mSync0) {

			int[] values = new int[] { 0, 0, 0, 0, 0, 0, 0 };  
        
			gl.glGetIntegerv(GL10.GL_RED_BITS,     values, 0);
			gl.glGetIntegerv(GL10.GL_GREEN_BITS,   values, 1);
			gl.glGetIntegerv(GL10.GL_BLUE_BITS,    values, 2);
			gl.glGetIntegerv(GL10.GL_ALPHA_BITS,   values, 3);
			gl.glGetIntegerv(GL10.GL_DEPTH_BITS,   values, 4);
			gl.glGetIntegerv(GL10.GL_STENCIL_BITS, values, 5);
			Log.i("juno", String.format("onSurfaceCreated: R%d G%d B%d A%d Z%d S%d",
					values[0], values[1], values[2], values[3], values[4], values[5]));

			Graph.gl = gl;
			// Raising mSurfaceChanged as well makes a resize with the stored Graph size follow
			// initGL, even before onSurfaceChanged runs.
			mSurfaceCreated = true;
			mSurfaceChanged = true;
		}
	}
}
