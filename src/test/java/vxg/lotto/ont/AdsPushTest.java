/*
 * Robolectric tests for where the interstitial appears, for the server-driven ad flags and for the
 * stored registration id. start and end keep at most one CameraActivity alive and tear it down
 * through its controller. idle runs the main looper's pending tasks, and only then can navigation
 * or finishing go on after an ad. The flags are set in shared preferences before the camera
 * starts.
 */
package vxg.lotto.ont;

import android.app.Application;
import android.os.AsyncTask;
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

import java.util.concurrent.atomic.AtomicBoolean;

import drawserver.DrawServer;
import vxg.lotto.ont.activities.CameraActivity;
import vxg.lotto.ont.activities.SplashScreen;
import vxg.lotto.ont.activities.TicketsHistoryActivity;
import vxg.lotto.ont.library.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vxg.lotto.ont.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class AdsPushTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<CameraActivity> camera;

    @Before
    public void setUp() {
        readyToScan();
    }

    @After
    public void tearDown() {
        end();
        stopServer();
    }

    CameraActivity start() {
        // Ends any earlier camera so that a second start in one test replaces it.
        end();
        camera = Robolectric.buildActivity(CameraActivity.class).setup();
        return camera.get();
    }

    void end() {
        if (camera != null) camera.pause().stop().destroy();
        camera = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test // job 14: the interstitial shows before the history, on Back on the history and on the camera
    public void adsShowOnHistoryAndExit() {
        app.getSharedPreferences(LottoHelper.PREFERENCE_FILE_NAME, 0).edit().putBoolean("ad_on_history", true)
                .putBoolean("ad_on_exit", true).putBoolean("ad_on_exit_history", true).commit();
        CameraActivity c = start();
        c.findViewById(R.id.history_layout).performClick();
        // With the history ad on, the click starts nothing yet; the history opens only after the
        // looper runs.
        assertNull(shadowOf(app).peekNextStartedActivity());
        idle();
        TicketsHistoryActivity h = started(TicketsHistoryActivity.class);
        ExpandableListView lv = h.findViewById(R.id.fragment_recent_tickets_lv);
        // Waits for the list's adapter so the history has loaded before Back is pressed.
        waitFor(() -> lv.getExpandableListAdapter() != null);
        h.onBackPressed();
        // Back first shows the exit ad, and the activity finishes only after the looper runs.
        assertFalse(h.isFinishing());
        idle();
        assertTrue(h.isFinishing());
        c.onBackPressed();
        assertFalse(c.isFinishing());
        idle();
        assertTrue(c.isFinishing());
    }

    @Test // job 14: the server's ad preferences reach the app through the splash screen
    public void adPreferencesFromServer() throws Exception {
        DrawServer s = startServer();
        s.settings.setProperty("ad_on_history", "true");
        s.settings.setProperty("ad_on_exit", "false");
        Robolectric.buildActivity(SplashScreen.class).setup();
        // The splash screen fetches the flags in the background, so the test polls until both
        // preferences match the server's settings.
        waitFor(() -> LottoHelper.isShowAdOnHistory(app) && !LottoHelper.isShowAdOnExit(app));
    }

    @Test // job 15: the camera's first start stores a registration id, a later start keeps it
    public void registrationIdStoredAndKept() {
        assertEquals("", LottoHelper.getRegistrationId(app));
        start();
        waitFor(() -> !LottoHelper.getRegistrationId(app).isEmpty());
        String id = LottoHelper.getRegistrationId(app);
        start();
        AtomicBoolean done = new AtomicBoolean();
        // A marker queued on the serial executor runs after any task the second start queued
        // there, so once it has run the check sees that work finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        assertEquals(id, LottoHelper.getRegistrationId(app));
    }
}
