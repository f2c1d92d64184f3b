/*
 * Builds a score message from the tweet_format string, URL-encodes it and opens the tweet intent
 * page in a browser. Tank and level indices 0 to 2 map to fixed names, and any other value gives
 * an empty name. The stage is shown one-based, so stage 0 appears as 1.
 */
package juno.bts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Twitter {

	public static void tweet(Context context, int tank, int stage, int maxCombo, int score, int level) {

		String tankName = "";
		switch (tank) {
		case 0: tankName = "SWORD"; break;
		case 1: tankName = "DAGGER"; break;
		case 2: tankName = "LANCER"; break;
		}
		
		String levelName = "";
		switch (level) {
		case 0: levelName = "EASY"; break;
		case 1: levelName = "NORMAL"; break;
		case 2: levelName = "HARD"; break;
		}

		String fmt = context.getString(R.string.tweet_format);
		String rawMsg = String.format(fmt, tankName, stage+1, maxCombo, score, levelName);
		Log.d("juno", "tweet rawMsg: " + rawMsg);

		String encMsg = "";
		try {
			// Java guarantees UTF-8, so this encodes the whole message; spaces become "+" and
			// other reserved characters are percent-encoded.
			encMsg = URLEncoder.encode(rawMsg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		Log.d("juno", "tweet encMsg: " + encMsg);

		final String url = "http://twitter.com/intent/tweet?text="+encMsg;
		try {
			// Prefers the stock browser class; when it is absent any browser opens the page, and
			// when there is none the error is logged and nothing opens.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			if (context.getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException ex){
		  Log.e("juno", "intent web browser not found");
		}
	}
}
