/*
 * Checks the app's exchanges with a local draw server: before each test TestSupport starts a fresh
 * server, and after it the server is stopped; each test changes the server's settings or reads
 * what it received. One test drives the splash screen into the camera to see the server's alarm,
 * another opens the history screen with scan extras to store tickets and subscribe them, and the
 * last checks date parsing on its own. The app's startup download is awaited before the server
 * starts.
 */
package vxg.lotto.ont;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import drawserver.DrawServer;
import vxg.lotto.ont.activities.CameraActivity;
import vxg.lotto.ont.activities.SplashScreen;
import vxg.lotto.ont.activities.TicketsHistoryActivity;
import vxg.lotto.ont.data.Line;
import vxg.lotto.ont.data.ScannedDraw;
import vxg.lotto.ont.data.Ticket;
import vxg.lotto.ont.database.LottoDatabase;
import vxg.lotto.ont.library.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vxg.lotto.ont.TestSupport.waitFor;
import static vxg.lotto.ont.TestSupport.giveDeviceId;

@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {
    private final LottoApplication app = (LottoApplication) RuntimeEnvironment.getApplication();
    private DrawServer server;

    @Before
    public void setUp() throws IOException {
        giveDeviceId();
        waitFor(() -> !app.isDownloadUpdates);
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    // Job 13: the server's alarm for this version shows on the camera after the splash; "lock" can't be dismissed.
    @Test
    public void alarmShowsAfterSplash() throws Exception {
        // Region chosen and tutorial seen, so the splash moves on to the camera.
        LottoHelper.writeRegion(app, "Ontario");
        LottoHelper.setTutorialHasBeenShownPref(app);
        SharedPreferences prefs = app.getSharedPreferences(LottoHelper.PREFERENCE_FILE_NAME, 0);
        // The alarm is tied to the installed versionName, so it applies to this build.
        server.settings.setProperty("alarm_version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        server.settings.setProperty("alarm_message", "Please update");
        // An empty type is a plain alarm and lock is one that can't be dismissed; both go through
        // the same splash-to-camera path.
        for (String type : new String[] {"", "lock"}) {
            server.settings.setProperty("alarm_type", type);
            Robolectric.buildActivity(SplashScreen.class).setup();
            // The splash has fetched the settings once the type appears in the preferences.
            waitFor(() -> type.equals(prefs.getString("alarm_type", null)));
            // Runs half a second of main looper time so the splash can start the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
            ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Please update", shadowOf(dialog).getMessage().toString());
            // The dialog is cancelable exactly when the type is empty.
            assertEquals(type.isEmpty(), shadowOf(dialog).isCancelable());
            // Closed before the next round, so each round reads its own dialog.
            camera.pause().stop().destroy();
        }
    }

    // Job 5: a scanned ticket is split into lines, stored once per draw date, and each new ticket subscribed.
    @Test
    public void scannedTicketStoredAndSubscribed() {
        // The registration id is stored before scanning, so every subscription carries it.
        LottoHelper.storeRegistrationId(app, "reg-1");
        // A date range gives one draw per end date, so one scan yields two tickets and two
        // subscriptions, with the dates sent as yyyy-MM-dd.
        scan(1, "15:06:2016-18:06:2016", "1 2 3 4 5 6 7 8 9 10 11 12");
        waitFor(() -> server.subscriptions.size() == 2);
        assertEquals(new HashSet<>(Arrays.asList(Map.of("reg_id", "reg-1", "type", "1", "date", "2016-06-15"),
                Map.of("reg_id", "reg-1", "type", "1", "date", "2016-06-18"))), new HashSet<>(server.subscriptions));
        // Rescanning the same ticket adds nothing, type 3 splits fourteen numbers into two lines
        // of seven, and the seven-number type-1 scan adds no entry, as the expected list shows.
        scan(1, "15:06:2016-18:06:2016", "1 2 3 4 5 6 7 8 9 10 11 12");
        scan(3, "17:06:2016", "1 2 3 4 5 6 7 8 9 10 11 12 13 14");
        scan(1, "11:06:2016", "1 2 3 4 5 6 7");
        List<String> stored = new ArrayList<>();
        for (ScannedDraw d : new LottoDatabase(app).open().getAllScannedTicketWithDraw()) {
            for (Ticket t : d.getTickets()) {
                // Each entry is the type, the date, then each line after a |;
                // convertNumbersToString leaves a space after every number, hence the trailing
                // spaces in the expected strings.
                StringBuilder b = new StringBuilder(d.getDraw().type + " " + LottoHelper.getOriginalTicketDate(d.getDraw().date));
                for (Line l : t.lines) {
                    b.append("|").append(LottoHelper.convertNumbersToString(l.numbers));
                }
                stored.add(b.toString());
            }
        }
        // Sorted so the check does not depend on the order the database returns.
        Collections.sort(stored);
        assertEquals(Arrays.asList("1 2016-06-15|1 2 3 4 5 6 |7 8 9 10 11 12 ",
                "1 2016-06-18|1 2 3 4 5 6 |7 8 9 10 11 12 ",
                "3 2016-06-17|1 2 3 4 5 6 7 |8 9 10 11 12 13 14 "), stored);
    }

    private void scan(int type, String date, String numbers) {
        Intent intent = new Intent(app, TicketsHistoryActivity.class)
                .putExtra(TicketsHistoryActivity.TICKET_TYPE_KEY, type)
                .putExtra(TicketsHistoryActivity.TICKET_DATE_KEY, date)
                .putExtra(TicketsHistoryActivity.TICKET_NUMBERS_KEY, numbers);
        // Opening the history with scan extras is what stores the ticket; once the adapter exists,
        // the load has finished.
        TicketsHistoryActivity history = Robolectric.buildActivity(TicketsHistoryActivity.class, intent).setup().get();
        ExpandableListView list = history.findViewById(R.id.fragment_recent_tickets_lv);
        waitFor(() -> list.getExpandableListAdapter() != null);
    }

    // Rule: a scanned DATE is dd:MM:yyyy at local midnight; anything else gives -1.
    @Test
    public void parseAPIDateFormat() {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone makes local midnight a known instant; the old default is restored in
        // finally so other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        try {
            assertEquals(new GregorianCalendar(2016, Calendar.JUNE, 15).getTimeInMillis(), LottoHelper.parseAPIDateFormat("15:06:2016"));
            // Both year-first input and free text give -1.
            assertEquals(-1, LottoHelper.parseAPIDateFormat("2016-06-15"));
            assertEquals(-1, LottoHelper.parseAPIDateFormat("garbage"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
