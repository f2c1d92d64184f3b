/*
 * Checks crash reporting end to end under Robolectric. A crash on a thread is caught and its trace
 * is kept in the "err" preferences, and the next launch offers to send it. A positive answer posts
 * it to a local BugReportServer and a negative one drops it. After bind_mute, a crash is posted at
 * once and nothing is stored. Each path also checks that the stored trace ends up cleared and that
 * the test's own default handler still receives every error.
 */
package juno.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import bugreport.BugReportServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

	/**
	 * Saved when the test object is built, so tearDown can put back the JVM-wide handler that this
	 * test and the code under test replace.
	 */
	private final Thread.UncaughtExceptionHandler mDefault = Thread.getDefaultUncaughtExceptionHandler();
	private BugReportServer server;

	@Before
	public void setUp() throws Exception {
		// The server listens on the port of the app's own report URL, so the app's posts reach it
		// without any change to the string.
		Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_bug_report));
		server = new BugReportServer(url.getPort());
	}

	@After
	public void tearDown() {
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(mDefault);
	}

	private static void crash(String message) throws InterruptedException {
		Thread thread = new Thread(() -> { throw new IllegalStateException(message); });
		thread.start();
		// Joining ensures the uncaught exception has been handled before the caller reads the
		// stored trace.
		thread.join();
	}

	private static String storedTrace() {
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("err", Context.MODE_PRIVATE);
		return pref.getString("stacktrace", "");
	}

	private void awaitReports(int count) throws InterruptedException {
		// Polls up to 300 × 10 ms for the count, then waits 100 ms more, so an extra report would
		// still show up in the exact-count check.
		for (int i = 0; i < 300 && server.reports.size() < count; i++) Thread.sleep(10);
		Thread.sleep(100);
		assertEquals(count, server.reports.size());
	}

	/** A crash in a game, then the next launch's offer answered with the given button. */
	private void crashAndAnswer(String message, int button) throws Exception {
		Game game = new Game();
		crash(message);
		assertTrue(game.activity.isFinishing());
		assertTrue(storedTrace(), storedTrace().startsWith("java.lang.IllegalStateException: " + message + "\n"));
		game.finish();
		ShadowDialog.reset();
		game = new Game();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		offer.getButton(button).performClick();
		Game.idle();
		assertEquals("", storedTrace());
		game.finish();
	}

	@Test
	public void crashIsStoredOfferedAndPostedOnOkOnlyOrAtOnceWhenMute() throws Exception {
		List<Throwable> handed = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, err) -> handed.add(err));
		crashAndAnswer("boom", AlertDialog.BUTTON_POSITIVE);
		awaitReports(1);
		String report = server.reports.get(0);
		assertTrue(report, report.startsWith("app_id=" + ErrorReport.BUG_REPORT_APPLICATION_ID + "&"));
		assertTrue(report, report.contains("stacktrace=java.lang.IllegalStateException: boom\n"));

		crashAndAnswer("dropped", AlertDialog.BUTTON_NEGATIVE);
		awaitReports(1);

		Game game = new Game();
		ErrorReport.bind_mute(game.activity, "mute-id");
		crash("silent");
		awaitReports(2);
		assertTrue(server.reports.get(1), server.reports.get(1).startsWith("app_id=mute-id&"));
		assertTrue(server.reports.get(1).contains("IllegalStateException: silent"));
		assertEquals("", storedTrace());
		assertEquals(3, handed.size());
		game.finish();
	}
}
