/*
 * Stateless static helpers shared across the app. They cover a network check, keeping a push
 * registration ID tied to the app version code, converting ticket numbers to and from
 * space-separated strings, parsing and formatting draw dates, per-draw-type limits and names, a
 * feedback email with the log file attached, and Flurry events. Persistent settings live in the
 * "lotto_settings" preference file, where they are read and written here and also written by
 * LottoApplication, so keys such as "IsDemo" must match in both places. The push ID and its
 * version code go to a separate preference file.
 */
package vxg.lotto.ont;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import vxg.lotto.ont.data.Draw;
import vxg.lotto.ont.utils.SafeInteger;

public class LottoHelper {

	//Flurry events
	public static final String FLURRY_EVENT_MENU_PRESSED = "Menu_Pressed";
	/**
	 * Parameter key that callers pass to flurryParametrEvent together with one of the menu item
	 * values below.
	 */
	public static final String FLURRY_EVENT_MENU_PRESSED_PARAMETR = "MenuItem";
	public static final String FLURRY_EVENT_MENU_PRESSED_SCAN = "Scan";
	public static final String FLURRY_EVENT_MENU_PRESSED_SEND_FEEDBACK = "SendFeedback";
	public static final String FLURRY_EVENT_MENU_PRESSED_HELP = "Help";
	public static final String FLURRY_EVENT_SACN_HELP = "Scan_Help_Pressed";
	public static final String FLURRY_EVENT_TICKET_NUMBERS_EDIT = "Ticket_NumbersEdit_Pressed";
	public static final String FLURRY_EVENT_TICKET_DEMO_DIALOG = "Ticket_DemoDialog_Shown";

	public final static int LOTTO_649_NUMBERS_IN_ROW = 6;
	public final static int LOTTO_MAX_NUMBERS_IN_ROW = 7;
	public final static int ONTARIO_49_NUMBERS_IN_ROW = 6;
	public final static int CALOTTO_MEGA_IN_ROW = 6;
	public final static int CALOTTO_PB_IN_ROW = 6;

	/**
	 * convertNumbersToString writes this same single space after each number, so its output splits
	 * back correctly in convertStringToNumbers.
	 */
	public final static String TICKET_NUMBERS_SEPARATOR = " ";

	public static final String PREFERENCE_FIELD_REGION = "vxg.lotto.ont.REGION";
	public static final String PREFERENCE_FILE_NAME = "lotto_settings";

	/**
	 * Defaults returned by the isShowAd* and isShowAllLines readers when their preference key has
	 * never been written.
	 */
	public static final boolean SHOW_AD_ON_HISTORY = false;
	public static final boolean SHOW_AD_ON_EXIT_HISTORY = true;
	public static final boolean SHOW_AD_ON_EXIT_APP = true;
	public static final boolean SHOW_ALL_LINES = false;
	public static final String FEEDBACK_MAIL = "support@feedback.example";

	public static final String TUTORIAL_HAS_BEEN_SHOWN_PREF = "com.zennex.lotto.tutorial";

