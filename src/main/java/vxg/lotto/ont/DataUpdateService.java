package vxg.lotto.ont;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import vxg.lotto.ont.tasks.DatebaseTask;

/**
 * Runs the draw update for UpdateDataReceiver, hands its result to the
 * application (which broadcasts the update) and stops.
 */
public class DataUpdateService extends Service implements
		DatebaseTask.DatebaseTaskCallback {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LottoApplication application = (LottoApplication) getApplication();
		// An update already running (the one of the application's start) is not started twice.
		if (!application.isDownloadUpdates) {
			application.isDownloadUpdates = true;
			new DatebaseTask(getApplicationContext(), this)
					.execute(new Void[0]);
		} else {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onPostExecute(boolean needToUpdateUI) {
		((LottoApplication) getApplication()).onPostExecute(needToUpdateUI);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
