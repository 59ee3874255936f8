package vxg.lotto.ont;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import vxg.lotto.ont.tasks.DatebaseTask;

public class UpdateDataReceiver extends WakefulBroadcastReceiver implements DatebaseTask.DatebaseTaskCallback {

    private static String TAG = "update_data_receiver";
    public static String ACTION_NAME = "vxg.lotto.ont.update.data.event";
    public static int INTENT_ID = 2683927;



    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context outlives this receiver, whose own context is only valid during
        // onReceive.
        Context ctx = context.getApplicationContext();

        Intent service = new Intent(ctx,DataUpdateService.class);
        // The update work itself runs in DataUpdateService; the receiver only hands off, holding a
        // wake lock that the service releases when the update ends.
        startWakefulService(ctx, service);
    }

    @Override
    public void onPostExecute(boolean needUpdate) {
    }
}
