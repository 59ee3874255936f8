/*
 * Static helpers that send Google Analytics hits through the shared EasyTracker instance for the
 * given context. Each method builds one hit with MapBuilder and sends it: a screen view, a
 * "ui_action"/"button_press" event, a non-fatal exception or a timing hit. No method holds state
 * of its own, so callers may use them from any screen in any order.
 */
package vxg.lotto.ont;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;

public class GAHelper {

	/**
	 * The screen name is set on the tracker itself rather than on the hit, so it also goes with
	 * hits sent after this one.
	 */
	public static void registerScreen(Context context, String screen) {
		Tracker easyTracker = EasyTracker.getInstance(context);

		easyTracker.set(Fields.SCREEN_NAME, screen);
		easyTracker.send(MapBuilder.createAppView().build());
	}

	public static void registerButtonPress(Context context, String button) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);

		easyTracker.send(MapBuilder.createEvent("ui_action", // Event category (required)
				"button_press", // Event action (required)
				button, // Event label
				null) // Event value
				.build());
	}

	public static void registerCaughtException(Context context, Exception exception) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);

		// StandardExceptionParser builds the description from the current thread's name and the
		// exception.
		easyTracker.send(MapBuilder.createException(
				new StandardExceptionParser(context, null)
						.getDescription(Thread.currentThread().getName(), exception), // Exception description

				false) // Not a fatal exception
				.build());
	}

	public static void registerLoadingTime(Context context, String type, long delay) {
		Tracker easyTracker = EasyTracker.getInstance(context);

		easyTracker.send(MapBuilder.createTiming(type, // Timing category (required)
				delay, // Timing interval in milliseconds (required)
				null, // Timing name
				null) // Timing label
				.build());
	}

}
