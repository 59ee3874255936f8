/*
 * Application start-up that launches a background draw database update, starts logcat writing to a
 * file on external storage, records whether the installed package is a full build, and initialises
 * Flurry. The isDownloadUpdates flag is set before the update task starts and cleared in the
 * task's callback, which then broadcasts the draw update intent. setVersionPreference writes the
 * "IsDemo" flag that LottoHelper.isDemo reads.
 */
package vxg.lotto.ont;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;

import vxg.lotto.ont.library.R;
import vxg.lotto.ont.tasks.DatebaseTask;
import vxg.lotto.ont.utils.SafeInteger;

/**
 * Application setup: starts the draw database update, the log file, the
 * version preference and Flurry.
 */
public class LottoApplication extends Application implements
		DatebaseTask.DatebaseTaskCallback {

	public static final String DEMO_PACKAGE = "vxg.lotto.ont.d";
	public static final String FULL_PACKAGE = "vxg.lotto.ont.p";
	public static final String CALOTTO_FULL_PACKAGE = "vxg.lotto.cal.p";
	public static final String FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";

	/**
	 * True while a DatebaseTask started by onCreate is running; onPostExecute resets it.
	 */
	public boolean isDownloadUpdates = false;
	private boolean isFullVersion;

	/**
	 * Method for updates and logs
	 */
	@Override
	public void onCreate() {
		Log.e("LottoData", "satart application");
		super.onCreate();

		// Guarded so a second start while the flag is set does not launch another update task.
		if (!isDownloadUpdates) {
			isDownloadUpdates = true;
			new DatebaseTask(getApplicationContext(), this)
					.execute();
		}
		initLogFile();
		// Runs at start-up so the "IsDemo" preference reflects this package before other code
		// reads it.
		setVersionPreference();
		initFlurry();
	}

	private void initLogFile() {
		File dir = new File(Environment.getExternalStorageDirectory(), "lotto");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File filename = new File(dir, "log_prog.txt");
		long fileSize = filename.length();
		// Integer division gives whole kilobytes, e.g. 700,000 bytes / 1024 = 683, which is over
		// the 600 limit, so the old log is deleted.
		String size = String.valueOf(fileSize / 1024);

		int fsize = SafeInteger.parseInt(size);

		if (fsize > 600) {
			filename.delete();
		}
		// logcat runs as a separate process and writes time-stamped lines into the file that
		// LottoHelper.sendFeedback attaches.
		String[] cmd = new String[] { "logcat", "-f", filename.getAbsolutePath(), "-v", "time",
				getPackageName() };

		try {
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {

			e.printStackTrace();
		}

	}



	private void initFlurry() {
		try {
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			FlurryAgent.setVersionName(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		FlurryAgent.setLogEnabled(true);

		FlurryAgent.init(this, FLURRY_APIKEY);
	}

	public void setVersionPreference() {
		String pname = getPackageName();
		// Only the two full package names count as full; any other package name, including the
		// demo one, stores IsDemo as true.
		isFullVersion = pname != null
				&& (pname.equals(FULL_PACKAGE) || pname
						.equals(CALOTTO_FULL_PACKAGE));

		SharedPreferences settings = getSharedPreferences(
				LottoHelper.PREFERENCE_FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("IsDemo", !isFullVersion).apply();
	}

	public boolean IsFullVersion() {
		return !isFullVersion;
	}

	@Override
	public void onPostExecute(boolean needToUpdateUI) {
		isDownloadUpdates = false;

		Intent intent = new Intent(getString(R.string.draw_update_intent));
		sendBroadcast(intent);

	}
}
