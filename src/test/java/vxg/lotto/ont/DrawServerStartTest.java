/*
 * Robolectric tests of the draw download against a local DrawServer. They cover the application's
 * own start update, the receiver-to-service path that refreshes an open history, and an offline
 * start. Each test first waits for the start update to clear isDownloadUpdates, and the server
 * restarts after every test so changed settings or a stop do not carry over. store adds a ticket
 * line, and shown flattens the history list into one string for text checks.
 */
package vxg.lotto.ont;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import drawserver.DrawServer;
import vxg.lotto.ont.activities.TicketsHistoryActivity;
import vxg.lotto.ont.data.Draw;
import vxg.lotto.ont.data.Line;
import vxg.lotto.ont.database.LottoDatabase;
import vxg.lotto.ont.library.R;
import vxg.lotto.ont.tasks.DatebaseTask;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vxg.lotto.ont.TestSupport.waitFor;
import static vxg.lotto.ont.TestSupport.giveDeviceId;

@RunWith(RobolectricTestRunner.class)
public class DrawServerStartTest {
    private static DrawServer server;
    private final LottoApplication app = (LottoApplication) RuntimeEnvironment.getApplication();

    /**
     * Started before the first test so that the application's start update finds a server.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        server = TestSupport.startServer();
    }

    @Before
    public void deviceId() {
        giveDeviceId();
    }

    @After
    public void freshServer() throws IOException {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        TestSupport.stopServer();
    }

    // Job 6: the app's start stores the served draws and hash, broadcasts, and a rerun changes nothing.
    @Test
    public void startDownloadsDrawsOnce() {
        // The application starts an update when it is created, and the flag drops once that update
        // has finished.
        waitFor(() -> !app.isDownloadUpdates);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> app.getString(R.string.draw_update_intent).equals(i.getAction())));
        LottoDatabase db = new LottoDatabase(app).open();
        List<Draw> draws = db.getDraws();
        // The served feed holds seven draws; the first is type 3 with max-millions prizes, so it
        // goes through the LottoMaxLottery path.
        assertEquals(7, draws.size());
        Draw max = draws.get(0);
        assertEquals(3, max.type);
        // API dates are day, month and year separated by colons.
        assertEquals(LottoHelper.parseAPIDateFormat("17:06:2016"), max.date);
        assertArrayEquals(new int[] {1, 6, 15, 24, 32, 43, 49}, max.numbers);
        assertArrayEquals(new int[] {3}, max.bonus);
        assertEquals(9, db.getWinnings(max).size());
        assertTrue(db.getWinnings(max).stream().anyMatch(w -> w.match == 7 && w.bonus == 0 && w.amount == 50000000));
        assertEquals(3, db.getMaxmillionsWinnings(max).size());
        assertTrue(db.getMaxmillionsWinnings(max).stream()
                .anyMatch(w -> w.amount == 1000000 && Arrays.equals(new int[] {2, 10, 18, 25, 33, 41, 47}, w.numbers)));
        // A stored hash lets the rerun below recognise the unchanged feed.
        assertNotNull(LottoHelper.getHashState(app));
        Boolean[] again = {null};
        // With the same server and the same hash, the task reports false and writes nothing.
        new DatebaseTask(app, changed -> again[0] = changed).execute();
        waitFor(() -> again[0] != null);
        assertFalse(again[0]);
    }

    // Job 6: the UpdateDataReceiver broadcast runs the update service, whose broadcast refreshes an open history,
    // until the history is closed.
    @Test
    public void receiverUpdatesOpenHistory() throws IOException {
        waitFor(() -> !app.isDownloadUpdates);
        // A ticket for a day that the feed has no draw for, so the history shows it as pending.
        store(18, 2, 7, 12, 20, 30, 40);
        ActivityController<TicketsHistoryActivity> screen = Robolectric.buildActivity(TicketsHistoryActivity.class).setup();
        TicketsHistoryActivity history = screen.get();
        waitFor(() -> shown(history).contains(app.getString(R.string.draw_pending_message)));
        File data = File.createTempFile("draws", ".json");
        data.deleteOnExit();
        String json = new String(Files.readAllBytes(new File(DrawServer.DIR, "draws.json").toPath()), UTF_8);
        // Prepends a new type 1 draw for that day to a copy of the served feed; the changed feed
        // gives a new hash, so the next update downloads it.
        Files.write(data.toPath(), json.replace("\"draws\": [", "\"draws\": [{\"type\": 1, \"date\": \"2016-06-18\","
                + " \"numbers\": [2, 7, 12, 19, 28, 40], \"bonus\": [33], \"winnings\": []},").getBytes(UTF_8));
        server.settings.setProperty("draws", data.getPath());
        // Sent to this package so that the manifest's receiver gets it.
        app.sendBroadcast(new Intent(UpdateDataReceiver.ACTION_NAME).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DataUpdateService.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started services without running them, so the test creates the
        // service and delivers the start command itself.
        DataUpdateService service = Robolectric.buildService(DataUpdateService.class, intent).create().startCommand(0, 1).get();
        // The list now shows the draw's numbers, two digits each, followed by its bonus.
        waitFor(() -> shown(history).contains("02 07 12 19 28 40 33"));
        // The service stopped itself after passing the result on.
        assertTrue(shadowOf(service).isStoppedBySelf());
        screen.pause().stop().destroy();
        // Destroying the history unregisters its update receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(app.getString(R.string.draw_update_intent))).isEmpty());
    }

    // Job 6: with the server stopped the app still starts and the history shows the stored draws.
    @Test
    public void offlineStartShowsStoredDraws() {
        waitFor(() -> !app.isDownloadUpdates);
        store(15, 3, 5, 17, 1, 2, 4);
        TestSupport.stopServer();
        // A second start with the server down leaves the stored draws in place.
        app.onCreate();
        waitFor(() -> !app.isDownloadUpdates);
        TicketsHistoryActivity history = Robolectric.buildActivity(TicketsHistoryActivity.class).setup().get();
        // The expected numbers differ from the ticket's, so they come from a draw stored before
        // the server stopped.
        waitFor(() -> shown(history).contains("03 05 17 22 38 44 06"));
    }

    /**
     * Adds one type 1 line for the given day of June, written in the API date format.
     */
    private void store(int june, int... numbers) {
        new LottoDatabase(app).open().createDrawTicketLines(1,
                LottoHelper.parseAPIDateFormat(june + ":06:2016"), Arrays.asList(new Line(numbers)));
    }

    /** The texts the history list shows, in order. */
    static String shown(Activity history) {
        StringBuilder b = new StringBuilder();
        collect(history.findViewById(R.id.fragment_recent_tickets_lv), b);
        return b.toString();
    }

    /**
     * Walks depth-first, so the texts appear in view order, each followed by a space; buttons
     * count as text views.
     */
    private static void collect(View v, StringBuilder b) {
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append(' ');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }
}
