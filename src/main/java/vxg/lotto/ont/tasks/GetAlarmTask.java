/*
 * Fetches the alarm fields in the background and stores them as strings in the app's shared
 * preferences. On failure it only logs, and the old values stay.
 */
package vxg.lotto.ont.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import vxg.lotto.ont.LottoHelper;

/**
 * Stores the server's alarm message where LottoHelper.getAlertDialog reads it.
 */
public class GetAlarmTask extends AsyncTask<Void, Void, Void> {

	private Context context;

	public GetAlarmTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject(DatebaseTask.request(context, "alarm", null));
			// A missing field throws before apply, so the three values are replaced together or
			// not at all.
			context.getSharedPreferences(LottoHelper.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit()
					.putString("alarm_version", json.getString("alarm_version"))
					.putString("alarm_message", json.getString("alarm_message"))
					.putString("alarm_type", json.getString("alarm_type"))
					.apply();
		} catch (IOException | JSONException e) {
			Log.e("LottoData", "Can't get alarm: " + e);
		}
		return null;
	}
}
