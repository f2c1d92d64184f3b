/*
 * Installs a process-wide uncaught-exception handler that either records a crash trace in the
 * private "err" preferences or, in mute mode, posts it at once. Constructing the handler reads
 * that preference: when it is empty, the handler only posts the finished callback; otherwise it
 * shows a dialog whose OK posts the trace and whose Cancel discards it. Both buttons clear the
 * stored trace and then post the callback. After recording a crash, the handler finishes the bound
 * activity and passes the crash on to the handler that was installed before.
 */
package juno.bts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ErrorReport {

	// Saves the stack trace of an uncaught exception and offers to send it on the next start.
	
	public static final String BUG_REPORT_APPLICATION_ID = "YOUR_BUG_REPORT_APPLICATION_ID";
	
	/**
	 * Mute mode posts each crash at once instead of saving it. The constructor still checks for a
	 * saved trace and may show the dialog, but with no listener nothing is called back when the
	 * dialog closes.
	 */
	public static void bind_mute(Activity activity, String _app_id) {
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(activity, _app_id, null, true));
	}
	
	/**
	 * Installing this replaces an earlier handler of this class and hands each crash on to the
	 * default handler that was there before it; the constructor checks at once for a report saved by
	 * a previous crash.
	 */
	public static void bind(Activity activity, String _app_id, OnErrorReportFiniahedListener _listener) {
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(activity, _app_id, _listener, false));
	}
	
	/**
	 * Called through the handler's Handler once the saved-report check is over, whether there was
	 * no report, Cancel was pressed or OK was pressed.
	 */
	public interface OnErrorReportFiniahedListener {
		public void OnErrorReportFiniahed();
	}

	private static class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		
		/**
		 * When true, crashes are posted instead of saved.
		 */
		private boolean mMute = false;
		private OnErrorReportFiniahedListener mListener = null;
		private Activity mActivity = null;
		private PackageInfo mPackageInfo = null;
		/**
		 * The handler that was installed before this one; each crash is passed to it after
		 * recording.
		 */
		private Thread.UncaughtExceptionHandler mDefaultHandler = null;

		private String mApplicatoinId = "";
		/**
		 * Created on the thread that builds the handler, so callbacks run there; a Handler built
		 * with no argument requires that thread to have a Looper.
		 */
		private final Handler mHandler = new Handler();

		public MyUncaughtExceptionHandler(Activity activity, String _app_id, OnErrorReportFiniahedListener listener, boolean mute) {
			mMute = mute;
			mListener = listener;
			mActivity = activity;
			mApplicatoinId = _app_id;
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			// Each instance unwraps at construction, so the kept handler is never one of this
			// class and repeated bind calls don't record a crash twice.
			if (mDefaultHandler instanceof MyUncaughtExceptionHandler) {
				mDefaultHandler = ((MyUncaughtExceptionHandler) mDefaultHandler).mDefaultHandler;
			}
			// A missing package leaves mPackageInfo null, and the post then sends an empty
			// version.
			try {
				mPackageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
			}
			// The saved-report check runs at bind time, before any new crash can overwrite the
			// stored trace.
			showPostDialog();
		}

		/**
		 * An empty string means no report is pending; writePref("") is how a report is cleared.
		 */
		private String readPref() {
			SharedPreferences pref = mActivity.getSharedPreferences("err",
					Context.MODE_PRIVATE);
			return pref.getString("stacktrace", "");
		}

		private void writePref(String s) {
			SharedPreferences pref = mActivity.getSharedPreferences("err",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = pref.edit();
			ed.putString("stacktrace", s);
			// commit writes synchronously, so the trace is stored before the default handler ends
			// the process.
			ed.commit();
		}

		private void showPostDialog() {
			final String msg = readPref();
			Log.d("ErrorReport", "last error log = " + msg);
			// Nothing is saved, so the dialog is skipped, but the callback is still posted so the
			// caller can go on.
			if(msg.length() == 0) {
				Log.i("ErrorReport", "no error");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.OnErrorReportFiniahed();
						}
					}
				});
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("バグレポート");
			builder.setMessage("バグ発生状況を開発者に送信しますか？");
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("ErrorReport", "onClick cancel");
					// Clearing the trace stops the dialog from appearing again at the next start.
					writePref("");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.OnErrorReportFiniahed();
							}
						}
					});
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("ErrorReport", "onClick ok");
					postBugReport(msg);
					// The post has already captured msg, so clearing the preference here does not
					// affect what is sent.
					writePref("");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.OnErrorReportFiniahed();
							}
						}
					});
				}
			});
			builder.show();
		}

		/**
		 * Posts the trace with the application id and version to the url_bug_report setting, on its own
		 * thread.
		 */
		private void postBugReport(final String msg) {
			// The URL is read on the calling thread, and the request runs on a new thread so the
			// caller does not wait for the network.
			final String url = mActivity.getString(R.string.url_bug_report);
			new Thread(new Runnable() {
				public void run() {
					try {
						// Each value is form-encoded; for example, a trace line "a.B#c:12\n"
						// becomes "a.B%23c%3A12%0A".
						String body = "app_id=" + URLEncoder.encode(mApplicatoinId, "UTF-8")
								+ "&version=" + URLEncoder.encode(mPackageInfo != null ? mPackageInfo.versionName : "", "UTF-8")
								+ "&stacktrace=" + URLEncoder.encode(msg, "UTF-8");
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream os = conn.getOutputStream();
						os.write(body.getBytes("UTF-8"));
						os.close();
						// getResponseCode waits for the server's reply; only the code is logged,
						// and the body is not read.
						Log.i("ErrorReport", "posted: " + conn.getResponseCode());
						conn.disconnect();
					} catch (IOException e) {
						Log.e("ErrorReport", "post failed", e);
					}
				}
			}).start();
		}

		private String getStackTraceString(Throwable err) {
			String stacktrace = err.toString() + "\n";
			StackTraceElement[] elements = err.getStackTrace();
			for (StackTraceElement stack : elements) {
				stacktrace += stack.getClassName() + "#";
				stacktrace += stack.getMethodName() + ":";
				stacktrace += stack.getLineNumber() + "\n";
			}

			// append the stack trace of the cause
			Throwable cause = err.getCause();
			if (cause != null) {
				stacktrace += "CAUSE:\n";
				elements = cause.getStackTrace();
				for (StackTraceElement stack : elements) {
					stacktrace += stack.getClassName() + "#";
					stacktrace += stack.getMethodName() + ":";
					stacktrace += stack.getLineNumber() + "\n";
				}
			}
			return stacktrace;
		}

		private void saveReport(Throwable err) {
			String stacktrace = getStackTraceString(err);
			writePref(stacktrace);
		}

		@Override
		public void uncaughtException(Thread th, Throwable err) {
			// Mute posts straight away on a new thread; otherwise the trace is saved for the
			// dialog at the next start.
			if(mMute) {
				String stacktrace = getStackTraceString(err);
				postBugReport(stacktrace);
			}else {
				saveReport(err);
			}
			// After the activity is finished, the earlier default handler ends the process as usual.
			mActivity.finish();
			// With no earlier handler, the method simply returns after finishing the activity.
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(th, err);
			}
		}
	}


}
