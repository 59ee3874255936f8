/*
 * Help screen with an up button that closes it. It shows the app version name and code and reports
 * the screen through GAHelper. It also turns the phrase "youtube video" in the instructions into a
 * link to the help video URL from resources.
 */
package vxg.lotto.ont.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vxg.lotto.ont.GAHelper;
import vxg.lotto.ont.library.R;

public class HelpActivity extends AppCompatActivity {

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.fragment_help);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView versionTextView = (TextView) findViewById(R.id.version_text);
        // The text is "Lotto v. " followed by versionName, a dot and versionCode.
        versionTextView.setText("Lotto v. " + getApplicationVersion());

        GAHelper.registerScreen(this, "How to scan lottery tickets");

        createLink();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            // The action bar's up arrow arrives as android.R.id.home; it finishes this activity
            // and returns to the previous screen.
            case android.R.id.home:{
                finish();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private String getApplicationVersion(){
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName + "." + packageInfo.versionCode;
    }

    // Turns the "youtube video" text into a link to the help video.
    public void createLink(){
        TextView helpTv = (TextView)findViewById(R.id.instruction_text);
        // Pattern.quote makes the phrase match literally, so only that exact text becomes a link.
        Pattern pattern = Pattern.compile(Pattern.quote("youtube video"));
        String scheme = "https://";

        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                // Every match gets the same URL from the string resource; the matched text is
                // ignored.
                return getString(R.string.help_youtube_link);
            }
        };

        Linkify.addLinks(helpTv,pattern,scheme,null,filter);
        // Without LinkMovementMethod the link spans would show, but taps would not open them.
        helpTv.setMovementMethod(LinkMovementMethod.getInstance());
    }


}
