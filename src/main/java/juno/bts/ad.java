/*
 * Keeps one banner AdView and one close label in static fields. init builds both for the given
 * activity, requests an ad and finds the viewAdMob container. showAd and hideAd then add or remove
 * both views on that layout through a Handler created in init, and mAdded records which of the two
 * was asked for last. The close label shows only after an ad loads, and tapping it calls hideAd.
 */
package juno.bts;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ad {
	public static LinearLayout mLayout = null;
	public static AdView mAdView = null;
	public static View mAdCloseButton = null;
	private static Handler mHandler =null;

	private static boolean mAdded = false;
	
	public static void init(Activity activity, boolean show_now) {
		// The Handler binds to the calling thread's looper, so init must run on the UI thread for
		// the posted view changes to be allowed.
		mHandler = new Handler();

		AdView adView = new AdView(activity);

		adView.setAdSize(AdSize.BANNER);

		adView.setAdUnitId("YOUR_AD_UNIT_ID");

		adView.setVisibility(View.VISIBLE);
		adView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The emulator is registered as a test device, so it receives test ads.
		AdRequest req = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.build();
		adView.loadAd(req);

	    class MyAdListener extends AdListener {
	        @Override
	        public void onAdLoaded() {
	            if ( mAdCloseButton != null )    mAdCloseButton.setVisibility(View.VISIBLE);
	        }
	    }
	    adView.setAdListener( new MyAdListener() );

	    //close button
	    TextView closeButtonView = new TextView(activity);
	    closeButtonView.setText("close");
	    closeButtonView.setBackgroundColor( 0xFF000000 );
	    closeButtonView.setTextColor( 0xFFFFFFFF );
	    closeButtonView.setPadding(0, 0, 0, 0);
	    closeButtonView.setVisibility( View.INVISIBLE );
	    closeButtonView.setOnClickListener( new View.OnClickListener() {
	        public void onClick( View v ) {
	        	hideAd();
	        }
	    });
		
	    // This needs setContentView to have run; otherwise the lookup gives null and showAd does
	    // nothing.
	    LinearLayout layout = (LinearLayout) (activity.findViewById(R.id.viewAdMob));
	    
   		mAdView = adView;
	    mAdCloseButton = closeButtonView;
		mLayout = layout;
		// The new layout holds no ad yet, even if an earlier activity's did.
		mAdded = false;

	    if (show_now) {
	    	showAd();
	    }
	}
	
	public static void showAd() {

		// mAdded is set before the task is posted, so a second call made before the task runs posts
		// nothing.
		if (!mAdded && mAdView != null && mLayout != null && mHandler != null) {
			mAdded = true;
			mHandler.post(new Runnable() {
				public void run() {
					mLayout.addView(mAdView,
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					mLayout.addView(mAdCloseButton,
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			});
		}
	}

	public static void hideAd() {

		// Works like showAd in reverse: the flag clears before posting, so repeated calls post one
		// removal.
		if (mAdded && mAdView != null && mLayout != null && mHandler != null) {
			mAdded = false;
			mHandler.post(new Runnable() {
				public void run() {
					mLayout.removeView(mAdView);
					mLayout.removeView(mAdCloseButton);
				}
			});
		}
	}
}
