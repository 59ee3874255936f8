/*
 * Shows the sliding tutorial full screen and decides where skipping leads. On the first-run path
 * it records that the tutorial was seen and opens the camera; opened as help, it only closes. The
 * pager fragment reports the skip back through ITutorialSkip.
 */
package vxg.lotto.ont.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import vxg.lotto.ont.LottoHelper;
import vxg.lotto.ont.fragments.TutorialPagerFragment;
import vxg.lotto.ont.library.R;
import vxg.lotto.ont.utils.ITutorialSkip;

public class TutorialActivity extends AppCompatActivity implements ITutorialSkip {

    /**
     * When this extra is true the tutorial was opened as help: skipping only closes it.
     */
    public static final String FROM_CAMERA_ACTIVITY = "vxg.lotto.ont.tutorial_from_camera_activity";

    /**
     * Read once in onCreate; it stays false unless the caller sets the extra.
     */
    private boolean fromCameraActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // Hides the action bar and the status bar so the pages fill the screen.
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fromCameraActivity = getIntent().getBooleanExtra(FROM_CAMERA_ACTIVITY, false);

        // The library's fragments are framework fragments, so the framework FragmentManager hosts
        // them. replace() also swaps out a fragment retained from before a recreation, whose
        // callback would be the old activity.
        getFragmentManager().beginTransaction()
                .replace(R.id.activity_tutorial_container, new TutorialPagerFragment().setCallback(this))
                .commit();
    }

    @Override
    public void onSkipClicked() {
        // Only the first-run path writes the preference, so opening help later never changes it;
        // finish() runs in both cases.
        if (!fromCameraActivity) {
            LottoHelper.setTutorialHasBeenShownPref(this);
            startActivity(new Intent(this, CameraActivity.class));
        }
        finish();
    }
}
