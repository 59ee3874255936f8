/*
 * Checks what the history screen shows and where its menus and dialogs lead: each test stores
 * draws and tickets through store, opens the activity with an intent through open, and reads rows
 * through row, which maps group and child positions to the list's child views. setUp removes the
 * database so each test sees only its own data. The tall screen qualifier lets every row be laid
 * out, which row relies on, and idle runs the main looper for delayed UI work after each action.
 */
package vxg.lotto.ont;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.flurry.android.FlurryAgent;

import vxg.lotto.ont.activities.CameraActivity;
import vxg.lotto.ont.activities.RegionActivity;
import vxg.lotto.ont.activities.TicketsHistoryActivity;
import vxg.lotto.ont.activities.TutorialActivity;
import vxg.lotto.ont.data.Line;
import vxg.lotto.ont.data.Lottery;
import vxg.lotto.ont.data.LottoMaxLottery;
import vxg.lotto.ont.data.LottoMaxWinning;
import vxg.lotto.ont.data.Winning;
import vxg.lotto.ont.database.DbHelper;
import vxg.lotto.ont.database.LottoDatabase;
import vxg.lotto.ont.library.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vxg.lotto.ont.TestSupport.waitFor;
import static vxg.lotto.ont.TestSupport.giveDeviceId;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TicketsHistoryTest {
    /**
     * Drawn numbers of every type-1 draw built by draw649; 7 is the bonus.
     */
    static final int[] DRAWN = {4, 8, 15, 16, 23, 42};
    Application app;
    TicketsHistoryActivity act;
    ExpandableListView lv;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        giveDeviceId();
        waitFor(() -> !((LottoApplication) app).isDownloadUpdates);
        // Each test starts from an empty database.
        app.deleteDatabase(DbHelper.DATABASE_NAME);
    }

    /**
     * Tiers: three matches without the bonus pay 10; two matches with the bonus pay 0, which shows
     * as Free play.
     */
    static Lottery draw649(String date) {
        return new Lottery(1, date, DRAWN, new int[]{7}, null,
                Arrays.asList(new Winning(3, 0, 10), new Winning(2, 1, 0)));
    }

    /**
     * tickets come in triples of type, date as dd:MM:yyyy, and lines as an int[][], one ticket per
     * triple; the database is closed once all are written.
     */
    void store(List<Lottery> draws, Object... tickets) {
        LottoDatabase db = new LottoDatabase(app).open();
        db.setDrawings(new ArrayList<>(draws));
        for (int i = 0; i < tickets.length; i += 3) {
            List<Line> lines = new ArrayList<>();
            for (int[] n : (int[][]) tickets[i + 2]) lines.add(new Line(n));
            db.createDrawTicketLines((Integer) tickets[i], LottoHelper.parseAPIDateFormat((String) tickets[i + 1]), lines);
        }
        db.close();
    }

    void open(Intent intent) {
        // setClass sets the target to the history screen, so callers pass only extras.
        act = Robolectric.buildActivity(TicketsHistoryActivity.class, intent.setClass(app, TicketsHistoryActivity.class)).setup().get();
        lv = act.findViewById(R.id.fragment_recent_tickets_lv);
        waitFor(() -> lv.getExpandableListAdapter() != null);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * A child of -1 means the group header; the flat position minus the first visible one gives
     * the view's index among the list's children.
     */
    View row(int group, int child) {
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        return lv.getChildAt(lv.getFlatListPosition(packed) - lv.getFirstVisiblePosition());
    }

    /**
     * Returns the text of each TextView child of container; when colours is given, each child's
     * text colour is added to it in the same order.
     */
    static List<String> texts(View container, List<Integer> colours) {
        List<String> out = new ArrayList<>();
        ViewGroup g = (ViewGroup) container;
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView tv = (TextView) g.getChildAt(i);
            out.add(tv.getText().toString());
            if (colours != null) colours.add(tv.getCurrentTextColor());
        }
        return out;
    }

    String drawRow(int group) {
        return texts(row(group, -1).findViewById(R.id.nums_container), null).toString();
    }

    // Job 5: tickets listed under their draws, draw numbers or pending message, lines coloured with prize labels.
    @Test
    public void listsTicketsUnderDrawsWithResults() {
        // One draw has stored results; the other two tickets sit on dates with no stored draw. The
        // assertions show the three as groups 0, 1 and 2.
        store(Arrays.asList(draw649("2016-06-15")),
                1, "15:06:2016", new int[][]{{4, 8, 15, 30, 31, 32}, {4, 8, 7, 30, 31, 32}, {4, 8, 15, 16, 7, 32}},
                1, "11:06:2016", new int[][]{{1, 2, 3, 4, 5, 6}},
                1, "18:06:2016", new int[][]{{1, 2, 3, 4, 5, 9}});
        open(new Intent());
        assertEquals(3, lv.getExpandableListAdapter().getGroupCount());
        // Drawn numbers are zero-padded to two digits, with the bonus last.
        assertEquals("[04, 08, 15, 16, 23, 42, 07]", drawRow(0));
        assertEquals("[No data]", drawRow(1));
        // The earlier draw without results reads No data; the later one shows the pending message.
        assertEquals("[" + act.getString(R.string.draw_pending_message) + "]", drawRow(2));

        assertEquals("[01, 02, 03, 04, 05, 09]", texts(row(2, 0).findViewById(R.id.numbers_container), null).toString());
        ViewGroup lines = row(0, 0).findViewById(R.id.container2);
        assertEquals(3, lines.getChildCount());
        // The first line has three matches, so the first tier gives Won $10. The second has two
        // matches plus bonus 7, and the second tier pays 0, so Free play. The third has four
        // matches plus the bonus, which fits no tier, so the count and bonus are shown.
        String[] labels = {"Won $10", "Free play", "4/6 + Bonus"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], ((TextView) lines.getChildAt(i).findViewById(R.id.text_result)).getText().toString());
        }
        List<Integer> colours = new ArrayList<>();
        assertEquals("[04, 08, 07, 30, 31, 32]", texts(lines.getChildAt(1).findViewById(R.id.numbers_container), colours).toString());
        int red = act.getColor(R.color.red), dark = act.getColor(R.color.dark_red), black = act.getColor(R.color.black);
        // Matched numbers are red, the bonus dark red and misses black.
        assertEquals(Arrays.asList(red, red, dark, black, black, black), colours);

        // With no active network, both draws lacking results show No connection once the rows are
        // refreshed.
        shadowOf((ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((BaseExpandableListAdapter) lv.getExpandableListAdapter()).notifyDataSetChanged();
        idle();
        assertEquals("[No connection]", drawRow(1));
        assertEquals("[No connection]", drawRow(2));
    }

    // Job 10: the MAX millions button shows and hides a Lotto MAX draw's MAX millions numbers;
    // its row, reused for another draw, shows neither.
    @Test
    public void maxMillionsButtonTogglesSection() {
        // A type-3 draw with one tier and two MAX millions entries, plus a type-1 draw; group 0 is
        // the type-3 draw.
        store(Arrays.asList(new LottoMaxLottery(3, "2016-06-17", new int[]{1, 2, 3, 4, 5, 6, 7}, new int[]{9}, null,
                        Arrays.asList(new Winning(7, 0, 1000)),
                        Arrays.asList(new LottoMaxWinning(new int[]{11, 12, 13, 14, 15, 16, 17}, 1000000),
                                new LottoMaxWinning(new int[]{21, 22, 23, 24, 25, 26, 27}, 1000000))),
                        draw649("2016-06-18")),
                3, "17:06:2016", new int[][]{{1, 2, 3, 4, 5, 6, 8}}, 1, "18:06:2016", new int[][]{{1, 2, 3, 4, 5, 6}});
        open(new Intent());
        for (int click = 0; click < 3; click++) {
            View group = row(0, -1);
            ImageView button = group.findViewById(R.id.maxmillions_tv);
            ViewGroup section = group.findViewById(R.id.nums_container_maxmillions);
            // On clicks 0, 1 and 2 the section is hidden, then shown, then hidden again, and the
            // button image follows; the section keeps both entries either way.
            boolean shown = click == 1;
            assertEquals(shown ? View.VISIBLE : View.GONE, section.getVisibility());
            assertEquals(act.getDrawable(shown ? R.drawable.maxmillion_on : R.drawable.maxmillion_off).getConstantState(),
                    button.getDrawable().getConstantState());
            assertEquals(2, section.getChildCount());
            assertEquals("[21, 22, 23, 24, 25, 26, 27]",
                    texts(section.getChildAt(1).findViewById(R.id.numbers_container), null).toString());
            button.performClick();
            idle();
        }
        // Group 1's view is built with group 0's row as the convertView, so the MAX millions state
        // must be reset for a type-1 draw: the section hidden and no button image.
        View reused = lv.getExpandableListAdapter().getGroupView(1, true, row(0, -1), lv);
        assertEquals(View.GONE, reused.findViewById(R.id.nums_container_maxmillions).getVisibility());
        assertNull(((ImageView) reused.findViewById(R.id.maxmillions_tv)).getDrawable());
    }

    // Job 11: a push selects its draw and shows the demo dialog with the store link; no ticket is saved.
    @Test
    public void pushSelectsDrawAndShowsDemoDialog() {
        int[][] line = {{1, 2, 3, 4, 5, 6}};
        // Three draws, each holding one ticket.
        store(Arrays.asList(draw649("2016-06-08"), draw649("2016-06-11"), draw649("2016-06-15")),
                1, "08:06:2016", line, 1, "11:06:2016", line, 1, "15:06:2016", line);
        // The first two pushes name the draw that holds the last ticket; the third names a date
        // with no ticket.
        String[] dates = {"15-Jun-2016", "15-Jun-2016", "18-Jun-2016"};
        for (int c = 0; c < 3; c++) {
            // all_lines is true only in the second round, which swaps the buy text and hides the
            // main text.
            app.getSharedPreferences(LottoHelper.PREFERENCE_FILE_NAME, 0).edit().putBoolean("all_lines", c == 1).commit();
            open(new Intent().putExtra("draw_date", dates[c]).putExtra("lottery_id", 1).putExtra("i_type", "from_push"));
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // The title is the type's name followed by the pushed date.
            assertEquals("Lotto 6/49 " + dates[c], shadowOf(d).getTitle().toString());
            TextView main = d.findViewById(R.id.from_push_main_text), buy = d.findViewById(R.id.from_push_buy_text);
            assertEquals(act.getString(c == 1 ? R.string.demo_from_push_buy_text_all_lines : R.string.demo_from_push_buy_text),
                    buy.getText().toString());
            SpannableString text = new SpannableString(buy.getText());
            URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
            assertEquals(1, links.length);
            // There is exactly one link in the buy text: it points at the store page of the
            // package named by pro_package_name and spans the demo_link_pattern_from_push text.
            assertEquals("market://details?id=" + act.getString(R.string.pro_package_name), links[0].getURL());
            assertEquals(act.getString(R.string.demo_link_pattern_from_push),
                    text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
            if (c == 1) {
                assertEquals(View.GONE, main.getVisibility());
            } else {
                assertEquals(act.getString(c == 0 ? R.string.demo_from_push_yes_participated : R.string.demo_from_push_no_participated),
                        main.getText().toString());
            }
            // When the push names a stored draw, its group, 2, is selected; the third round's date
            // has no group, so its selection is not checked.
            if (c < 2) assertEquals(2, ExpandableListView.getPackedPositionGroup(lv.getSelectedPosition()));
            // Groups and their tickets are unchanged, so the push saved no ticket.
            assertEquals(3, lv.getExpandableListAdapter().getGroupCount());
            for (int g = 0; g < 3; g++) assertEquals(1, lv.getExpandableListAdapter().getChildrenCount(g));
        }
    }

    // Job 12: the history menu opens help, scan and region screens, Up closes, Flurry gets the presses.
    @Test
    public void menuOpensScreensAndUpCloses() {
        open(new Intent());
        RoboMenu menu = new RoboMenu(act);
        // The menu is built into a RoboMenu so its items can be found and passed to
        // onOptionsItemSelected.
        act.onCreateOptionsMenu(menu);
        ShadowActivity sa = shadowOf(act);
        assertTrue(act.onOptionsItemSelected(menu.findItem(R.id.menu_help)));
        // Each started intent is consumed in turn, so the next call sees the following screen.
        Intent i = sa.getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra(TutorialActivity.FROM_CAMERA_ACTIVITY, false));
        assertTrue(act.onOptionsItemSelected(menu.findItem(R.id.menu_scan)));
        i = sa.getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), i.getComponent().getClassName());
        // The flags are compared whole, so CLEAR_TOP is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
        assertTrue(act.onOptionsItemSelected(menu.findItem(R.id.menu_change_region)));
        i = sa.getNextStartedActivity();
        assertEquals(RegionActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra(RegionActivity.NEED_FINISH_ACTIVITY, false));
        // Flurry's recorded event strings include the help and scan presses.
        assertTrue(FlurryAgent.loggedEvents().containsAll(Arrays.asList("Menu_Pressed {MenuItem=Help}", "Menu_Pressed {MenuItem=Scan}")));
        assertFalse(act.isFinishing());
        // Up, the home item, finishes the activity.
        sa.clickMenuItem(android.R.id.home);
        assertTrue(act.isFinishing());
    }

    // Job 17: Send feedback opens an e-mail chooser with the version, the device and the log file.
    @Test
    public void feedbackOpensMailChooser() {
        open(new Intent());
        shadowOf(act).clickMenuItem(R.id.menu_feedback);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, which is read back from its extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + LottoHelper.FEEDBACK_MAIL, mail.getDataString());
        // The subject carries the version name, the body gives the device model and Android
        // release, and the attachment is the log file under external storage.
        assertEquals("Lotto v. 2.1.15 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\nMy device " + Build.MODEL + "\nAndroid version " + Build.VERSION.RELEASE, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "lotto/log_prog.txt")),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(FlurryAgent.loggedEvents().contains("Menu_Pressed {MenuItem=SendFeedback}"));
    }
}
