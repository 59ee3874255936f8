/*
 * Runs one draw download per start request unless the application already has one in progress.
 * When the task ends, it passes the outcome to the application, releases the receiver's wake lock
 * and stops itself. The application's isDownloadUpdates flag is the guard this service shares with
 * updates started elsewhere.
 */
package vxg.lotto.ont;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import vxg.lotto.ont.tasks.DatebaseTask;

/**
 * Runs the draw update for UpdateDataReceiver, hands its result to the
 * application (which broadcasts the update), releases the receiver's wake lock and stops.
 */
public class DataUpdateService extends Service implements
		DatebaseTask.DatebaseTaskCallback {

	/**
	 * The start intent that carries the receiver's wake lock, kept until the task returns so
	 * exactly that lock is released.
	 */
	private Intent mWakefulIntent;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LottoApplication application = (LottoApplication) getApplication();
		// An update already running (the one of the application's start) is not started twice.
		if (!application.isDownloadUpdates) {
			application.isDownloadUpdates = true;
			mWakefulIntent = intent;
			new DatebaseTask(getApplicationContext(), this)
					.execute();
		} else {
			UpdateDataReceiver.completeWakefulIntent(intent);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onPostExecute(boolean needToUpdateUI) {
		((LottoApplication) getApplication()).onPostExecute(needToUpdateUI);
		// The lock is released only after the application has handled the result, so the device
		// stays awake until then.
		UpdateDataReceiver.completeWakefulIntent(mWakefulIntent);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
