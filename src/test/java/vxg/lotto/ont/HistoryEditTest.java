/*
 * Drives the ticket history screen through editing under Robolectric: each test seeds draws and
 * tickets straight into the database, opens the history activity, clicks through its rows and
 * dialogs, then checks both the rebuilt rows and what the database now holds. setUp always stores
 * the same three type-1 draws, so the label a line gets depends only on its numbers. The helpers
 * share the list view field lv, which open sets and which row, delete and the selection check
 * read, so open must run before any row lookup. The last test builds a TicketLine directly to
 * check the prize label rule without the screen.
 */
package vxg.lotto.ont;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vxg.lotto.ont.activities.TicketsHistoryActivity;
import vxg.lotto.ont.data.Draw;
import vxg.lotto.ont.data.Line;
import vxg.lotto.ont.data.Lottery;
import vxg.lotto.ont.data.ScannedDraw;
import vxg.lotto.ont.data.Ticket;
import vxg.lotto.ont.data.Winning;
import vxg.lotto.ont.database.LottoDatabase;
import vxg.lotto.ont.library.R;
import vxg.lotto.ont.views.TicketDatePickerDialog;
import vxg.lotto.ont.views.TicketLine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vxg.lotto.ont.TestSupport.waitFor;
import static vxg.lotto.ont.TestSupport.giveDeviceId;

@RunWith(RobolectricTestRunner.class)
public class HistoryEditTest {
    /**
     * A, B and C are the three draw dates setUp stores, in that order; the list's groups come out
     * in this date order, as the change and delete tests show.
     */
    private static final long A = LottoHelper.parseAPIDateFormat("04:03:2020");
    private static final long B = LottoHelper.parseAPIDateFormat("07:03:2020");
    private static final long C = LottoHelper.parseAPIDateFormat("11:03:2020");
    /**
     * Opened in setUp and used both to seed tickets and to read back what the screen saved.
     */
    private LottoDatabase db;
    /**
     * Set by open and read by row, delete and the selection check, so it always belongs to the
     * most recently opened activity.
     */
    private ExpandableListView lv;

    @Before
    public void setUp() {
        LottoApplication app = (LottoApplication) RuntimeEnvironment.getApplication();
        // Seeding starts only after the application's update download has finished.
        waitFor(() -> !app.isDownloadUpdates);
        giveDeviceId();
        db = new LottoDatabase(app).open();
        // Draw A has two tiers of two matches, one without and one with the bonus; B and C have no
        // tiers, so lines under them only get match-count labels such as 2/6.
        db.setDrawings(new ArrayList<>(Arrays.asList(
                new Lottery(1, "2020-03-04", new int[]{1, 2, 3, 4, 5, 6}, new int[]{7}, null,
                        Arrays.asList(new Winning(2, 0, 0), new Winning(2, 1, 5))),
                new Lottery(1, "2020-03-07", new int[]{10, 20, 30, 40, 41, 42}, new int[]{43}, null,
                        new ArrayList<>()),
                new Lottery(1, "2020-03-11", new int[]{1, 2, 8, 9, 10, 15}, new int[]{16}, null,
                        new ArrayList<>()))));
    }

    /**
     * Stores one type-1 ticket on the given date, one Line per array, and returns it so its id can
     * be looked up later.
     */
    private Ticket store(long date, int[]... lines) {
        List<Line> l = new ArrayList<>();
        for (int[] n : lines) l.add(new Line(n));
        return db.createDrawTicketLines(1, date, l);
    }

