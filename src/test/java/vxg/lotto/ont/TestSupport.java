/*
 * Helpers the Robolectric tests share: one draw server at a time held in a static field,
 * preference and device-id setup that lets the app start, a loop that runs the main looper until a
 * condition holds, and building the activity the app asked to start. startServer and stopServer
 * pair through the static field, so a server a test left running is still closed by the next
 * start.
 */
package vxg.lotto.ont;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import drawserver.DrawServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the draw server stand-in on the app's port, the main looper run while
 * background work finishes, and the screen the app opened next.
 */
public final class TestSupport {
    private static DrawServer server;

    /** A fresh draw server on the app's port, with the settings it ships with. */
    public static DrawServer startServer() throws IOException {
        // Any server still running is stopped first, so the port is free.
        stopServer();
        server = DrawServer.start(8089);
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            // The field is cleared so a second stop does nothing.
            server.stop();
            server = null;
        }
    }

    /** A device has an ANDROID_ID, which the ad setup hashes; Robolectric's has none until given one. */
    public static void giveDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2b9c0e7a1d4e36");
    }

    /** A region chosen and the tutorial seen, so the app's start goes to the camera. */
    public static void readyToScan() {
        LottoHelper.writeRegion(RuntimeEnvironment.getApplication(), "Ontario");
        LottoHelper.setTutorialHasBeenShownPref(RuntimeEnvironment.getApplication());
        giveDeviceId();
    }

    /** Runs the main looper until the condition holds; background tasks post their results to it. */
    public static void waitFor(BooleanSupplier condition) {
        // The looper is idled before each check so posted results are seen, and the 20 ms sleeps
        // give background threads time; after 15 seconds the test fails. The condition is always
        // checked at least once, even past the deadline.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the app started last, checked to be of this type and created as the system would. */
    public static <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started intent can be
        // taken only once; the class name is asserted before the activity is built from it with
        // setup.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
