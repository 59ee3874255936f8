/*
 * Runs the camera screen under Robolectric with a still picture: start renders a QR code to an
 * image file and names it through a system property that the camera view reads, and each test then
 * watches the screen's views, dialogs and the activity it starts. step and waitFor both drive the
 * main looper; step runs it one task at a time for states that appear only briefly. The camera
 * controller field is shared by start, end and tearDown, which always closes the activity and
 * clears the property, so the next test starts without a picture.
 */
package vxg.lotto.ont;

import android.app.AlertDialog;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.QRCodeEncoder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import vxg.lotto.ont.activities.CameraActivity;
import vxg.lotto.ont.activities.TicketsHistoryActivity;
import vxg.lotto.ont.data.ScannedDraw;
import vxg.lotto.ont.data.Ticket;
import vxg.lotto.ont.database.LottoDatabase;
import vxg.lotto.ont.library.R;

import static android.view.View.GONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vxg.lotto.ont.TestSupport.started;
import static vxg.lotto.ont.TestSupport.readyToScan;
import static vxg.lotto.ont.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class ScanTicketTest {
    /**
     * Type, date and twelve numbers; the scan splits the numbers into two six-number lines and
     * passes the type on as 1, as the first test checks.
     */
    static final String TICKET = "TYPE:6_49;DATE:15:06:2016;NUMBERS:1 2 3 4 5 6 7 8 9 10 11 12;";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and cleared by end, so end can run twice, once inside a test and again in
     * tearDown.
     */
    ActivityController<CameraActivity> camera;

    @Before
    public void setUp() {
        readyToScan();
    }

    @After
    public void tearDown() {
        System.clearProperty(CameraBridgeViewBase.IMAGE_PROPERTY);
        end();
    }

    void end() {
        // Pause, stop and destroy in that order, as a device would; the null check lets end run
        // when no camera was started.
        if (camera != null) camera.pause().stop().destroy();
        camera = null;
    }

    CameraActivity start(String qr) throws Exception {
        if (qr != null) {
            // Loads OpenCV's native library before any Mat is created.
            OpenCVLoader.initDebug();
            Mat m = new Mat();
            QRCodeEncoder.create().encode(qr, m);
            // Each QR module is enlarged eightfold with nearest-neighbour scaling, which keeps its
            // edges hard, and then a 40-pixel white border (value 255) is added as the quiet zone
            // a QR reader expects around the code.
            Imgproc.resize(m, m, new Size(m.cols() * 8, m.rows() * 8), 0, 0, Imgproc.INTER_NEAREST);
            Core.copyMakeBorder(m, m, 40, 40, 40, 40, Core.BORDER_CONSTANT, new Scalar(255));
            // The temp file is removed when the JVM exits; imwrite's result is asserted so a
            // failed write stops the test here rather than showing up later as a missing ticket.
            File f = File.createTempFile("ticket", ".png");
            f.deleteOnExit();
            assertTrue(Imgcodecs.imwrite(f.getPath(), m));
            System.setProperty(CameraBridgeViewBase.IMAGE_PROPERTY, f.getPath());
        }
        // setup runs create, start and resume, so scanning begins with the property already set.
        camera = Robolectric.buildActivity(CameraActivity.class).setup();
        return camera.get();
    }

    // Runs the main looper one message at a time, so no state shown in between is missed.
    static void step(BooleanSupplier c) throws InterruptedException {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        // Gives up after 15 seconds; it sleeps 2 ms only when the looper has nothing queued,
        // giving background threads time to post.
        long end = System.currentTimeMillis() + 15000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (l.isIdle()) Thread.sleep(2);
            else l.runOneTask();
        }
    }

    static boolean shown(CameraActivity a, int id) {
        return a.findViewById(id).isShown();
    }

    // Where the overlay draws the frame on the view; empty when it draws nothing.
    static List<Rect> drawn(TicketProcessView overlay, Bitmap frame) {
        List<Rect> places = new ArrayList<>();
        // An anonymous Canvas records each destination rectangle passed to drawBitmap instead of
        // drawing, and fails if any other bitmap is drawn; onDraw is called directly, so no layout
        // pass or invalidation is involved.
        overlay.onDraw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                assertSame(frame, bitmap);
                places.add(dst);
            }
        });
        return places;
    }

    @Test // job 4: a ticket's QR code is processed, vibrates, and the history opens with it saved
    public void scanOpensHistoryWithTicket() throws Exception {
        CameraActivity a = start(TICKET);
        // The three processing views only show together while the scan is being handled, so step
        // catches them before the history opens; meanwhile history_layout is hidden.
        step(() -> shown(a, R.id.cancel_layout) && shown(a, R.id.status_text4) && shown(a, R.id.animation_waiting_container));
        assertFalse(shown(a, R.id.history_layout));
        // Waits for the request to start the next screen, then closes the camera before checking.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        end();
        // The scanner vibrated for exactly the time Tutorial2Activity defines.
        assertEquals(Tutorial2Activity.VIBRATOR_TIME,
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Intent i = shadowOf(app).peekNextStartedActivity();
        assertEquals(1, i.getIntExtra("ticket_type_key", 0));
        assertEquals("15:06:2016", i.getStringExtra("ticket_date_key"));
        assertEquals("1 2 3 4 5 6 7 8 9 10 11 12", i.getStringExtra("ticket_numbers_key"));
        // The history is built from the camera's own intent, so the ticket is saved from those
        // extras: one type-1 draw on the ticket's date holding one ticket of two lines.
        TicketsHistoryActivity h = started(TicketsHistoryActivity.class);
        ExpandableListView lv = h.findViewById(R.id.fragment_recent_tickets_lv);
        waitFor(() -> lv.getExpandableListAdapter() != null);
        assertEquals(1, lv.getExpandableListAdapter().getGroupCount());
        List<ScannedDraw> draws = new LottoDatabase(app).open().getAllScannedTicketWithDraw();
        assertEquals(1, draws.size());
        assertEquals(1, draws.get(0).getDraw().type);
        assertEquals(LottoHelper.parseAPIDateFormat("15:06:2016"), draws.get(0).getDraw().date);
        Ticket t = draws.get(0).getTickets().get(0);
        assertEquals(1, draws.get(0).getTickets().size());
        assertEquals(2, t.lines.size());
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, t.lines.get(0).numbers);
        assertArrayEquals(new int[]{7, 8, 9, 10, 11, 12}, t.lines.get(1).numbers);
    }

    @Test // job 4: a QR code that is no ticket gives the recognition error dialog and opens nothing
    public void codeThatIsNoTicketGivesErrorDialog() throws Exception {
        // A readable QR code whose text is not in the ticket format.
        CameraActivity a = start("hello");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        end();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.ca_recognong_error_title), shadowOf(d).getTitle().toString());
        assertEquals(a.getString(R.string.ca_recognong_error_message), shadowOf(d).getMessage().toString());
        // getNextStartedActivity returns null when nothing was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test // job 4: the overlay shows the stored frame while processing; cancel resets the scanner,
    // brings back the scanning buttons and empties the overlay
    public void cancelReturnsToScanning() throws Exception {
        CameraActivity a = start(TICKET);
        // Stops as soon as the cancel button shows, that is, while processing.
        step(() -> shown(a, R.id.cancel_layout));
        CameraBridgeViewBase cam = a.findViewById(R.id.tutorial2_activity_surface_view);
        cam.disableView();
        TicketProcessView overlay = a.findViewById(R.id.ticket_process_view);
        // While the camera is disabled, the frame the activity holds is drawn exactly once, scaled
        // to the overlay's full size.
        assertEquals(List.of(new Rect(0, 0, overlay.getWidth(), overlay.getHeight())), drawn(overlay, a.getBitmap()));
        // Cleared before cancelling, so when the camera is enabled again it has no picture and
        // cannot scan the ticket a second time.
        System.clearProperty(CameraBridgeViewBase.IMAGE_PROPERTY);
        a.findViewById(R.id.cancel_layout).performClick();
        // Invalidation is reset after the click, so the wait below only passes if the overlay is
        // redrawn afterwards.
        shadowOf(overlay).clearWasInvalidated();
        cam.enableView();
        // Back in scanning: the three bottom buttons and the arrow show, cancel hides, and the
        // camera result reports scan mode.
        waitFor(() -> shown(a, R.id.history_layout) && shown(a, R.id.help_layout) && shown(a, R.id.feedback_layout)
                && !shown(a, R.id.cancel_layout) && shown(a, R.id.big_arrow)
                && a.getCameraResult().startsWith("MODE:SCAN") && shadowOf(overlay).wasInvalidated());
        end();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(GONE, a.findViewById(R.id.cancel_layout).getVisibility());
        // A null frame still fails on any drawn bitmap, so the empty list means the overlay now
        // draws nothing.
        assertEquals(List.of(), drawn(overlay, null));
    }

    @Test // job 4: when the scanner's folder can't be made, the camera screen closes instead of crashing
    public void cameraClosesWhenScannerCannotLoad() throws Exception {
        // The scanner's data folder is moved aside and a plain file takes its name, so creating
        // the folder fails; is_opencv_loaded is forced false so onCreate takes the loading path.
        // Both are restored in finally even when an assertion fails.
        File folder = new File(Tutorial2Activity.DATA_PATH), aside = new File(folder + ".aside");
        folder.getParentFile().mkdirs();
        folder.renameTo(aside);
        assertTrue(folder.createNewFile());
        boolean loaded = Tutorial2Activity.is_opencv_loaded;
        Tutorial2Activity.is_opencv_loaded = false;
        try {
            // Only create is run, because the activity finishes during it.
            CameraActivity a = Robolectric.buildActivity(CameraActivity.class).create().get();
            // CREATED: super.onCreate ran; a device stops an activity whose onCreate skips it.
            assertEquals(Lifecycle.State.CREATED, a.getLifecycle().getCurrentState());
            assertTrue(a.isFinishing());
        } finally {
            Tutorial2Activity.is_opencv_loaded = loaded;
            folder.delete();
            aside.renameTo(folder);
        }
    }

    @Test // job 4: with no picture the camera waits with its hint, opens nothing, and the logos cycle
    // until the screen stops, also after a pause
    public void noPictureWaitsWithHintAndLogosCycle() throws Exception {
        // Threads alive before the test, so the check at the end looks only at timer threads this
        // screen started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        CameraActivity a = start(null);
        ImageView logo = a.findViewById(R.id.logo_image);
        // seen holds three successive logo drawables; the third differs from the first, so at
        // least three logos take turns, and waiting for the first to come back shows the sequence
        // repeats.
        Drawable[] seen = {logo.getDrawable(), null, null};
        waitFor(() -> shown(a, R.id.big_arrow));
        assertEquals(a.getString(R.string.ca_hint_textview), ((TextView) a.findViewById(R.id.status_text4)).getText().toString());
        waitFor(() -> (seen[1] = logo.getDrawable()) != seen[0]);
        waitFor(() -> (seen[2] = logo.getDrawable()) != seen[1]);
        assertNotSame(seen[0], seen[2]);
        waitFor(() -> logo.getDrawable() == seen[0]);
        // A pause and resume before ending checks that the cycling and the teardown both hold
        // after a pause.
        camera.pause().resume();
        end();
        // java.util.Timer names its threads Timer- followed by a number, so no new such thread
        // left means every timer the screen started was cancelled.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
        assertNull(shadowOf(app).getNextStartedActivity());
        // No dialog either: with no picture nothing is recognised.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