    /**
     * Builds the history activity fully and waits until the adapter holds the expected number of
     * draw groups, because the list is filled after a load that finishes on the main looper;
     * waiting on the count avoids reading a half-filled adapter.
     */
    private ExpandableListAdapter open(int groups) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TicketsHistoryActivity.class);
        lv = Robolectric.buildActivity(TicketsHistoryActivity.class, i).setup().get()
                .findViewById(R.id.fragment_recent_tickets_lv);
        waitFor(() -> lv.getExpandableListAdapter() != null && lv.getExpandableListAdapter().getGroupCount() == groups);
        return lv.getExpandableListAdapter();
    }

    /**
     * Finds the on-screen row whose ticket container is tagged with group g and child c. The
     * waitFor(() -> true) only idles the main looper once, so rebuilt rows are laid out before
     * they are searched. Rows without that container, such as group headers, are skipped.
     */
    private View row(int g, int c) {
        waitFor(() -> true);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View n = lv.getChildAt(i).findViewById(R.id.container2);
            if (n != null && n.getTag(R.string.draw_group_position_tag).equals(g)
                    && n.getTag(R.string.draw_position_tag).equals(c)) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + g + "/" + c);
    }

    /**
     * The i-th TicketLine inside a ticket row, in the order the ticket's lines are stored.
     */
    private static TicketLine line(View row, int i) {
        return (TicketLine) ((ViewGroup) row.findViewById(R.id.container2)).getChildAt(i);
    }

    private static String label(View line) {
        return ((TextView) line.findViewById(R.id.text_result)).getText().toString().trim();
    }

    /**
     * Presses the positive button, then lets the main looper run whatever the click posted, such
     * as the save and the list refresh.
     */
    private static void set(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    // Job 7: edit mode, pickers bounded by the neighbours, the new numbers saved and shown.
    @Test
    public void editLineNumbers() {
        // Only the first line matches draw A, on the 3, hence the label 1/6; the second line is
        // there to check that an edit leaves it untouched.
        Ticket t = store(A, new int[]{3, 10, 20, 30, 40, 45}, new int[]{8, 9, 11, 12, 13, 14});
        open(1);
        row(0, 0).findViewById(R.id.history_ticket_edit_container).performClick();
        View r = row(0, 0);
        assertEquals(View.GONE, r.findViewById(R.id.history_ticket_edit_container).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.history_ticket_done_container).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.date_container).getVisibility());
        assertEquals(View.VISIBLE, line(r, 0).findViewById(R.id.image_edit).getVisibility());
        // Only after the row switches to edit mode do the done button, the date container and the
        // per-line edit icon show.
        assertEquals("1/6", label(line(r, 0)));
        line(r, 0).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup c = d.findViewById(R.id.number_picker_container);
        int[] bounds = new int[12];
        for (int i = 0; i < 6; i++) {
            bounds[2 * i] = ((NumberPicker) c.getChildAt(i)).getMinValue();
            bounds[2 * i + 1] = ((NumberPicker) c.getChildAt(i)).getMaxValue();
        }
        // Picker k runs from the previous number plus one to the next number minus one, with 1 and
        // 49 at the ends. For the second number, 10, that is 3+1=4 to 20-1=19; for the last, 45,
        // it is 40+1=41 to 49.
        assertArrayEquals(new int[]{1, 9, 4, 19, 11, 29, 21, 39, 31, 44, 41, 49}, bounds);
        ((NumberPicker) c.getChildAt(1)).setValue(4);
        set(d);
        // Setting the second picker to 4, its lower bound, changes only that number; the line now
        // matches 3 and 4, two numbers without the bonus, which A's no-bonus tier labels Free
        // play.
        assertArrayEquals(new int[]{3, 4, 20, 30, 40, 45}, db.getTicket(t.id).lines.get(0).numbers);
        assertArrayEquals(new int[]{8, 9, 11, 12, 13, 14}, db.getTicket(t.id).lines.get(1).numbers);
        assertEquals("Free play", label(line(row(0, 0), 0)));
    }

    // Job 8: the date picker opens on the draw's date, moves the ticket to the chosen draw and selects it.
    @Test
    public void changeDrawDate() {
        // The ticket under A is the only one of its draw, so moving it empties A's group.
        store(A, new int[]{1, 2, 11, 12, 13, 14});
        store(B, new int[]{5, 6, 7, 8, 9, 10});
        ExpandableListAdapter a = open(2);
        row(0, 0).findViewById(R.id.history_ticket_edit_container).performClick();
        row(0, 0).findViewById(R.id.date_container).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        DatePicker p = d.findViewById(R.id.datePicker);
        // DatePicker months are zero-based, so month 2 with day 4 is draw A's date: the picker
        // opens on the ticket's current draw.
        assertArrayEquals(new int[]{2020, 2, 4}, new int[]{p.getYear(), p.getMonth(), p.getDayOfMonth()});
        // Choosing C's day moves the ticket to draw C.
        p.updateDate(2020, 2, 11);
        set(d);
        // The count stays 2 because A's group goes while C's group arrives, leaving B then C.
        waitFor(() -> a.getGroupCount() == 2);
        assertEquals(B, ((ScannedDraw) a.getGroup(0)).getDraw().date);
        assertEquals(C, ((ScannedDraw) a.getGroup(1)).getDraw().date);
        // Under C the numbers 1 and 2 match and C has no tiers, so the label is the plain count
        // 2/6.
        assertEquals("2/6", label(line(row(1, 0), 0)));
        assertEquals(0, db.getTicketsByDraw(db.findDrawByTypeAndDate(1, A, false)).size());
        List<Ticket> moved = db.getTicketsAndLinesByDraw(db.findDrawByTypeAndDate(1, C, false));
        assertArrayEquals(new int[]{1, 2, 11, 12, 13, 14}, moved.get(0).lines.get(0).numbers);
        // The moved ticket's group is selected: the selected flat position equals group 1's header
        // position.
        assertEquals(lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), lv.getSelectedItemPosition());
        // One picker opens again after its dialog is closed.
        TicketDatePickerDialog picker = new TicketDatePickerDialog((Activity) lv.getContext());
        // A fresh picker is shown, cancelled and shown again, checking that closing it does not
        // stop a second show.
        picker.show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        picker.show();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // Job 9: delete from the long-press menu; the draw's group goes only when empty.
    @Test
    public void deleteTicket() {
        // Two tickets share A and one sits alone on B, so deleting from B removes its group while
        // deleting from A keeps it.
        Ticket t1 = store(A, new int[]{1, 2, 11, 12, 13, 14});
        Ticket t2 = store(A, new int[]{3, 4, 11, 12, 13, 14});
        Ticket t3 = store(B, new int[]{5, 6, 7, 8, 9, 10});
        ExpandableListAdapter a = open(2);
        // Group 1 is B here, since groups come in date order.
        delete(1, 0);
        assertEquals(1, a.getGroupCount());
        assertNull(db.getTicket(t3.id));
        // Which of A's two tickets is child 0 is not fixed, so its id is read from the adapter and
        // the survivor is worked out from it.
        long first = ((Ticket) a.getChild(0, 0)).id;
        delete(0, 0);
        assertEquals(1, a.getGroupCount());
        assertEquals(1, a.getChildrenCount(0));
        assertNull(db.getTicket(first));
        assertEquals(first == t1.id ? t2.id : t1.id, db.getTicket(((Ticket) a.getChild(0, 0)).id).id);
    }

    private void delete(int g, int c) {
        // The long press opens the row's menu; item 0 deletes, as the assertions after each call
        // show.
        row(g, c).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        waitFor(() -> true);
    }

    // Rule: the last tier with the exact match count and the bonus it needs gives the label.
    @Test
    public void prizeTierOfLine() {
        // A draw built in memory with the same numbers and tiers as A, so no database is needed.
        Draw d = new Draw(1, 1, A, new int[]{1, 2, 3, 4, 5, 6}, new int[]{7});
        d.winnings = Arrays.asList(new Winning(2, 0, 0), new Winning(2, 1, 5));
        // Trace: 1 and 2 match and 7 is the bonus; both tiers need two matches and the second also
        // needs the bonus, so both fit and the last one, paying 5, gives the label.
        assertEquals("Won $5", tier(d, 1, 2, 7, 20, 30, 40));
        assertEquals("Free play", tier(d, 1, 2, 20, 30, 40, 41));
        // Three matches fit no tier, so the label falls back to the match count; with one match
        // plus the bonus the count is followed by + Bonus.
        assertEquals("3/6", tier(d, 1, 2, 3, 30, 40, 41));
        assertEquals("1/6 + Bonus", tier(d, 1, 7, 20, 30, 40, 41));
        // With the tiers reversed the no-bonus tier comes last, so the same line now gets Free
        // play, which shows that list order decides.
        d.winnings = Arrays.asList(new Winning(2, 1, 5), new Winning(2, 0, 0));
        assertEquals("Free play", tier(d, 1, 2, 7, 20, 30, 40));
    }

    private static String tier(Draw d, int... numbers) {
        // Builds a TicketLine view on the application context and reads its result label.
        return label(new TicketLine(RuntimeEnvironment.getApplication(), d, numbers));
    }
}
