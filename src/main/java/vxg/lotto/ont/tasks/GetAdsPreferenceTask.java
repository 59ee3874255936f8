/*
 * Fetches the ad flags in the background and writes all four into the app's shared preferences. A
 * failure is only logged, and the earlier values stay.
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
 * Stores the server's ad preferences where LottoHelper.isShowAd* and
 * isShowAllLines read them.
 */
public class GetAdsPreferenceTask extends AsyncTask<Void, Void, Void> {

	private Context context;

	public GetAdsPreferenceTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject(DatebaseTask.request(context, "ads", null));
			// Every getBoolean runs before apply, so one missing or non-boolean key throws and
			// none of the four flags change; apply writes asynchronously.
			context.getSharedPreferences(LottoHelper.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit()
					.putBoolean("ad_on_exit", json.getBoolean("ad_on_exit"))
					.putBoolean("ad_on_history", json.getBoolean("ad_on_history"))
					.putBoolean("ad_on_exit_history", json.getBoolean("ad_on_exit_history"))
					.putBoolean("all_lines", json.getBoolean("all_lines"))
					.apply();
		} catch (IOException | JSONException e) {
			Log.e("LottoData", "Can't get ad preferences: " + e);
		}
		return null;
	}
}
