/*
 * Manages app-private files: it returns the files directory path, deletes files by suffix, and
 * copies assets under resource/ into that directory, either one file or all of them. I/O errors
 * during copying are logged or ignored rather than thrown.
 */
package juno.bts;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIDataFiles {

	// application data directory
	public static String getLocalDir(Context context) {
		// The trailing slash lets callers append a file name directly.
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	// delete local files ending with the given suffix
	public static void deleteLocalFiles(Activity act, String end_str) {
		String[] files = act.fileList();
		Log.d("juno", "deleteLocalFiles: " + files.length + " files in local");
		for(String file : files) {
			// Matches by plain suffix, so ".dat" deletes "a.dat" but keeps "a.dat.bak"; an empty
			// suffix deletes every file.
			if (file.endsWith(end_str)) {
				act.deleteFile(file);
				Log.d("juno", "deleteLocalFiles: " + file + " -- delete");
			}
			else {
				Log.d("juno", "deleteLocalFiles: " + file + " -- pass");
			}
		}
	}

	// copy file from assets to local-files folder
	public static void copyAssetFileToLocal(Activity act, String file) {
		try {
			AssetManager as = act.getResources().getAssets();
			InputStream input = as.open("resource/" + file);
			// Streams are not closed when a read or write fails.
			FileOutputStream output = act.openFileOutput(file, Context.MODE_PRIVATE);

			Log.d("JNIDataFiles", "coping: " + file);

			// 4 KB buffer
			byte[] buffer = new byte[4096];
			int n = 0;

			// read and write
			while ((n = input.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}

			output.close();
			input.close();
		} catch (IOException e) {
			Log.e("juno", "", e);
		}
	}

	public static void copyAllAssetFilesToLocal(Activity act) {
		try {
			// Only top-level entries are listed, and each is copied as if it were a file.
			String[] files = act.getResources().getAssets().list("resource");
			if(files == null) return;
			if(files.length == 0) return;
			for(String file : files) {
				copyAssetFileToLocal(act, file);
			}
		} catch (IOException e) {}
	}

}
