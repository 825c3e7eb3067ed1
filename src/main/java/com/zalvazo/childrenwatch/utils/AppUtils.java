/*
 * Static helpers with no shared state: bundle keys, input checks for phone numbers and
 * verification codes, network and storage queries, folder paths, distance text and a short
 * vibration.
 */
package com.zalvazo.childrenwatch.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;

import java.io.File;
import java.util.Locale;

public class AppUtils {

	/** Intent and bundle keys; they differ, since one bundle often carries several. */
	public static final String WATCH_INFO_KEY = "watch_info";
	public static final String BABY_INFO_KEY = "baby_info";
	public static final String WATCH_COORDINATE_KEY = "watch_coordinate";
	public static final String WATCH_STATUS_KEY = "watch_status";
	public static final String WATCH_SECURITY_ZONE_KEY = "watch_security_zone";
	public static final String CHAT_MESSAGE_KEY = "chat_message";
	public static final String ALARM_INFO_KEY = "alarm_info";
	public static final String ALARM_NAME_KEY = "alarm_name";
	public static final String ALARM_REPEAT_MODE_KEY = "alarm_repeat_mode";
	public static final String DISTURB_INFO_KEY = "disturb_info";
	public static final String REMIND_INFO_KEY = "remind_info";

	/** Length of an SMS verification code or a watch verification code. */
	private static final int VERTIFY_CODE_LENGTH = 6;

	/** A mainland mobile number: 11 digits starting with 1 and 3 to 9. */
	public static boolean checkPhoneNum(String phone) {
		// matches requires the whole string to fit, so a leading country code, a space or a dash
		// makes it fail.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/** A fixed-line number, with or without an area code: 010-12345678, 075512345678, 1234567. */
	public static boolean checkFixedNumbers(String phone) {
		// The area code is 0 plus 2 or 3 digits with an optional dash; 075512345678 splits into
		// 0755 and an 8-digit number.
		return phone != null && phone.matches("(0\\d{2,3}-?)?\\d{7,8}");
	}

	public static boolean checkVertifiyFixedLength(String code) {
		// Only the length is checked, not which characters the code contains.
		return code != null && code.length() == VERTIFY_CODE_LENGTH;
	}

	/** 0 without a connected network, 1 on Wi-Fi, 2 on any other network. */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Every connected type other than Wi-Fi, mobile included, reports 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static boolean isNetworkConnected(Context context) {
		return getNetworkType(context) != 0;
	}

	public static boolean isExitsSdcard() {
		// Storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY, so it yields false here.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A folder for the app's own files (config, database, photos) in internal storage; callers create it. */
	public static String getAppConfigFilePath(Context context, String folderName) {
		return context.getFilesDir().getAbsolutePath() + File.separator + folderName;
	}

	/** A folder in the external cache, created if missing; the internal cache when there is none. */
	public static File getFixedExternalCacheDir(Context context, String folderName) {
		File cacheDir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when shared storage is unavailable, hence the fallback
		// to the internal cache.
		File dir = new File(cacheDir != null ? cacheDir : context.getCacheDir(), folderName);
		dir.mkdirs();
		return dir;
	}

	/** Metres below 1 km, otherwise km with one decimal: 850 m, 1.2 km. */
	public static String getDisplayDistance(Context context, float metres) {
		// The test runs before rounding: 850.4 gives "850 m".
		if (metres < 1000) {
			return String.format(Locale.getDefault(), "%d m", Math.round(metres));
		}
		// Formatted in the default locale, so 1234 gives "1.2 km" or "1,2 km" depending on the
		// device.
		return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
	}

	public static void playVibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// A single 300 ms pulse; the call needs the app to hold the VIBRATE permission.
			vibrator.vibrate(300);
		}
	}
}
