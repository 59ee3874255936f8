/*
 * Robolectric tests of the launch route and the first screens. The splash screen leads to region,
 * tutorial or camera depending on stored preferences; the tests also cover the region choice, the
 * tutorial pages and skip, help, and the camera overlay's rectangle mapping. start launches
 * SplashScreen through the manifest's launch intent and lets it finish. camera picks up the
 * CameraActivity that was started and records it, so endCameras can pause, stop and destroy it
 * afterwards. Preferences written between starts steer the next route.
 */
package vxg.lotto.ont;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vxg.lotto.ont.activities.*;
import vxg.lotto.ont.fragments.*;
import vxg.lotto.ont.library.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vxg.lotto.ont.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cameras reached through started() have no controller, so they are collected here for
     * teardown.
     */
    private final List<Activity> cams = new ArrayList<>();

    @Before
    public void device() {
        giveDeviceId();
    }

    @After
    public void endCameras() {
        // Instrumentation drives the lifecycle of activities that the test did not build itself.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        for (Activity c : cams) {
            in.callActivityOnPause(c);
            in.callActivityOnStop(c);
            in.callActivityOnDestroy(c);
        }
    }

    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher is the splash screen, so the app starts as the
        // system would start it.
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Half a second of main-looper time lets the splash run its delayed step and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());
    }

    private CameraActivity camera() {
        CameraActivity c = started(CameraActivity.class);
        cams.add(c);
        // Every camera reached in these tests must show the help control.
        assertEquals(View.VISIBLE, c.findViewById(R.id.help_layout).getVisibility());
        return c;
    }

    private TutorialPagerFragment pager(Activity tutorial) {
        // The tutorial hosts framework fragments, so the lookup goes through getFragmentManager.
        return (TutorialPagerFragment) tutorial.getFragmentManager().findFragmentById(R.id.activity_tutorial_container);
    }

    @Test // job 1: the demo flag is stored; the start opens region, then tutorial, then camera
    public void startRoutes() {
        // The demo flag is already set before any screen starts.
        assertTrue(LottoHelper.isDemo(app));
        start();
        RadioGroup g = started(RegionActivity.class).findViewById(R.id.activity_region_radiogroup);
        // With no region stored, the region screen comes first, offering two choices.
        assertEquals(2, g.getChildCount());
        LottoHelper.writeRegion(app, "Ontario");
        start();
        // With a region stored but the tutorial not yet seen, the tutorial opens with its pages in
        // place.
        assertTrue(pager(started(TutorialActivity.class)).getViewPager().getChildCount() > 0);
        LottoHelper.setTutorialHasBeenShownPref(app);
        start();
        camera();
    }

    @Test // job 2: region choice shows accept, is restored on resume, stored, and moves on (or only closes)
    public void region() {
        start();
        RegionActivity r = started(RegionActivity.class);
        RadioGroup g = r.findViewById(R.id.activity_region_radiogroup);
        View accept = r.findViewById(R.id.activity_region_acept_button);
        assertEquals("Ontario", ((RadioButton) g.getChildAt(0)).getText().toString());
        assertEquals("Quebec", ((RadioButton) g.getChildAt(1)).getText().toString());
        // Accept stays hidden until a region is picked.
        assertNotEquals(View.VISIBLE, accept.getVisibility());
        g.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, accept.getVisibility());
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Pausing, clearing the group and resuming checks that onResume restores the picked
        // region.
        in.callActivityOnPause(r);
        g.clearCheck();
        in.callActivityOnResume(r);
        assertTrue(((RadioButton) g.getChildAt(1)).isChecked());
        accept.performClick();
        assertEquals("Quebec", LottoHelper.getRegion(app));
        assertTrue(r.isFinishing());
        started(TutorialActivity.class);

        LottoHelper.setTutorialHasBeenShownPref(app);
        // With the tutorial already seen, accepting a region goes straight to the camera.
        r = Robolectric.buildActivity(RegionActivity.class).setup().get();
        r.findViewById(R.id.activity_region_acept_button).performClick();
        camera();

        // Opened with NEED_FINISH_ACTIVITY, accept stores the region and only closes the screen.
        Intent menu = new Intent(app, RegionActivity.class).putExtra(RegionActivity.NEED_FINISH_ACTIVITY, true);
        r = Robolectric.buildActivity(RegionActivity.class, menu).setup().get();
        ((RadioGroup) r.findViewById(R.id.activity_region_radiogroup)).getChildAt(0).performClick();
        r.findViewById(R.id.activity_region_acept_button).performClick();
        assertEquals("Ontario", LottoHelper.getRegion(app));
        assertTrue(r.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test // job 3: four pages; skip marks it seen and opens the camera; from the camera's help skip only closes
    public void tutorial() {
        LottoHelper.writeRegion(app, "Ontario");
        start();
        TutorialActivity t = started(TutorialActivity.class);
        TutorialPagerFragment f = pager(t);
        ViewPager p = f.getViewPager();
        // Pages are addressed relative to the starting item. Five steps cover the four pages plus
        // one wrap, where item first + 4 shows the first page and its color again.
        int first = p.getCurrentItem();
        Class<?>[] pages = {TutorialFirstFragment.class, TutorialSecondFragment.class,
                TutorialThirdFragment.class, TutorialFourthFragment.class};
        int[] colors = {R.color.tutorial_1, R.color.tutorial_2, R.color.tutorial_3, R.color.tutorial_4};
        for (int i = 0; i < 5; i++) {
            p.setCurrentItem(first + i, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i % 4], f.getChildFragmentManager().getFragments().stream()
                    .filter(android.app.Fragment::getUserVisibleHint).findFirst().get().getClass());
            assertEquals(t.getColor(colors[i % 4]), ((ColorDrawable) p.getBackground()).getColor());
        }
        f.getSkipButton().performClick();
        assertTrue(t.isFinishing());
        assertTrue(LottoHelper.getTutorialHasBeenShownPref(app));
        // Cleared so that only the help tap's event is counted.
        FlurryAgent.loggedEvents().clear();
        camera().findViewById(R.id.help_layout).performClick();
        assertEquals(List.of("Scan_Help_Pressed"), FlurryAgent.loggedEvents());
        // Help opens the tutorial again; skipping it now closes it and starts nothing.
        t = started(TutorialActivity.class);
        pager(t).getSkipButton().performClick();
        assertTrue(t.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The tutorial flag is set, so a fresh start leads to the camera.
        start();
        camera();
    }

    @Test // job 16: help shows the manifest's version, links the video text and reports the screen
    public void help() throws Exception {
        Tracker.sentHits().clear();
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The text is "Lotto v. " followed by versionName, a dot and versionCode, so versionName
        // 1.2 with versionCode 5 reads "Lotto v. 1.2.5".
        assertEquals("Lotto v. " + pi.versionName + "." + pi.versionCode,
                ((TextView) h.findViewById(R.id.version_text)).getText().toString());
        Spanned s = (Spanned) ((TextView) h.findViewById(R.id.instruction_text)).getText();
        URLSpan[] u = s.getSpans(0, s.length(), URLSpan.class);
        // Exactly one link, spanning the words "youtube video" and pointing to help_youtube_link.
        assertEquals(1, u.length);
        assertEquals(h.getString(R.string.help_youtube_link), u[0].getURL());
        assertEquals("youtube video", s.subSequence(s.getSpanStart(u[0]), s.getSpanEnd(u[0])).toString());
        // Opening help sends a single screen-view hit.
        assertEquals(List.of(Map.of("hitType", "appview", "screenName", "How to scan lottery tickets")),
                Tracker.sentHits());
    }

    @Test // job 19: the camera's overlay scales frame rectangles to the view once the frame size is known
    public void ticketProcessView() {
        System.clearProperty(CameraBridgeViewBase.IMAGE_PROPERTY);
        LottoHelper.writeRegion(app, "Ontario");
        LottoHelper.setTutorialHasBeenShownPref(app);
        start();
        CameraActivity c = camera();
        TicketProcessView v = c.findViewById(R.id.ticket_process_view);
        // The frame width is known only after the camera delivers a frame, so the test polls for
        // it.
        waitFor(() -> c.getFrameWidth() > 0);
        assertEquals(960, c.getFrameWidth());
        // The expected rectangle is the input with its axes swapped and doubled: y 270..540
        // becomes x 540..1080, and x 480..960 becomes y 960..1920.
        assertEquals(new Rect(540, 960, 1080, 1920),
                v.rect_convert_ocv_to_view(new Rect(480, 270, 960, 540), new Rect(0, 0, 1080, 1920)));
        // With a frame height of zero, the conversion hands back the same Rect object unchanged.
        c.mFrameHeight = 0;
        Rect r = new Rect(1, 2, 3, 4);
        assertSame(r, v.rect_convert_ocv_to_view(r, new Rect(0, 0, 1080, 1920)));
    }
}
