/*
 * Drains text messages queued by the native game and acts on them on the Java side. process pops
 * messages until it gets an empty one, splits each on spaces and passes it to msgproc. msgproc
 * offers each message to G.mSounds first, then dispatches on the first word to dialogs, ads,
 * toasts, tweets, web pages, vibration, state saving or image loading. Dialogs, toasts, tweets and
 * page visits are posted to G.mHandler, and every branch that reaches the UI uses G.mContext.
 */
package juno.bts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import juno.game.Native;
import juno.game.Vibration;

public class Messages {

	/**
	 * The dialog's Yes opens the store page from R.string.url_market; No only closes the dialog.
	 */
	private static void showGetFullVersionDialog(final int textResId) {
		Log.d("juno", "showGetFullVersionDialog");
		G.mHandler.post(new Runnable() {
			public void run() {

				AlertDialog.Builder dlg = new AlertDialog.Builder(G.mContext);
				String title = G.mContext.getString(R.string.msg_title);
				String msg = G.mContext.getString(textResId);
				String yes = G.mContext.getString(R.string.msg_yes);
				String no = G.mContext.getString(R.string.msg_no);
				
				dlg.setTitle(title);
				dlg.setMessage(msg);
				dlg.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						visitToAndroidMarket();
					}
				});
				dlg.setNegativeButton(no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {						
					}
				});
				dlg.show();
			}
		});
	}

	private static void visitToWebSite(final String url) {
		G.mHandler.post(new Runnable() {
			@Override
			public void run() {
				// ACTION_VIEW lets the system choose an app to open the URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				G.mContext.startActivity(intent);
			}
		});
	}
	
	private static void visitToOfficialWebSite() {
		visitToWebSite(G.mContext.getString(R.string.url_home));
	}

	private static void visitToAndroidMarket() {
		visitToWebSite(G.mContext.getString(R.string.url_market));		
	}
	
	/**
	 * Expects the command followed by five numbers; any word that isn't a number becomes 0.
	 */
	private static void tweetMessage(final String[] args) {
		G.mHandler.post(new Runnable() {
			@Override
			public void run() {
				Twitter.tweet(G.mContext,
						G.toint(args[1]), 
						G.toint(args[2]), 
						G.toint(args[3]), 
						G.toint(args[4]), 
						G.toint(args[5]));
			}
		});
	}
	
	
	/**
	 * The native side receives the raw bytes with the asset's stored name as the key; nothing is
	 * sent if the file can't be loaded.
	 */
	public static void sendPrefData(String originalName, int pref_id) {
		G.Data data = G.getFileBinary(originalName);
		if(data != null) {
			Log.d("juno", "sendPrefData: " + originalName + " Key: " + data.mKey);
			Native.loadPrefFromBinary(pref_id, data.mBuf, data.mSize, data.mKey);
		}
	}

	private static void sendImageData(String originalName, int image_id) {
		G.Data data = G.getFileBinary(originalName);
		if(data != null) {
			Log.d("juno", "sendImageData: " + originalName + " Key: " + data.mKey);
			Native.loadImageFromBinary(image_id, data.mBuf, data.mSize, data.mKey);
		}
	}

	private static void msgproc(String[] args) {
		// A message that the sound object handles is consumed there and goes no further.
		if(G.mSounds.message(args)) return;

		if(args[0].equals("getfullversion")) {
			showGetFullVersionDialog(R.string.msg_text_player);
		}
		else if(args[0].equals("ad")) {
			// Matched on the second word; any other value is ignored.
			if(args[1].equals("show")) {
				ad.showAd();
			}
			if(args[1].equals("hide")) {
				ad.hideAd();
			}
		}
		else if(args[0].equals("backmsg")) {
			G.toastShort(R.string.back);
		}
		else if(args[0].equals("levelmsg")) {
			showGetFullVersionDialog(R.string.msg_text_level);
		}
		else if(args[0].equals("endtrialmsg")) {
			showGetFullVersionDialog(R.string.msg_text_endtrial);
		}
		else if(args[0].equals("selstagemsg")) {
			showGetFullVersionDialog(R.string.msg_text_selstage);
		}
		else if(args[0].equals("tweet5")) {
			tweetMessage(args);
		}
		else if(args[0].equals("website")) {
			visitToOfficialWebSite();
		}
		else if(args[0].equals("vibrate")) {
			// The count is in game frames; for example, 15 frames at 30 FPS gives 15*1000/30 = 500
			// ms.
			int frames = G.toint(args[1]);
			int msec = frames * 1000 / G.FPS;
			Vibration.start(msec);
		}
		else {

			// Stores the native state string under "key" in the "pref" preferences, written
			// synchronously by commit.
			if(args[0].equals("save")) {
				SharedPreferences pref = G.mContext.getSharedPreferences("pref",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor e = pref.edit();
				e.putString("key", Native.saveToString());
				e.commit();
				Log.d("juno", "save state");
			}

			if(args[0].equals("getimage")) {
				String originalFileName = args[1];
				int image_id = G.toint(args[2]);
				sendImageData(originalFileName, image_id);
			}

		}
	}

	public static void process() {
		// An empty string ends the loop, so one call drains the whole queue.
		String msg = Native.popMessage();
		while(msg.length() > 0) {
			Log.v("juno", "message: " + msg);
			// A plain single-space split: "vibrate 15" becomes ["vibrate","15"], words can't
			// contain spaces, and two spaces in a row produce an empty word.
			String[] args = msg.split(" ");
			msgproc(args);
			msg = Native.popMessage();
		}
	}

}
