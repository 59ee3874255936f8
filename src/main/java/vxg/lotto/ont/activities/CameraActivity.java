/*
 * Main scanning screen built on Tutorial2Activity's camera handling. It registers itself as the
 * ticket-process view source and camera listener, and adds a cycling logo of lottery types and a
 * help entry. onInitUI picks the logo set for the app variant and starts push-messaging
 * registration. onResume starts the logo timer and onStop cancels it. onDrawMessage hides the
 * logos and stops the timer while a ticket is processing, and shows and restarts them afterwards.
 */
package vxg.lotto.ont.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.CameraBridgeViewBase;

import vxg.lotto.ont.LottoHelper;
import vxg.lotto.ont.Tutorial2Activity;
import vxg.lotto.ont.fragments.ICameraFragment;
import vxg.lotto.ont.library.R;

public class CameraActivity extends Tutorial2Activity implements View.OnClickListener, ICameraFragment,
    CameraBridgeViewBase.CvCameraViewListener2 {

    LinearLayout historyLayout;
    LinearLayout helpLayout;
    ImageView logoImage;
    ImageView logoTargetImage;
    Drawable[] logoDrawables;
    Timer imageSwitcherTimer;
    /**
     * Milliseconds between logo switches; the first switch comes 500 ms after scheduling.
     */
    int PICTURE_SWITCH_DELAY = 1500;
    GoogleCloudMessaging gcm;

    @Override
    protected void onInitUI() {

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        historyLayout = (LinearLayout)findViewById(R.id.history_layout);
        helpLayout = (LinearLayout)findViewById(R.id.help_layout);

        logoImage = (ImageView)findViewById(R.id.logo_image);
        logoTargetImage = (ImageView)findViewById(R.id.logo_target_image);
        historyLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);

        setTicketProcessView(this);
        setCameraViewListener(this);

        Resources r = getResources();
        // One app variant gets two logos, the other three; the switch task cycles through whatever
        // length this array has.
        if(LottoHelper.isCalottoApp(this)) {
            logoDrawables = new Drawable[]{r.getDrawable(R.drawable.type_mega_bw), r.getDrawable(R.drawable.type_pb_bw )};
        }
        else {
            logoDrawables = new Drawable[]{r.getDrawable(R.drawable.type_49_bw), r.getDrawable(R.drawable.type_649_bw), r.getDrawable(R.drawable.type_max_bw)};
        }
        // The first timer tick, with counter 0, shows this same drawable again, so the visible
        // change starts at the second tick.
        logoImage.setImageDrawable(logoDrawables[0]);


        gcmRegistration();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        launchImageSwitchTask();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Relies on onResume having created the timer; the next onResume makes a new one.
        imageSwitcherTimer.cancel();
    }

    private void openHelpActivity(){
        FlurryAgent.logEvent(LottoHelper.FLURRY_EVENT_SACN_HELP);
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.putExtra(TutorialActivity.FROM_CAMERA_ACTIVITY, true);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only a help_layout click acts: for that id both inequality tests hold, and clicks on
        // historyLayout, also registered here, do nothing.
        if (id != R.id.display_menu_button && id != R.id.close_menu_layout && id == R.id.help_layout) {
            openHelpActivity();
        }
    }

    @Override
    protected void onDrawMessage() {
        super.onDrawMessage();

        if (isProcessing()) {
            // The visibility checks make each branch run once per transition, not on every message
            // draw, so the timer is cancelled or restarted only when the state flips.
            if (logoImage.getVisibility() == View.VISIBLE) {
                logoImage.setVisibility(View.INVISIBLE);
                logoTargetImage.setVisibility(View.INVISIBLE);
                imageSwitcherTimer.cancel();
            }
        } else {
            if (logoImage.getVisibility() == View.INVISIBLE) {
                logoTargetImage.setVisibility(View.VISIBLE);
                logoImage.setVisibility(View.VISIBLE);
                launchImageSwitchTask();
            }
        }
    }

    // Cycles the logo image through the available lottery types on the UI thread.
    private class SwitchPictureTask extends TimerTask {

        int counter = 0;
        @Override
        public void run() {

            // TimerTask runs on the timer's own thread, so the image change is posted to the main
            // looper, where views may be touched.
            Handler handler =  new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                @Override
            public void run() {

                    // counter keeps growing, and the modulo keeps the index in range: with three
                    // logos, ticks 0,1,2,3 show drawables 0,1,2,0.
                    logoImage.setImageDrawable(logoDrawables[counter %logoDrawables.length]);
                    counter++;
            }
            });
        }
    }

    private void launchImageSwitchTask() {

        // A cancelled Timer cannot be scheduled again, so a fresh one is created on every launch,
        // after the one it replaces is cancelled.
        if (imageSwitcherTimer != null)
            imageSwitcherTimer.cancel();
        imageSwitcherTimer = new Timer();
        SwitchPictureTask imageSwitcherTask = new SwitchPictureTask();
        imageSwitcherTimer.scheduleAtFixedRate(imageSwitcherTask, 500, PICTURE_SWITCH_DELAY);
    }

    public void gcmRegistration(){
        final String regid = LottoHelper.getRegistrationId(this);

        // Registration starts only when the stored id is empty.
        if(regid.isEmpty())
            registerInBackground();
    }

    private void registerInBackground() {

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // The messaging client is created on first use and kept in the field for later
                    // calls.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(CameraActivity.this);
                    }

                    // The sender id comes from a string resource; register is a network call,
                    // which is why this runs in doInBackground.
                    String SENDER_ID = getResources().getString(R.string.developer_console_project_number);
                    String regid = gcm.register(SENDER_ID);

                    LottoHelper.storeRegistrationId(CameraActivity.this, regid);

                } catch (IOException ex) {
                    // A failed registration is only printed, and the stored id is left as it was.
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }
}
