/*
 * Launch screen that starts background tasks for ads preferences and alarms. After 500 ms it sends
 * the user to region selection when no region is saved and regions exist. Otherwise it opens the
 * camera screen if the tutorial has been shown, and the tutorial if not.
 */
package vxg.lotto.ont.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import vxg.lotto.ont.LottoHelper;
import vxg.lotto.ont.Tutorial2Activity;
import vxg.lotto.ont.library.R;
import vxg.lotto.ont.tasks.GetAdsPreferenceTask;
import vxg.lotto.ont.tasks.GetAlarmTask;

public class SplashScreen extends AppCompatActivity {

 public Context mContext;
  private static final int SPLASH_SCREEN_TIMEOUT = 500;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both tasks start before the layout is set and run alongside the delay below.
    new GetAdsPreferenceTask(getApplicationContext()).execute();
    new GetAlarmTask(getApplicationContext()).execute();

    setContentView(R.layout.activity_splash);
    getSupportActionBar().hide();
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);

    mContext = this;
    startMainActivity();
  }

  /**
   * After a short delay, loads OpenCV and opens the region, camera or tutorial screen.
   */
  public void startMainActivity() {

    // This Handler is created in onCreate, so it posts to the main looper and the routing runs on
    // the UI thread.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // If OpenCV fails to load, no screen is started and finish is not called, so the splash
        // stays visible.
        if(Tutorial2Activity.opencv_load(mContext)) {

          // An empty region list skips region selection even when no region is saved.
          if ( LottoHelper.getRegion(SplashScreen.this) == null
              && LottoHelper.getRegionList(SplashScreen.this).size() != 0 ){
            startActivity(new Intent(SplashScreen.this, RegionActivity.class));
          }
          else if(LottoHelper.getTutorialHasBeenShownPref(SplashScreen.this)) {
            startActivity(new Intent(SplashScreen.this, CameraActivity.class));
          }
          else {
            startActivity(new Intent(SplashScreen.this, TutorialActivity.class));
          }
          finish();
        }
      }
    }, SPLASH_SCREEN_TIMEOUT);
  }



}
