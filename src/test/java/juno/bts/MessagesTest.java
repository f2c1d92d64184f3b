/*
 * Posts each message the game core can send, lets one frame handle it, and checks the Android
 * effect under Robolectric. The effects cover music, looped and one-shot sounds and their muting
 * in silent or vibrate ringer modes; the full-version dialogs and the market link; the ad banner
 * and its close button; the back toast and the home page; the tweet intent and its choice of
 * browser; vibration; saving the core state; and handing assets to the core. Every test builds a
 * playing Game, and tearDown finishes it and waits for its update thread.
 */
package juno.bts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.ads.AdView;

import juno.game.Native;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private Game game;
	/**
	 * Every MediaPlayer created during a test, in creation order, so the indexes in the checks
	 * count players as the app makes them.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		// The host's set-up: every raw resource is a known one-second sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() throws Exception {
		game.finish();
	}

	private State state(int player) {
		return shadowOf(players.get(player)).getState();
	}

	private Intent started() {
		return shadowOf(game.activity).getNextStartedActivity();
	}

	@Test
	public void soundMessagesPlayLoopAndStopButNotInSilentMode() throws Exception {
		game = new Game().play();
		game.post("bgm select 1");
		// With argument 1, two players are made: select_a starts at once and the second waits.
		// After the one-second clip, the first ends and the second plays looping.
		assertEquals(2, players.size());
		assertEquals(R.raw.select_a, shadowOf(players.get(0)).getSourceResId());
		assertEquals(State.STARTED, state(0));
		assertFalse(players.get(1).isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(State.END, state(0));
		assertEquals(State.STARTED, state(1));
		assertTrue(players.get(1).isLooping());

		// A new bgm ends the current music player, and with argument 0 only one new player,
		// select_b, is made and started.
		game.post("bgm select_b 0");
		assertEquals(State.END, state(1));
		assertEquals(R.raw.select_b, shadowOf(players.get(2)).getSourceResId());
		assertEquals(State.STARTED, state(2));

		SoundPool pool = ReflectionHelpers.getField(G.mSounds, "mSoundPool");
		game.post("se select_a.wav");
		// Polls up to a second for the first playback, then counts; the .ogg post must add exactly
		// one more playback, so either extension plays the same raw resource.
		for (int i = 0; i < 100 && !shadowOf(pool).wasResourcePlayed(R.raw.select_a); i++) Thread.sleep(10);
		int played = shadowOf(pool).getResourcePlaybacks(R.raw.select_a).size();
		game.post("se select_a.ogg");
		assertEquals(played + 1, shadowOf(pool).getResourcePlaybacks(R.raw.select_a).size());

		game.post("loopse select_a");
		game.post("loopse select_a");
		game.post("loopse2 select_b");
		// There are five players because the repeated loopse select_a made no new player and the
		// running loop was kept; loopse2 has its own slot.
		assertEquals(5, players.size());
		assertTrue(players.get(3).isLooping() && players.get(3).isPlaying());
		assertTrue(players.get(4).isLooping() && players.get(4).isPlaying());
		game.post("stoploopse");
		assertEquals(State.END, state(3));
		game.post("stoploopse2");
		assertEquals(State.END, state(4));
		game.post("loopse select_a");
		game.post("loopse2 select_b");
		// stopse ends both loop slots at once, players 5 and 6.
		game.post("stopse");
		assertEquals(State.END, state(5));
		assertEquals(State.END, state(6));
		game.post("loopse select_a");
		// stopall also ends the music player left from the select_b bgm (player 2), not just the
		// loop (player 7).
		game.post("stopall");
		assertEquals(State.END, state(2));
		assertEquals(State.END, state(7));

		AudioManager audio = (AudioManager) game.activity.getSystemService(Context.AUDIO_SERVICE);
		// In both silent and vibrate modes, none of bgm, loopse or se may play: the player count
		// stays at 8 and select_b never reaches the pool. The 100 ms sleep gives a late playback
		// time to show.
		for (int mode : new int[] { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE }) {
			audio.setRingerMode(mode);
			shadowOf(pool).clearPlayed();
			game.post("bgm select 1");
			game.post("loopse select_a");
			game.post("se select_b.wav");
			Thread.sleep(100);
			assertEquals(8, players.size());
			assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.select_b));
		}
		game.finish();
		// The ringer is still left in vibrate mode, so the new launch shows the silent toast.
		game = new Game().play();
		assertEquals(G.mContext.getString(R.string.silent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullVersionPromptsShowTheirTextAndYesOpensTheMarket() throws Exception {
		game = new Game().play();
		String[] messages = { "getfullversion", "levelmsg", "endtrialmsg", "selstagemsg" };
		int[] texts = { R.string.msg_text_player, R.string.msg_text_level, R.string.msg_text_endtrial,
				R.string.msg_text_selstage };
		// Each prompt must show its own text, and its negative button closes it without starting
		// any activity.
		for (int i = 0; i < messages.length; i++) {
			game.post(messages[i]);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(G.mContext.getString(texts[i]), shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Game.idle();
			assertFalse(dialog.isShowing());
			assertNull(started());
		}
		game.post("levelmsg");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle();
		// Only the positive button starts the market URL.
		assertEquals(G.mContext.getString(R.string.url_market), started().getDataString());
	}

	@Test
	public void adShowAddsBannerAndCloseButtonThatHideOrCloseRemove() throws Exception {
		game = new Game().play();
		ViewGroup layout = game.activity.findViewById(R.id.viewAdMob);
		// Two shows before one frame must still leave a single banner and one close button, two
		// children in all.
		Native.postMessage("ad show");
		game.post("ad show");
		assertEquals(2, layout.getChildCount());
		assertTrue(layout.getChildAt(0) instanceof AdView);
		View close = layout.getChildAt(1);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		Game.idle();
		// The close button removes both children; further on, ad hide does the same.
		assertEquals(0, layout.getChildCount());
		game.post("ad show");
		game.post("ad hide");
		assertEquals(0, layout.getChildCount());
		game.post("ad show");
		game.finish();
		// After the previous activity was finished while its banner was showing, a new activity's
		// layout must accept a banner again.
		game = new Game().play();
		game.post("ad show");
		assertEquals(2, ((ViewGroup) game.activity.findViewById(R.id.viewAdMob)).getChildCount());
	}

	@Test
	public void backmsgToastsAndWebsiteOpensHome() throws Exception {
		game = new Game().play();
		game.post("backmsg");
		assertEquals(G.mContext.getString(R.string.back), ShadowToast.getTextOfLatestToast());
		game.post("website");
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(G.mContext.getString(R.string.url_home), intent.getDataString());
	}

	@Test
	public void tweetOpensTheBrowserOnTheFilledTweetPage() throws Exception {
		game = new Game().play();
		// A device whose only browser is not the stock one.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowPackageManager packages = shadowOf(game.activity.getPackageManager());
		ComponentName browser = new ComponentName("other.browser", "other.browser.Browser");
		packages.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		packages.addIntentFilterForActivity(browser, filter);
		// With only a non-stock browser installed, the intent names no component, and the tweet
		// text follows the prefix URL-encoded.
		game.post("tweet5 1 0 12 3400 2");
		Intent intent = started();
		assertNull(intent.getComponent());
		String prefix = "http://twitter.com/intent/tweet?text=";
		assertTrue(intent.getDataString().startsWith(prefix));
		assertEquals("DAGGER cleared stage 1: max combo 12, score 3400 (HARD)",
				URLDecoder.decode(intent.getDataString().substring(prefix.length()), "UTF-8"));

		ComponentName stock = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		packages.addActivityIfNotPresent(stock);
		packages.addIntentFilterForActivity(stock, filter);
		game.post("tweet5 0 4 1 2 0");
		// Once the stock browser is installed, the intent is aimed at it by class name.
		assertEquals("com.android.browser.BrowserActivity", started().getComponent().getClassName());
	}

	@Test
	public void vibrateTurnsFramesIntoMilliseconds() throws Exception {
		game = new Game().play();
		game.post("vibrate 15");
		Vibrator vibrator = (Vibrator) game.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The expected 500 ms for 15 frames equals 15 × 1000 / 30.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void saveStoresTheCoreStateForTheNextLaunch() throws Exception {
		game = new Game().play();
		game.post("save");
		// save writes to the same pref/key entry that LaunchTest seeds before a launch, and the
		// next launch hands it back to the core unchanged.
		String saved = game.activity.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("key", "");
		assertTrue(saved, saved.startsWith("steps="));
		game.finish();
		game = new Game().play();
		assertEquals(saved, Native.loadedState);
	}

	@Test
	public void getimageHandsTheAssetToTheCoreAndSkipsAMissingOne() throws Exception {
		game = new Game().play();
		game.post("getimage aos.xmap 7");
		assertArrayEquals(LaunchTest.asset("aos.xmap"), Native.images.get(7));
		assertEquals("aos.xmap", Native.imageKeys.get(7));
		// A missing asset leaves slot 8 empty and only logs its name, so the map keeps just slot
		// 7.
		game.post("getimage missing.png 8");
		assertNull(Native.images.get(8));
		assertEquals(1, Native.images.size());
		assertTrue(ShadowLog.getLogsForTag("juno").stream().anyMatch(l -> l.msg.equals("no file named: missing.png")));
	}
}