	/**
	 * Keys inside the GCM_PREFERENCES_NAME file; the ID and the version code are always stored
	 * together by storeRegistrationId.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String SHARED_PREFERENCES_NAME = "com.zennex.lotto.preferencesFile";
	public static final String GCM_PREFERENCES_NAME = "com.zennex.lotto.gcmPreferencesFile";
	public static final String PROPERTY_APP_VERSION = "appVersion";

	public static boolean isOnline(Context context) {
		// Any exception, such as a missing system service, is treated as offline; a null active
		// network also returns false.
		try {
			NetworkInfo networkInfo = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

				return true;
			}
		} catch (Exception e) {
		}
		return false;

	}

	/**
	 * Returns "" when no ID is stored or when the stored version code differs from the installed
	 * one, so the caller registers again.
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("TAG", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("TAG", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Stores the current version code with the ID so getRegistrationId can tell when the app has
	 * been updated.
	 */
	public static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.apply();
	}

	public static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(GCM_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * A missing package is reported to Analytics and then rethrown as an unchecked exception, so
	 * callers never get a fallback value.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("TAG",
					"Error in getting package, reason: " + e.getMessage());
			GAHelper.registerCaughtException(context, e);
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Each number is followed by a space, e.g. {3, 15, 42} gives "3 15 42 " with a trailing space.
	 */
	public static String convertNumbersToString(final int[] numbers) {
		String returnValue = "";
		for (int number : numbers) {
			returnValue += number + " ";
		}
		return returnValue;
	}

	/**
	 * An empty input returns null rather than an empty array. String.split drops trailing empty
	 * strings, so "3 15 42 " gives three values.
	 */
	public static int[] convertStringToNumbers(final String numbers) {
		int[] result = null;
		if (numbers.isEmpty()) {
			Log.e("LottoD", "LottoD. Number string is empty");
		} else {
			String[] numberStrings = numbers
					.split(LottoHelper.TICKET_NUMBERS_SEPARATOR);

			int index = 0;
			result = new int[numberStrings.length];
			for (String element : numberStrings) {
				// If parsing throws NumberFormatException, the slot keeps its default of 0 and the
				// finally block still advances index, so later numbers stay in their positions.
				try {
					result[index] = SafeInteger.parseInt(element);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					Log.e("LottoD", "LottoD. Can't parse Int value: " + element
							+ " from string: '" + numbers + "'");
				} finally {
					index++;
				}

			}
		}

		return result;
	}

	/**
	 * Expects day, month and four-digit year separated by colons, parsed in the default time zone;
	 * returns -1 if parsing fails.
	 */
	public static long parseAPIDateFormat(final String datebaseFormat) {
		long result = -1;
		SimpleDateFormat f = new SimpleDateFormat("dd:MM:yyyy");
		try {
			Date d = f.parse(datebaseFormat);
			result = d.getTime();
		} catch (ParseException e) {
			Log.e("LottoD", "LottoD. Can't parse date string: '"
					+ datebaseFormat + "'");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Formats epoch milliseconds as year-month-day with dashes.
	 */
	public static String getOriginalTicketDate(long date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
		Date drawDate = new Date(date);

		return f.format(drawDate);
	}

	/**
	 * The Canadian locale is used whatever the device locale is, so the month abbreviation does
	 * not follow the user's language.
	 */
	public static String getFormatedDateByLocale(Context context, long date) {
		String dateFormat = "dd-MMM-yyyy";

		Date drawDate = new Date(date);

		SimpleDateFormat f = new SimpleDateFormat(dateFormat, Locale.CANADA);
		return f.format(drawDate);
	}

	/**
	 * Lotto MAX has 7 numbers per row; 6/49, Ontario 49, POWERBALL and MEGA Millions keep the
	 * default of 6; an unknown type gives -1.
	 */
	public static int getNumberOfValuesPerLine(int drawType) {
		int result = ONTARIO_49_NUMBERS_IN_ROW;
		switch (drawType) {
		case Draw.TYPE_LOTTO_649:
		case Draw.TYPE_ONTARIO_49:
			break;
		case Draw.TYPE_LOTTO_MAX:
			result = LOTTO_MAX_NUMBERS_IN_ROW;
			break;
		case Draw.TYPE_POWERBALL:
		case Draw.TYPE_MEGAMILLION:

			break;

		default:
			result = -1;
			Log.e("LottoD", "LottoD. No row length specified for draw type '"
					+ drawType + "'");
			break;
		}
		return result;
	}

	/**
	 * 6/49, Ontario 49 and Lotto MAX use 49, POWERBALL 59 and MEGA Millions 75; an unknown type
	 * gives -1.
	 */
	public static int getDrawMaxNumber(int drawType) {
		int result = 49;
		switch (drawType) {
		case Draw.TYPE_LOTTO_649:
		case Draw.TYPE_ONTARIO_49:
		case Draw.TYPE_LOTTO_MAX:
			break;
		case Draw.TYPE_POWERBALL:
			result = 59;
			break;
		case Draw.TYPE_MEGAMILLION:
			result = 75;
			break;

		default:
			result = -1;
			Log.e("LottoD", "LottoD. No row length specified for draw type '"
					+ drawType + "'");
			break;
		}
		return result;
	}

	/**
	 * Only POWERBALL (35) and MEGA Millions (15) have a bonus range; every other type logs and
	 * returns -1.
	 */
	public static int getDrawMaxBonusNumber(int drawType) {
		int result = -1;
		switch (drawType) {
		case Draw.TYPE_POWERBALL:
			result = 35;
			break;
		case Draw.TYPE_MEGAMILLION:
			result = 15;
			break;

		default:
			Log.e("LottoD", "LottoD. No row length specified for draw type '"
					+ drawType + "'");
			break;
		}
		return result;
	}

	/**
	 * Every time-of-day field is cleared, including AM_PM and the 12-hour field, so the result is
	 * the start of the current day in the default time zone.
	 */
	public static long getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		cal.setLenient(false);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		return cal.getTimeInMillis();
	}

	/**
	 * An unknown draw type returns an empty name rather than null.
	 */
	public static String getLotteryName(int drawType) {
		String result = "";
		switch (drawType) {
		case Draw.TYPE_LOTTO_649:
			result = "Lotto 6/49";
			break;
		case Draw.TYPE_ONTARIO_49:
			result = "Ontario 49";
			break;
		case Draw.TYPE_LOTTO_MAX:
			result = "Lotto MAX";
			break;
		case Draw.TYPE_POWERBALL:
			result = "POWERBALL";
			break;
		case Draw.TYPE_MEGAMILLION:
			result = "MEGA Millions";
			break;

		default:
			break;
		}
		return result;
	}


	/**
	 * Joins the version name and code with a dot, e.g. name "2.3" and code 15 give "2.3.15";
	 * "1.0.1" is used if the package lookup fails.
	 */
	public static String getVersionNameCode(Context context) {
		String result;
		try {
			String appVersionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			int appVersionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;

			result = appVersionName + "." + String.valueOf(appVersionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			result = "1.0.1";
		}
		return result;

	}

	public static void sendFeedback(Context context) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:" + FEEDBACK_MAIL));

		String subject = "Lotto v. " + LottoHelper.getVersionNameCode(context)
				+ " feedback";
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		String body = "\nMy device " + android.os.Build.MODEL
				+ "\nAndroid version " + android.os.Build.VERSION.RELEASE;
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		// Same path that LottoApplication.initLogFile hands to logcat, so the current log goes out
		// with the email.
		File file = new File(Environment.getExternalStorageDirectory(),
				"lotto" + "/log_prog.txt");
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		context.startActivity(Intent.createChooser(emailIntent, "Send feedback"));

	}

	/**
	 * Sends one Flurry event carrying a single parameter/value pair.
	 */
	public static void flurryParametrEvent(String event, String parametr,
			String value) {
		Map<String, String> menuItem = new HashMap<String, String>();
		menuItem.put(parametr, value);

		FlurryAgent.logEvent(event, menuItem);

	}

	public static boolean isDemo(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, 0);

		// Reads the flag written by LottoApplication.setVersionPreference; before that has run it
		// reports false.
		boolean isDemo = settings.getBoolean("IsDemo", false);
		return isDemo;
	}

	public static void writeHashState(Context mContext, String hash) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("data_hash", hash).apply();

	}

	/**
	 * Returns null until writeHashState has stored a hash.
	 */
	public static String getHashState(Context mContext) {

		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString("data_hash", null);
	}

	// Draw types 4 (POWERBALL) and 5 (MEGA Millions) are the Californian lotteries
	public static boolean isCalotto(int drawInt) {
		return drawInt == Draw.TYPE_POWERBALL || drawInt == Draw.TYPE_MEGAMILLION;
	}

	/**
	 * Decided by package name alone, e.g. CALOTTO_FULL_PACKAGE contains "cal" and so counts as the
	 * Californian app.
	 */
	public static boolean isCalottoApp(Context mContext) {
		String packageName = mContext.getPackageName();
		if (packageName.contains("cal")) {
			return true;
		}
		return false;
	}

	public static boolean isShowAdOnExit(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return settings
				.getBoolean("ad_on_exit", LottoHelper.SHOW_AD_ON_EXIT_APP);
	}

	public static boolean isShowAdOnHistory(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return settings
				.getBoolean("ad_on_history", LottoHelper.SHOW_AD_ON_HISTORY);
	}

	public static boolean isShowAdOnExitHistory(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("ad_on_exit_history",
				LottoHelper.SHOW_AD_ON_EXIT_HISTORY);
	}

	public static boolean isShowAllLines(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("all_lines", LottoHelper.SHOW_ALL_LINES);
	}

	/**
	 * Hex string of the MD5 digest of the string's bytes in the platform default charset; returns
	 * "" if MD5 is unavailable.
	 */
	public static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			MessageDigest digest = MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF turns the signed byte into 0..255, and padding keeps two
				// digits, e.g. byte -1 gives "ff" and byte 10 gives "0a", so the result is 32
				// characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns null unless the stored "alarm_version" equals the installed version name, so the
	 * stored message shows only for that version.
	 */
	public static AlertDialog.Builder getAlertDialog(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

		String versionFromPreference = settings.getString("alarm_version",
				"no_version");
		String message = settings.getString("alarm_message", "");
		String type = settings.getString("alarm_type", "");

		String appVersion = "";
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			appVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		if (!versionFromPreference.equals(appVersion)) {

			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(message);
		// A "lock" alert cannot be dismissed with Back, and its OK button ends the process with
		// System.exit.
		if (type.equals("lock")) {
			builder.setCancelable(false)
					.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									System.exit(0);
								}
							});
		} else {
			builder.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}

		return builder;
	}

	/**
	 * 
	 * @return list of the regions offered for the current app
	 */
	public static ArrayList<String> getRegionList(Context context) {
		ArrayList<String> regions = new ArrayList<String>();
		// Californian builds, judged by package name, offer US states; other builds offer Canadian
		// provinces.
		if(LottoHelper.isCalottoApp(context)){
			regions.add("California");
			regions.add("Massachusetts");
		} else {
			regions.add("Ontario");
			regions.add("Quebec");
		}

		return regions;

	}

	public static void writeRegion(Context mContext, String region) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFERENCE_FIELD_REGION, region).apply();

	}

	public static String getRegion(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREFERENCE_FIELD_REGION, null);
	}

	/**
	 * The tag is the first three letters in upper case, e.g. "Ontario" becomes "ONT"; null if no
	 * region is stored. The stored region needs at least three characters, which every name in
	 * getRegionList has.
	 */
	public static String getRegionTag(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		String region = settings.getString(PREFERENCE_FIELD_REGION, null);
		if (region != null) {
			region = region.substring(0, 3).toUpperCase();
		}
		return region;
	}

	/**
	 * False until setTutorialHasBeenShownPref has run once; nothing here sets it back to false.
	 */
	public static boolean getTutorialHasBeenShownPref(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(TUTORIAL_HAS_BEEN_SHOWN_PREF, false);
	}

	public static void setTutorialHasBeenShownPref(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(TUTORIAL_HAS_BEEN_SHOWN_PREF, true).apply();
	}
}
