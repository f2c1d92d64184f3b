/*
 * Holds compile-time switches for ads and debugging, and the AdMob publisher id.
 */
package juno.bts;

public class DEF {
	public static final boolean ADMOB = true; // 広告を使う
	
	public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID"; // AdMob へログインすると貰えるID
	public static final boolean DEBUG = false; 
}
