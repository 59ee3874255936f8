/*
 * Fetches the draw feed and skips it when its hash matches the one stored after the last
 * successful download. Otherwise it parses every draw into Lottery objects, hands them to the
 * database and then stores the new hash. doInBackground runs off the main thread, and its boolean
 * reaches the callback on the main thread through onPostExecute. False covers offline, unchanged
 * and failed alike, and request also serves as the HTTP helper of the other tasks.
 */
package vxg.lotto.ont.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import vxg.lotto.ont.LottoHelper;
import vxg.lotto.ont.data.Lottery;
import vxg.lotto.ont.data.LottoMaxLottery;
import vxg.lotto.ont.data.LottoMaxWinning;
import vxg.lotto.ont.data.Winning;
import vxg.lotto.ont.database.LottoDatabase;
import vxg.lotto.ont.library.R;

/**
 * Downloads the draw results into the database when the server's data hash
 * differs from the stored one; the result tells whether anything changed.
 */
public class DatebaseTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Receives true only when the database was written, so callers can decide whether the screen
	 * needs a refresh.
	 */
	public interface DatebaseTaskCallback {
		void onPostExecute(boolean needToUpdateUI);
	}

	private Context context;
	private DatebaseTaskCallback callback;

	public DatebaseTask(Context context, DatebaseTaskCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Without a network nothing is attempted and the stored hash stays as it is.
		if (!LottoHelper.isOnline(context)) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(request(context, "draws", null));
			String hash = json.getString("hash");
			// The same hash as last time means the feed is unchanged, so the database is not
			// touched.
			if (hash.equals(LottoHelper.getHashState(context))) {
				return false;
			}

			ArrayList<Lottery> list = new ArrayList<Lottery>();
			JSONArray draws = json.getJSONArray("draws");
			for (int i = 0; i < draws.length(); i++) {
				JSONObject d = draws.getJSONObject(i);
				List<Winning> winnings = new ArrayList<Winning>();
				JSONArray w = d.getJSONArray("winnings");
				for (int j = 0; j < w.length(); j++) {
					JSONObject o = w.getJSONObject(j);
					winnings.add(new Winning(o.getInt("match"), o.getInt("bonus"), o.getInt("amount")));
				}
				int type = d.getInt("type");
				String date = d.getString("date");
				int[] numbers = toNumbers(d.getJSONArray("numbers"));
				int[] bonus = toNumbers(d.getJSONArray("bonus"));
				// Draws with an mm_winnings array become LottoMaxLottery carrying the extra
				// prizes; all others become a plain Lottery.
				if (d.has("mm_winnings")) {
					List<LottoMaxWinning> mm = new ArrayList<LottoMaxWinning>();
					JSONArray m = d.getJSONArray("mm_winnings");
					for (int j = 0; j < m.length(); j++) {
						JSONObject o = m.getJSONObject(j);
						mm.add(new LottoMaxWinning(toNumbers(o.getJSONArray("numbers")), o.getInt("amount")));
					}
					list.add(new LottoMaxLottery(type, date, numbers, bonus, null, winnings, mm));
				} else {
					list.add(new Lottery(type, date, numbers, bonus, null, winnings));
				}
			}

			// The hash is written only after the drawings are handed over, so a failure earlier
			// keeps the old hash and the next run downloads again.
			LottoDatabase db = new LottoDatabase(context).open();
			db.setDrawings(list);
			db.close();
			LottoHelper.writeHashState(context, hash);
			return true;
		} catch (IOException | JSONException e) {
			Log.e("LottoData", "Can't update draws: " + e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onPostExecute(result);
	}

	/**
	 * Copies a JSON array of integers, so [3, 17] gives {3, 17}; an element that is not an integer
	 * throws JSONException.
	 */
	private static int[] toNumbers(JSONArray array) throws JSONException {
		int[] numbers = new int[array.length()];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = array.getInt(i);
		}
		return numbers;
	}

	/**
	 * Body of the server's answer at server_url + path: a GET, or a form POST
	 * when post is not null.
	 */
	static String request(Context context, String path, String post) throws IOException {
		URL url = new URL(context.getString(R.string.server_url) + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			if (post != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(post.getBytes("UTF-8"));
				out.close();
			}
			// Reading the response sends the request; an HTTP error status makes getInputStream
			// throw an IOException.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, the last one included, is followed by '\n'; the JSON parser ignores
				// this trailing whitespace.
				body.append(line).append('\n');
			}
			reader.close();
			return body.toString();
		} finally {
			// Runs even when writing or reading throws, so the connection is always released.
			connection.disconnect();
		}
	}
}
