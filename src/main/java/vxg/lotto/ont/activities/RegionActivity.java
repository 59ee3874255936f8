/*
 * Lets the user pick a region from LottoHelper's list, shown as one radio button per entry, and
 * saves it with writeRegion when accept is pressed. The accept button is made visible on the first
 * check change. After saving, the activity opens the tutorial or camera screen. When started with
 * NEED_FINISH_ACTIVITY true, it just closes and returns to its caller. Across pause and resume,
 * the checked button's text is kept in this activity's private preferences and used to check the
 * matching button again.
 */
package vxg.lotto.ont.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import vxg.lotto.ont.LottoHelper;
import vxg.lotto.ont.library.R;

public class RegionActivity extends AppCompatActivity {

    private RadioGroup regionRadioGroup;
    private ImageButton aceptButton;
    private boolean needFinishActivity = false;
    /**
     * Intent extra key; when true, the activity closes after saving instead of opening the next
     * screen.
     */
    public static String NEED_FINISH_ACTIVITY = "vxg.lotto.ont.region_need_finish_activity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        needFinishActivity = intent.getBooleanExtra(NEED_FINISH_ACTIVITY, false);
        initUI();
    }

    private void initUI(){

        regionRadioGroup = (RadioGroup) findViewById(R.id.activity_region_radiogroup);
        aceptButton =  (ImageButton) findViewById(R.id.activity_region_acept_button);

        ArrayList<String> region = LottoHelper.getRegionList(this);

        for (String s : region){
            RadioButton radioButton = new RadioButton(this);
            // RadioGroup gives added buttons generated ids, so onPause stores the region text and
            // onResume matches by text rather than by id.
            radioButton.setText(s);
            radioButton.setTextAppearance(this, android.R.style.TextAppearance_Large);
            radioButton.setPadding(0, 10, 0, 10);
            regionRadioGroup.addView(radioButton);
        }

        regionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any check change reveals the accept button; nothing here hides it again.
                aceptButton.setVisibility(View.VISIBLE);
            }
        });

        aceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked id is looked up across the activity, and the button's text is the
                // region name that gets written.
                RadioButton radioButton = (RadioButton) findViewById(regionRadioGroup.getCheckedRadioButtonId());
                LottoHelper.writeRegion(RegionActivity.this,radioButton.getText().toString());
                aceptButton.setSelected(true);


                if (!needFinishActivity){
                    // The tutorial opens until it has been shown once; after that, the camera
                    // screen opens.
                    if (!LottoHelper.getTutorialHasBeenShownPref(RegionActivity.this)) {
                        startActivity(new Intent(RegionActivity.this, TutorialActivity.class));
                    }
                    else {
                        startActivity(new Intent(RegionActivity.this, CameraActivity.class));
                    }
                }

                // finish runs in every case, so going back from the next screen does not return
                // here.
                finish();
            }
        });

    }

    @Override
    protected void onPause(){
        super.onPause();

        int selectedId = regionRadioGroup.getCheckedRadioButtonId();
        RadioButton rbtn = (RadioButton) regionRadioGroup.findViewById(selectedId);

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The literal string "null" marks no selection, both when stored here and as the default
        // read in onResume.
        String checkStr = "null";
        if ( rbtn != null )
            checkStr =  rbtn.getText().toString();
        // commit writes synchronously, so the value is saved before onPause returns.
        editor.putString("check_string", checkStr);
        editor.commit();
    }

    @Override
    protected void onResume(){
        super.onResume();

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        String radioId = sharedPreferences.getString("check_string", "null");
        // The first button whose text equals the stored value is checked. Checking it also fires
        // the group listener, which shows the accept button.
        int n = regionRadioGroup.getChildCount();
        if(!radioId.equals("null")) {
            for(int i = 0; i < n; i++) {
                Object obj = regionRadioGroup.getChildAt(i);
                if(obj instanceof RadioButton) {
                    if(((RadioButton)obj).getText().toString().equals(radioId)){
                        ((RadioButton)obj).setChecked(true);
                        break;
                    }
                }
            }
        }
    }

}
