/*
 * Posts the registration id, with the ticket's draw type and date, to the server's subscribe path.
 * The response body is ignored, and failures are only logged.
 */
package vxg.lotto.ont.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import vxg.lotto.ont.LottoHelper;
import vxg.lotto.ont.data.Ticket;

/**
 * Subscribes the device's push registration id for the draw of a ticket.
 */
public class SubscribeTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private Ticket ticket;

	public SubscribeTask(Context context, Ticket ticket) {
		this.context = context;
		this.ticket = ticket;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Only the id is URL-encoded; the type and the date are appended as they are produced.
			String post = "reg_id=" + URLEncoder.encode(LottoHelper.getRegistrationId(context), "UTF-8")
					+ "&type=" + ticket.draw.type
					+ "&date=" + LottoHelper.getOriginalTicketDate(ticket.draw.date);
			DatebaseTask.request(context, "subscribe", post);
		} catch (IOException e) {
			Log.e("LottoData", "Can't subscribe: " + e);
		}
		return null;
	}
}
